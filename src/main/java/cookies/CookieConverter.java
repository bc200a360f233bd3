package cookies;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Converts Set-Cookie headers as browsers write them (RFC 6265) into the form {@link java.net.CookieManager}
 * understands: a Domain attribute gets the leading dot without which Java matches no subdomain of it.
 */
public final class CookieConverter {

    private static final Pattern DOMAIN_WITHOUT_DOT = Pattern.compile("(?i)(;\\s*domain\\s*=\\s*)(?=[^.;\\s])");

    private CookieConverter() {
    }

    public static Map<String, List<String>> convert(Map<String, List<String>> headers) {
        Map<String, List<String>> converted = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey();
            if (name == null || !(name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                converted.put(name, header.getValue());
                continue;
            }
            List<String> values = new ArrayList<>();
            for (String value : header.getValue()) {
                values.add(DOMAIN_WITHOUT_DOT.matcher(value).replaceAll("$1."));
            }
            converted.put(name, values);
        }
        return converted;
    }
}
