package app.table;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TableNormalizerUtilTest
{
	@Test
	void spanningCellsAreCopiedIntoEveryPosition() throws Exception
	{
		String html = "<table><tbody>"
				+ "<tr><td colspan=\"2\">A</td><td>B</td></tr>"
				+ "<tr><td rowspan=\"2\">C</td><td>D</td><td>E</td></tr>"
				+ "<tr><td>F</td><td>G</td></tr>"
				+ "</tbody></table>";

		String hidden = "<td io-table-normalizer=\"\" style=\"display: none;\">";
		assertEquals("<table><tbody>"
				+ "<tr><td colspan=\"2\">A</td>" + hidden + "A</td><td>B</td></tr>"
				+ "<tr><td rowspan=\"2\">C</td><td>D</td><td>E</td></tr>"
				+ "<tr>" + hidden + "C</td><td>F</td><td>G</td></tr>"
				+ "</tbody></table>", TableNormalizerUtil.normalizeTables(html));
	}
}
