/*
 * Wraps PatternApplier as a Guava function for applyPatternLevels. It puts the input into a single
 * root segment, slices it with one level's tokens, and renders the result.
 */
package markup.tokens;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

final class SegmentFunction implements Function<String,String> {

	private PatternApplier applier;
	private final List<PatternToken> patterns;
	
	SegmentFunction(PatternApplier patternApplier, List<PatternToken> patternList) {
		applier = patternApplier;
		patterns = patternList;
	}

	@Override
	public String apply(String input) {
		PatternApplier.Segment segment = applier.new Segment(input);
	
		applier.applyPatterns(Lists.newArrayList(segment), patterns);
		return segment.toString();
	}
	
}
