/*
 * Loosens an HTML candidate pattern so tag-free text may appear around and between its tags.
 */
package markup.tokens;

import com.google.common.base.Function;

final class TagWildcardFunction implements Function<String,String> {

	TagWildcardFunction(PatternRegistry registry){
	}
	
	@Override
	public String apply(String input) {
		// The lookbehind skips "(?><", so gaps go only between real tag boundaries.
		return "[^<>]*?"
				+ input.replaceAll("\\)\\(\\?\\>",")[^<>]*?(?>").replaceAll("(?<!\\?)><",">[^<>]*?<")
				+ "[^<>]*?";
	}
	
}
