/*
 * render writes headers from the column list, then one row per current result, then the leftover
 * previous rows. makeHTML and appendValue escape every value and format it by column type.
 */
package com.syvifen.builder.api.builder;

import com.google.common.base.Objects;
import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.scraper.data.DataType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

// Renders extracted rows as an HTML table; cells that differ from the previous rows are marked "changed".
public class ResultsTableRenderer {
    private static final Escaper escaper = HtmlEscapers.htmlEscaper();

    public String render(final List<Map<String, Object>> previous, final List<Map<String, Object>> current, final List<ConnectorVersion.IO> columns, final WebQueryUncompiledConfiguration.MappingMode mappingMode) {
        final StringBuilder html = new StringBuilder("<table class=\"results\"><thead><tr>");
        for (final ConnectorVersion.IO io : columns) {
            html.append("<th>").append(escaper.escape(io.getName())).append("</th>");
        }
        html.append("</tr></thead><tbody>");
        // SINGLE mode shows at most one current row. Previous rows past it then show as missing.
        final int rows = current == null ? 0 : mappingMode == WebQueryUncompiledConfiguration.MappingMode.SINGLE ? Math.min(1, current.size()) : current.size();
        for (int i = 0; i < rows; i++) {
            final Map<String, Object> before = previous == null || i >= previous.size() ? null : previous.get(i);
            html.append("<tr>");
            for (final ConnectorVersion.IO io : columns) {
                // Nothing is marked without previous results. A row past the previous list's end
                // has every cell marked, and a null and an absent value count as equal.
                final boolean changed = previous != null && (before == null || !Objects.equal(before.get(io.getName()), current.get(i).get(io.getName())));
                html.append(changed ? "<td class=\"changed\">" : "<td>");
                makeHTML(html, current.get(i), io);
                html.append("</td>");
            }
            html.append("</tr>");
        }
        // If previous had 3 rows and current has 1, previous rows 1 and 2 are added with class
        // missing.
        for (int i = rows; previous != null && i < previous.size(); i++) {
            html.append("<tr class=\"missing\">");
            for (final ConnectorVersion.IO io : columns) {
                html.append("<td>");
                makeHTML(html, previous.get(i), io);
                html.append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</tbody></table>").toString();
    }

    /**
     * A collection value puts its items on separate lines, and a null value leaves the cell empty.
     * The key name/_text supplies a link's text.
     */
    public static void makeHTML(final StringBuilder html, final Map<String, Object> row, final ConnectorVersion.IO io) {
        final Object value = row.get(io.getName());
        if (value instanceof Collection) {
            int i = 0;
            for (final Object item : (Collection<?>) value) {
                if (i++ > 0) {
                    html.append("<br/>");
                }
                appendValue(html, item, row.get(io.getName() + "/_text"), io.getType());
            }
        } else if (value != null) {
            appendValue(html, value, row.get(io.getName() + "/_text"), io.getType());
        }
    }

    private static void appendValue(final StringBuilder html, final Object value, final Object text, final DataType.Type type) {
        // The escaping also covers quotes, so a value stays inside its src or href attribute.
        final String escaped = escaper.escape(value.toString());
        if (type == DataType.Type.IMAGE) {
            html.append("<img src=\"").append(escaped).append("\"/>");
        } else if (type == DataType.Type.URL) {
            html.append("<a href=\"").append(escaped).append("\" target=\"_blank\">")
                    .append(text instanceof String ? escaper.escape((String) text) : escaped).append("</a>");
        } else {
            html.append(escaped);
        }
    }
}
