/*
 * Checks that normalizeTables copies every cell spanning several columns or rows into each grid
 * position it covers. Each copy is added as a hidden td marked io-table-normalizer. A DOCTYPE
 * naming an external DTD is dropped from the output.
 */
package app.table;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TableNormalizerUtilTest
{
	/**
	 * The start tag of each copied cell; it is hidden with display: none.
	 */
	private static final String HIDDEN = "<td io-table-normalizer=\"\" style=\"display: none;\">";

	@Test
	void spanningCellsAreCopiedIntoEveryPosition() throws Exception
	{
		// A spans two columns, so a hidden A follows it in row 1, and C spans two rows, so row 3
		// begins with a hidden C before F and G.
		String html = "<table><tbody>"
				+ "<tr><td colspan=\"2\">A</td><td>B</td></tr>"
				+ "<tr><td rowspan=\"2\">C</td><td>D</td><td>E</td></tr>"
				+ "<tr><td>F</td><td>G</td></tr>"
				+ "</tbody></table>";

		assertEquals("<table><tbody>"
				+ "<tr><td colspan=\"2\">A</td>" + HIDDEN + "A</td><td>B</td></tr>"
				+ "<tr><td rowspan=\"2\">C</td><td>D</td><td>E</td></tr>"
				+ "<tr>" + HIDDEN + "C</td><td>F</td><td>G</td></tr>"
				+ "</tbody></table>", TableNormalizerUtil.normalizeTables(html));
	}

	@Test
	void rowSpanningCellIsCopiedBesideTheRowHeaders() throws Exception
	{
		String first = "<tr><th>1</th><td>Emma</td><td rowspan=\"2\">Austen</td><td>7.50</td></tr>";
		// Austen sits in column 3 of the first row, so its hidden copy goes after the header and
		// Persuasion, before 6.20.
		assertEquals(table(first + "<tr><th>2</th><td>Persuasion</td>" + HIDDEN + "Austen</td><td>6.20</td></tr>"),
				TableNormalizerUtil.normalizeTables(table(first + "<tr><th>2</th><td>Persuasion</td><td>6.20</td></tr>")));
	}

	@Test
	void tableWithADoctypeIsNormalizedWithoutItsDtd() throws Exception
	{
		// The doctype is gone from the output, and the colspan copy is still made.
		assertEquals(table("<tr><td colspan=\"2\">A</td>" + HIDDEN + "A</td></tr>"),
				TableNormalizerUtil.normalizeTables("<!DOCTYPE table SYSTEM \"shelf.dtd\">" + table("<tr><td colspan=\"2\">A</td></tr>")));
	}

	private static String table(String rows)
	{
		return "<table><tbody>" + rows + "</tbody></table>";
	}
}
