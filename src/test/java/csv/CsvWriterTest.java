/*
 * Checks that CsvWriter writes the schema's output property names as a header and one
 * CRLF-terminated row per page result, quoting fields that hold commas and doubling quotes inside
 * them.
 */
package csv;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CsvWriterTest {

    private static Page page(Map<String, Object>... results) {
        Page page = new Page();
        page.setResults(List.of(results));
        return page;
    }

    @Test
    void writesHeaderFromSchemaAndOneRowPerResult() throws Exception {
        ConnectorVersion.Schema schema = new ConnectorVersion.Schema();
        schema.setOutputProperties(List.of(ConnectorVersion.IO.string("name"), ConnectorVersion.IO.string("price")));
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("name", "Chair, oak");
        first.put("price", 12.5);
        // Not a schema property, so it never reaches the output.
        first.put("name/_text", "ignored");
        // Has no price, so its row ends with an empty field after the comma.
        Map<String, Object> second = Map.of("name", "The \"best\" lamp");

        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out, schema);
        writer.writeHeader();
        writer.write(page(first), page(second));

        assertEquals("name,price\r\n"
                + "\"Chair, oak\",12.5\r\n"
                + "\"The \"\"best\"\" lamp\",\r\n", out.toString());
    }
}
