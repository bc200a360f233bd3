/*
 * Turns result pages into CSV text on the given Writer. The constructor fixes the column order
 * from the schema's output property names, and each result map becomes one row by looking up those
 * names in that order. Cells are joined with commas and each row ends with CRLF. The header is
 * written only when the caller asks for it, through writeHeader or writeRows(true, ...), so it
 * must come before the first data row. A cell is quoted, with its quotes doubled, when it holds a
 * comma, quote, CR or LF; a collection value becomes newline-joined text and so is quoted.
 */
package csv;

import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes extracted pages as CSV (RFC 4180): one column per output property of the schema, one row per result.
 */
public class CsvWriter {

    private final Writer writer;
    /**
     * Filled once by the constructor and never changed, so the header and every row have the same
     * cells in the same order.
     */
    private final List<String> columns = new ArrayList<>();

    public CsvWriter(Writer writer, ConnectorVersion.Schema schema) {
        this.writer = writer;
        // A schema without output properties leaves no columns, so each row is written as a bare
        // CRLF.
        if (schema.getOutputProperties() != null) {
            for (ConnectorVersion.IO io : schema.getOutputProperties()) {
                columns.add(io.getName());
            }
        }
    }

    public void writeHeader() throws IOException {
        writeRow(columns);
    }

    public void write(Page... pages) throws IOException {
        writeRows(false, pages);
    }

    public void writePages(Page... pages) throws IOException {
        writeRows(false, pages);
    }

    /**
     * Synchronized so that rows from concurrent calls are not interleaved on the shared writer.
     */
    public synchronized void writeRows(boolean withHeader, Page... pages) throws IOException {
        if (withHeader) {
            writeHeader();
        }
        for (Page page : pages) {
            // Null pages and pages without results add no rows.
            if (page == null || page.getResults() == null) {
                continue;
            }
            for (Map<String, Object> result : page.getResults()) {
                List<String> row = new ArrayList<>(columns.size());
                for (String column : columns) {
                    // A key missing from the result map gives null, which becomes an empty cell.
                    row.add(toText(result.get(column)));
                }
                writeRow(row);
            }
        }
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Collection) {
            List<String> parts = new ArrayList<>();
            for (Object part : (Collection<?>) value) {
                parts.add(toText(part));
            }
            // Nested collections are flattened recursively, for example [a, [b, c]] becomes
            // "a\nb\nc", which quote then wraps.
            return String.join("\n", parts);
        }
        return value.toString();
    }

    private void writeRow(List<String> cells) throws IOException {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                writer.write(',');
            }
            writer.write(quote(cells.get(i)));
        }
        writer.write("\r\n");
    }

    private static String quote(String cell) {
        // For example a"b becomes "a""b", and plain abc is written as it is.
        if (cell.indexOf(',') < 0 && cell.indexOf('"') < 0 && cell.indexOf('\n') < 0 && cell.indexOf('\r') < 0) {
            return cell;
        }
        return '"' + cell.replace("\"", "\"\"") + '"';
    }
}
