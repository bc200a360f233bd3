package markup.tokens;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import app.multimap.ListMultimap;

import app.regex.PatternCache;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatternApplier {

	private static final Logger LOG = LoggerFactory.getLogger(PatternApplier.class);

	/**
	 * slice the segments by each pattern in turn: matched parts get the pattern's replacement,
	 * segments that were already sliced are processed recursively, unmatched text is kept as it is.
	 *
	 * @param segments segments at the same level
	 * @param patterns patterns to apply, in order
	 */
	void applyPatterns(List<Segment> segments, List<PatternToken> patterns) {
		for(PatternToken token : patterns) {
			for(Segment ch : segments) {
				if(ch.replacement != null) continue;
				if(ch.children != null) {
					applyPatterns(ch.children, patterns);
					continue;
				}
				Matcher m = token.getPattern().matcher(ch.original, PatternCache.iterationLimit());
				if(m.find()) {
					List<Segment> sub = Lists.newArrayList();
					ch.children = sub;
					int lastEnd = 0;
					do {
						int matchStart = m.start();
						int matchEnd = m.end();
						if(lastEnd != matchStart)
							sub.add(new Segment(ch.original.substring(lastEnd, matchStart)));
						Segment matchSegment = new Segment(m.group());
						matchSegment.replacement = token.replaceMatch(m);
						sub.add(matchSegment);
						lastEnd = matchEnd;
					} while(m.find());
					if(lastEnd != ch.original.length())
						sub.add(new Segment(ch.original.substring(lastEnd)));
				}
			}

		}

		fillText(segments);
	}

	/**
	 * recursively fill all text handled by this patternApplier 
	 * 
	 * @param source list of segments at the same level
	 */
	private void fillText(List<Segment> source) {
		for(Segment child:source){
			if(child.replacement != null) continue;
			if(child.children == null) child.replacement = child.original;
			else fillText(child.children);
		}
	}

	public ListMultimap<String, String> applyPatternLevels(ListMultimap<String, String> entries, int maxPatterns,
			List<List<PatternToken>> phrases) {
		ListMultimap<String,String> generalized = entries;
		for(List<PatternToken> level: phrases) {
			Function<String, String> f = new SegmentFunction(this, level);
			// every level is applied to the original entries
			ListMultimap<String, String> toTransform = entries;
			generalized = new ListMultimap<>(new HashMap<>());
			for(String key:toTransform.keySet()){
				String newKey = f.apply(key);
				Collection<String> val = toTransform.get(key);
				for(String v: val) {
					generalized.put(newKey, v);
				}
			}
			if(generalized.keySet().size()<= maxPatterns) break;
		}
		return generalized;
	}

	final class Segment {

		@Override
		public final String toString() {
			if(original.isEmpty()) return "";
			if(replacement != null) return replacement;
			if(children == null) return "(?>" + original + ")";
			StringBuilder sb = new StringBuilder();
			for(Segment child : children) {
				sb.append(child.toString());
			}

			return sb.toString();
		}

		@Override
		public final boolean equals(Object o) {
			if(o == this) return true;
			if(!(o instanceof Segment)) return false;
			Segment other = (Segment)o;
			if(!(this instanceof Segment)) return false;
			if(this.children == null ? other.children != null : !this.children.equals(other.children)) return false;
			if(this.replacement == null ? other.replacement != null : !this.replacement.equals(other.replacement)) return false;
			if(this.original == null ? other.original != null : !this.original.equals(other.original)) return false;
			return true;
		}

		@Override
		public final int hashCode() {
			int result = 1;
			result = result * 59 + (this.children != null ? this.children.hashCode() : 0);
			result = result * 59 + (this.replacement != null ? this.replacement.hashCode() : 0);
			result = result * 59 + (this.original != null ? this.original.hashCode() : 0);
			return result;
		}

		List<Segment> children;
		String replacement;
		final String original;

		@ConstructorProperties({"text"})
		public Segment(String text){
			this.original = text;
		}
	}

}
