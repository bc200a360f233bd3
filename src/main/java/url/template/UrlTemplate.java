/*
 * Holds the per-request values that substitutions read (search host, page, offset, credentials and
 * input map) plus the regex patterns for each tag and placeholder. Substitution classes here take
 * a UrlTemplate and read its package-private fields, so their output follows what the constructor
 * received. Static helpers format dates, compute page offsets and replace the current-URL tag,
 * while replaceCredentials resolves auth placeholders.
 */
package url.template;

import app.regex.RegexMatcher;
import app.regex.RegexPattern;
import app.regex.PatternReplacer;

import com.syvifen.data.Page;

import jregex.MatchResult;
import jregex.REFlags;
import jregex.Substitution;
import jregex.TextBuffer;

import codec.Codec;
import dates.DateFormatter;
import errors.ErrorMessages;

import java.beans.ConstructorProperties;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import lombok.SneakyThrows;

import app.json.JsonCodec;

public class UrlTemplate {
    static final JsonCodec json = new JsonCodec();
    /**
     * The lazy .*? stops at the first closing tag, so a same-kind tag inside another does not
     * nest.
     */
    public static final RegexPattern BASE64_PATTERN = new RegexPattern("\\{base64\\}(.*?)\\{/base64\\}");
    public static final RegexPattern VARIABLE_PATTERN = new RegexPattern("\\$\\{([^}]*?)}");
    public static final RegexPattern ELASTICSEARCH_PATTERN = new RegexPattern("\\{elasticsearch\\}");
    public static final RegexPattern BASE64_URL_PATTERN = namedVariablePattern("base64-url");
    public static final RegexPattern URL_PATTERN = namedVariablePattern("url");
    private static final RegexPattern AUTH_PATTERN = new RegexPattern("\\$\\{auth:([^:}]*):([^:}]*)\\}");
    public static final RegexPattern JSON_PATTERN = namedVariablePattern("json");
    public static final RegexPattern URL_TAG_PATTERN = new RegexPattern("\\{url\\}(.*?)\\{/url\\}");
    public static final RegexPattern CAPS_PATTERN = new RegexPattern("\\{caps\\}(.*?)\\{/caps\\}");
    public static final RegexPattern LOWER_PATTERN = new RegexPattern("\\{lower\\}(.*?)\\{/lower\\}");
    /**
     * Only this tag pattern passes DOTALL, letting its body span the line breaks it strips.
     */
    public static final RegexPattern NOWS_PATTERN = new RegexPattern("\\{nows\\}(.*?)\\{/nows\\}", REFlags.DOTALL);

    static final RegexPattern WHITESPACE_PATTERN = new RegexPattern("\\s+");
    /**
     * Group 1 is page or offset, group 2 an optional -- or ++, and group 3 optional digits after a
     * slash; {offset++/20} gives offset, ++ and 20.
     */
    public static final RegexPattern PAGE_PATTERN = new RegexPattern("\\{(page|offset)((?:\\-\\-|\\+\\+)?)(?:/(\\d*))?\\}");
    private static final RegexPattern CURRENT_URL_PATTERN = new RegexPattern("\\{current_url\\}");

    /**
     * Accepts : or | as separators, and the format group allows any character but }, so
     * ${url:t:x:HH:mm} yields name t, default x and format HH:mm.
     */
    private static RegexPattern namedVariablePattern(String name) {
        return new RegexPattern("\\$\\{" + name + "[|:]([^}:|]*?)(?:[|:]([^|:}]*))?(?:[|:]([^}]*))?\\}");
    }

    final String elasticSearchHostName;
    public final int currentPageNumber;
    public final int currentOffset;
    /**
     * Keyed by credential type; the * entry serves any type without its own entry.
     */
    private final Map<String, ? extends Map<String,String>> credentials;
    final Map<String,Object> input;

    @SneakyThrows
    public static String replaceCurrentUrl(URL url, String template) {
        // Given a URL, every {current_url} is replaced by it. Without one, a template still
        // needing it fails with an input error, and any other template returns unchanged.
        if (url != null) {
            return CURRENT_URL_PATTERN.replaceAll(template, url.toString());
        }
        if (template.contains("{current_url}")) {
            throw new Page.PageError(Page.ErrorType.InputException, ErrorMessages.CURRENT_URL_REQUIRED);
        }
        return template;
    }

    /**
     * With a non-empty format, a Number is read as epoch milliseconds and a Date is formatted by
     * DateFormatter; null, other types and unformatted values pass through unchanged.
     */
    public static Object formatValue(Object value, String format) {
        if (format != null && !format.isEmpty()) {
            if (value instanceof Number) {
                value = new Date(((Number)value).longValue());
            }
            if (value instanceof Date) {
                value = new DateFormatter(format).format((Date) value);
            }
        }
        return value;
    }

    /**
     * Gives the zero-based offset of a page: page 3 with /20 yields (3 - 1) * 20 = 40, while no
     * slash, an empty size or size 0 yield 0.
     */
    public static int pageOffset(int page, final RegexMatcher matcher) {
        // group 3 holds the page size after the slash
        final String pageSizeText = matcher.group(3);
        if (pageSizeText != null && !pageSizeText.isEmpty()) {
            final int pageSize = Integer.parseInt(pageSizeText);
            if (pageSize <= 0) {
                return 0;
            }
            return (page - 1) * pageSize;
        }
        return 0;
    }
    @SneakyThrows
    public String replaceCredentials(String url) {
        try {
            return new PatternReplacer(AUTH_PATTERN, new Substitution() {

                // SneakyThrows lets PageError leave appendSubstitution, whose signature declares
                // no checked exceptions.
                @Override
                @SneakyThrows
                public void appendSubstitution(MatchResult args, TextBuffer result) {
                    final String type = args.group(1);
                    final String key = args.group(2);
                    if (credentials != null && (credentials.get(type) != null || credentials.get("*") != null)) {
                        // A type's own map wins even without the key: with api mapped to an empty
                        // map and * holding user, ${auth:api:user} still fails.
                        Map<String,String> typeCredentials = credentials.get(type);
                        if (typeCredentials == null) {
                            typeCredentials = credentials.get("*");
                        }
                        final String value = typeCredentials.get(key);
                        if (value != null) {
                            result.append(Codec.urlEncode(value));
                        } else {
                            throw new Page.PageError(Page.ErrorType.InputException, ErrorMessages.CREDENTIALS_MISSING);
                        }
                    } else {
                        throw new Page.PageError(Page.ErrorType.InputException, ErrorMessages.CREDENTIALS_MISSING);
                    }
                }
            }).replace(url);
        }
        catch (RuntimeException err) {
            // When the error arrives wrapped in a RuntimeException, the PageError itself is
            // rethrown so callers see the input error.
            if (err.getCause() instanceof Page.PageError) {
                throw (Page.PageError) err.getCause();
            }
            throw err;
        }
    }
    /**
     * An empty increment keeps the page, -- subtracts one and anything else adds one, so 5 with ++
     * gives 6.
     */
    public static int adjustPage(String increment, int currentPageNumber) {
        if (increment.length() == 0) {
            return currentPageNumber;
        }
        if (increment.equals("--")) {
            return currentPageNumber - 1;
        }
        return currentPageNumber + 1;
    }

    /**
     * ConstructorProperties names the parameters for bean tools; the maps are kept as given, so
     * later changes to them reach the substitutions.
     */
    @ConstructorProperties({ "elasticSearchHostName", "currentPageNumber", "currentOffset", "credentials", "input" })
    public UrlTemplate(String elasticSearchHostName, int currentPageNumber, int currentOffset, Map<String, ? extends Map<String, String>> credentials, Map<String, Object> input) {
        this.elasticSearchHostName = elasticSearchHostName;
        this.currentPageNumber = currentPageNumber;
        this.currentOffset = currentOffset;
        this.credentials = credentials;
        this.input = input;
    }
}
