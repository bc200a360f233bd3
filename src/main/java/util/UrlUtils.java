/*
 * Converts text between raw and encoded forms: form-style URL encoding and decoding in UTF-8, and
 * decoding of character and entity references in XML or HTML text. Both entity methods share one
 * pass that finds each reference by regex and swaps in its decoded text, leaving any reference it
 * cannot decode as written.
 */
package util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.tidy.EntityTable;

import com.google.common.collect.ImmutableMap;

public final class UrlUtils {

	/**
	 * Group 1 holds the reference without its '&' and ';', and digit counts are capped at seven
	 * decimal or six hex, so Integer.parseInt cannot overflow an int.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]*);");

	private static final ImmutableMap<String, String> XML_ENTITIES = ImmutableMap.of(
			"lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'");

	private UrlUtils() {
	}

	public static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	public static String decodeXml(String text) {
		return decodeEntities(text, false);
	}

	public static String decodeHtml(String text) {
		return decodeEntities(text, true);
	}

	private static String decodeEntities(String text, boolean html) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		Matcher matcher = ENTITY.matcher(text);
		StringBuilder sb = new StringBuilder(text.length());
		while (matcher.find()) {
			String decoded = decodeEntity(matcher.group(1), html);
			// quoteReplacement stops a '$' or '\' in the decoded text from being read as a group
			// reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(decoded == null ? matcher.group() : decoded));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static String decodeEntity(String name, boolean html) {
		if (name.charAt(0) == '#') {
			boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
			// For "#x41" the hex branch parses "41" in base 16 to 65, giving "A".
			int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
			return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
		}
		String xml = XML_ENTITIES.get(name);
		// Only HTML decoding falls back to the JTidy table; for XML an unknown name returns null
		// and stays verbatim.
		if (xml != null || !html) {
			return xml;
		}
		int code = EntityTable.getDefaultEntityTable().entityCode("&" + name);
		return code > 0 ? String.valueOf((char) code) : null;
	}
}
