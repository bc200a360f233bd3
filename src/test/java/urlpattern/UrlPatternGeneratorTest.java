/*
 * Checks that a template built from sample URLs, once turned into a regular expression by
 * fromUrls, matches those samples and rejects a URL with another host or a non-numeric last
 * segment. It also checks that fromUrlList writes differing host labels as placeholder text.
 */
package urlpattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class UrlPatternGeneratorTest {

    @Test
    void patternFromExampleUrls() {
        List<String> examples = Arrays.asList("http://shop.example.com/item/12", "http://shop.example.com/item/345");
        String pattern = UrlPatternGenerator.generatePattern(examples);
        // Going by the expected value, the scheme is dropped and the last segments 12 and 345
        // merge into {number}.
        assertEquals("shop.example.com/item/{number}$", pattern);

        Pattern regex = Pattern.compile(UrlPatternGenerator.fromUrls(Collections.singletonList(pattern)));
        for (String url : examples) {
            assertTrue(regex.matcher(url).find(), url);
        }
        // The https URL matches because the template carries no scheme, and find needs only part
        // of the URL to match.
        assertTrue(regex.matcher("https://shop.example.com/item/7").find());
        assertFalse(regex.matcher("http://other.example.org/item/7").find());
        assertFalse(regex.matcher("http://shop.example.com/item/abc").find());

        // The hosts a.com and a.b.com differ by an inserted label, expected as {any?}, and the
        // differing paths x and y leave only the slash.
        assertEquals("a{any?}.com/", UrlPatternGenerator.fromUrlList(Arrays.asList("http://a.com/x", "http://a.b.com/y")));
    }

    @Test
    void hostLabelsThatOverlapOrAreMissingGiveAValidPattern() {
        List<String> repeated = Arrays.asList("http://a.b.com/", "http://c.bb.org/");
        // Only validity is checked here: the regex must compile and match both URLs, although b is
        // a prefix of bb and no label appears exactly in both hosts.
        Pattern regex = Pattern.compile(UrlPatternGenerator.fromUrls(Collections.singletonList(UrlPatternGenerator.generatePattern(repeated))));
        for (String url : repeated) {
            assertTrue(regex.matcher(url).find(), url);
        }

        // The labels ab and abc differ by a trailing c, expected as {not-slash?} after the shared
        // prefix ab.
        assertEquals("ab{not-slash?}.example.com/", UrlPatternGenerator.fromUrlList(Arrays.asList("http://ab.example.com/x", "http://abc.example.com/y")));
    }
}
