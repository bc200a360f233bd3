/*
 * Checks that a column over two div rows, each holding two spans with one image apiece, is classed
 * as holding image cells.
 */
package groups;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.columns.CellTags;

import dom.DomLoader;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

import xmlutil.XPathUtils;
import xpath.XPath;

class ResultTableTest {

	@Test
	void cellsHoldingTwoImagesInSeparateElementsAreImageCells() throws Exception {
		List<Node> rows = XPathUtils.selectNodes(DomLoader.parse("<html><body>"
				+ "<div><span><img src=\"rose.png\"/></span><span><img src=\"rose-big.png\"/></span></div>"
				+ "<div><span><img src=\"tulip.png\"/></span><span><img src=\"tulip-big.png\"/></span></div>"
				+ "</body></html>", false), "//div");
		ResultTable column = new ResultTable(XPath.SELF_PATH);
		column.setRows("//div", rows);
		// prepare() runs after the rows are set and before the kinds are read.
		column.prepare();

		assertTrue(column.getKinds().contains(CellTags.Tag.IMG), column.getKinds().toString());
	}
}
