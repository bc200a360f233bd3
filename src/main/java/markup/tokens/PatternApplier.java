/*
 * Rewrites a string by slicing it into a tree of segments. Each pattern token, in list order,
 * splits every unclaimed leaf into matched parts, which carry the token's replacement, and
 * unmatched gaps. fillText then gives each remaining leaf its own text, and Segment.toString joins
 * the leaves back into one pattern. applyPatternLevels runs whole levels of tokens over every key
 * of a multimap until the number of distinct keys is small enough.
 */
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

public class PatternApplier {

	/**
	 * slice the segments by each pattern in turn: matched parts get the pattern's replacement,
	 * segments that were already sliced are processed recursively, unmatched text is kept as it is.
	 *
	 * @param segments segments at the same level
	 * @param patterns patterns to apply, in order
	 */
	void applyPatterns(List<Segment> segments, List<PatternToken> patterns) {
		for(PatternToken token : patterns) {
			for(Segment segment : segments) {
				// A part already matched is never sliced again, so a token earlier in the list
				// keeps the text it claimed from later ones.
				if(segment.replacement != null) continue;
				if(segment.children != null) {
					// A segment sliced earlier is walked again with the full token list, so its
					// gaps get the same chances as an unsliced segment.
					applyPatterns(segment.children, patterns);
					continue;
				}
				Matcher m = token.getPattern().matcher(segment.original, PatternCache.iterationLimit());
				if(m.find()) {
					List<Segment> parts = Lists.newArrayList();
					segment.children = parts;
					int lastEnd = 0;
					do {
						int matchStart = m.start();
						int matchEnd = m.end();
						// No empty gap segment is created when a match starts at 0 or right after
						// the previous one.
						if(lastEnd != matchStart)
							parts.add(new Segment(segment.original.substring(lastEnd, matchStart)));
						Segment matchSegment = new Segment(m.group());
						matchSegment.replacement = token.replaceMatch(m);
						parts.add(matchSegment);
						lastEnd = matchEnd;
					} while(m.find());
					if(lastEnd != segment.original.length())
						parts.add(new Segment(segment.original.substring(lastEnd)));
				}
			}

		}

		// After this, the leaves under these segments hold their own text as replacement, so
		// toString copies them as they are instead of wrapping them.
		fillText(segments);
	}

	/**
	 * recursively fill all text handled by this patternApplier 
	 * 
	 * @param source list of segments at the same level
	 */
	private void fillText(List<Segment> segments) {
		for(Segment child:segments){
			if(child.replacement != null) continue;
			if(child.children == null) child.replacement = child.original;
			else fillText(child.children);
		}
	}

	public ListMultimap<String, String> applyPatternLevels(ListMultimap<String, String> entries, int maxPatterns,
			List<List<PatternToken>> phrases) {
		// With an empty level list the input multimap itself is returned.
		ListMultimap<String,String> generalized = entries;
		for(List<PatternToken> level: phrases) {
			Function<String, String> generalize = new SegmentFunction(this, level);
			generalized = new ListMultimap<>(new HashMap<>());
			// every level is applied to the original entries
			for(String key:entries.keySet()){
				String newKey = generalize.apply(key);
				Collection<String> values = entries.get(key);
				for(String value: values) {
					generalized.put(newKey, value);
				}
			}
			// Levels are tried in order, and the first whose distinct key count is at most
			// maxPatterns wins; for example, 10 keys collapsing to 3 with maxPatterns 5 stop here.
			// If no level fits, the last level's map is returned.
			if(generalized.keySet().size()<= maxPatterns) break;
		}
		return generalized;
	}

	final class Segment {

		@Override
		public final String toString() {
			// A zero-length match renders as nothing, even though it carries a replacement.
			if(original.isEmpty()) return "";
			if(replacement != null) return replacement;
			// A leaf that was never filled is wrapped in an atomic group around its raw text.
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
