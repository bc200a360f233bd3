/*
 * Turns a list of tags, each ending in '>', into an atomic-group regex that keeps tags down to a
 * given nesting depth and puts one lazy gap in place of everything deeper. maxNesting gives the
 * deepest level, which bounds the useful depths.
 */
package markup.tokens;

import app.regex.RegexPattern;

public final class NestedTagBuilder {
	
	/**
	 * maximum partial entries used in the generated regex
	 */
	int maxDepth = 3;

	static String buildRegex(String[] tags, int maxLevel) {
		StringBuilder sb = new StringBuilder();
		int currentLevel = 0;
		for(String tag : tags) {
			if(tag.trim().endsWith("/>")) {
				if(currentLevel < maxLevel)
					sb.append(RegexPattern.toPattern(tag));
			} else if(tag.trim().startsWith("</")) {
				// The gap is added when a closing tag brings the depth back to the limit, so
				// <a><b></b></a> at depth 1 yields (?><a>.*?</a>).
				if(currentLevel == maxLevel)
					sb.append(".*?");
				currentLevel--;
				if(currentLevel < maxLevel)
					sb.append(RegexPattern.toPattern(tag)).append(")");
			} else {
				if(currentLevel < maxLevel)
					sb.append("(?>").append(RegexPattern.toPattern(tag));
				currentLevel++;
			}
		}

		return sb.toString();
	}

	static int maxNesting(String[] tags) {
		int currentNesting = 0;
		int maxNesting = 0;
		for(String tag : tags) {
			if(tag.endsWith("/>"))
				continue;
			if(tag.startsWith("</"))
				currentNesting--;
			else
				currentNesting++;
			if(currentNesting > maxNesting)
				maxNesting = currentNesting;
		}

		return maxNesting;
	}

	public NestedTagBuilder() {
	}
}
