package url.normalize;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final public class UrlNormalizer
{
	private static final Pattern sessionIdPattern     = Pattern.compile("([;_]?((?i)l|j|bv_)?((?i)sid|phpsessid|sessionid)=.*?)(\\?|\\&|#|$)");
	private static final Pattern indexFilePattern     = Pattern.compile("/((?i)index|default)\\.((?i)js[pf]{1}?[afx]?|cgi|cfm|asp[x]?|[psx]?htm[l]?|php[3456]?)(\\?|\\&|#|$)");
	private static final Pattern fragmentPattern      = Pattern.compile("#.*?(\\?|\\&|$)");
	private static final Pattern trailingSeparatorPattern = Pattern.compile("[\\?\\&\\.]$");
	private static final Pattern duplicateSlashPattern = Pattern.compile("(?<!:)/{2,}");
	private static final Pattern wwwPrefixPattern     = Pattern.compile("(?<=^http[s]?://)(www\\.)");


	public static String normalizeUrl(String url)
	{
		String cleanUrl = url;
		if (cleanUrl.charAt(cleanUrl.length() - 1) == '/')
			cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 1);

		if (cleanUrl.startsWith("http://"))
		{
			cleanUrl = cleanUrl.substring(7);
		}
		else if (cleanUrl.startsWith("https://"))
		{
			cleanUrl = cleanUrl.substring(8);
		}
		else if (cleanUrl.contains("://"))
		{
			throw new IllegalArgumentException("Not http(s): " + cleanUrl);
		}
		if (cleanUrl.startsWith("www."))
			cleanUrl = cleanUrl.substring(4);

		// Group 4 keeps the separator that ended the id, so "p;jsessionid=AB?x=1" becomes "p?x=1".
		cleanUrl = sessionIdPattern.matcher(cleanUrl).replaceAll("$4");
		cleanUrl = indexFilePattern.matcher(cleanUrl).replaceAll("$3");
		cleanUrl = fragmentPattern.matcher(cleanUrl).replaceAll("$1");
		cleanUrl = trailingSeparatorPattern.matcher(cleanUrl).replaceAll("");
		cleanUrl = duplicateSlashPattern.matcher(cleanUrl).replaceAll("/");

		String[] questionParts = cleanUrl.split("\\?");
		// Only a URL with exactly one '?' gets its query sorted; empty parameters from "&&" are
		// dropped, and the rest are sorted as plain strings.
		if (questionParts.length == 2)
		{
			List<String> queryParameters = Arrays.asList(questionParts[1].split("&"));
			ArrayList<String> sortedQueryParameters = new ArrayList<String>(Collections2.filter(queryParameters,
				new Predicate<String>() {
					public boolean apply(String parameter) {
						return parameter.length() > 0;
					}}));
			Collections.sort(sortedQueryParameters);
			questionParts[1] = Joiner.on('&').join(sortedQueryParameters);
		}
		cleanUrl = Joiner.on('?').join(questionParts);

		return cleanUrl;
	}
}
