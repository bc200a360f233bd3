package markup.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RegExpGeneratorTest {

	@Test
	void regexFromExamplesFindsTheSelectedValuesOnly() {
		String apple = "<p class=\"item\"><b>Apple</b></p>";
		String pear = "<p class=\"item\"><b>Pear</b></p>";
		String html = "<div>" + apple + "<p class=\"ad\">Buy now</p>" + pear + "<p class=\"ad\">Sale</p></div>";
		RegExpGenerator generator = new RegExpGenerator(new HtmlStrategy(), Arrays.asList(
				example(html, apple), example(html, pear)));

		String regex = generator.generate();

		assertNotNull(regex);
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile(regex).matcher(html);
		while (m.find()) {
			found.add(m.group(1).trim());
		}
		assertEquals(Arrays.asList(apple, pear), found);
	}

	private static RegExpGenerator.Example example(String html, String selected) {
		int at = html.indexOf(selected);
		return new RegExpGenerator.Example(html.substring(0, at), html.substring(at + selected.length()), selected);
	}
}
