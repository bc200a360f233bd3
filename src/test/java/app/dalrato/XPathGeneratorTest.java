/*
 * Parses a two-row list whose name spans sit under a p in one row and a div in the other. The rows
 * are turned into a template, generalized into styled columns, and handed to XPathGenerator. The
 * test checks that each parent alternative yields its own candidate XPath.
 */
package app.dalrato;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.columns.StyledNode;

import dom.DomLoader;

import groups.ResultTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

import request.RequestContext;
import xmlutil.NodeMap;
import xmlutil.TimeoutCheck;
import xmlutil.XPathUtils;
import xpath.XPathGeneralizer;

class XPathGeneratorTest {

	@Test
	void eachAlternativeOfAStepBecomesACandidateAtThatStep() throws Exception {
		// the name sits in a p in one row and in a div in the other
		String page = "<html><body><ul><li><p><span><b>Kettle</b> steel</span></p><span>$19.99</span></li>"
				+ "<li><div><span><b>Toaster</b> white</span></div><span>$34.50</span></li></ul></body></html>";
		// Each li is one row, so rows holds exactly two nodes.
		List<Node> rows = XPathUtils.selectNodes(DomLoader.parse(page, false), "//li");
		NodeMap<StyledNode> nodes = new NodeMap<StyledNode>();
		// generalize fills nodes as it builds the columns, and generate then reads that same map.
		List<StyledNode> columns = TemplateGeneralizer.generalize(rows,
				TemplateBuilder.build(new XPathGeneralizer(), rows, new TimeoutCheck(new RequestContext(10000))), nodes);

		List<String> candidates = new ArrayList<String>();
		// Each result table's XPath is collected as text, so candidates can be matched as strings.
		for (ResultTable table : XPathGenerator.generate("//li", rows, nodes, columns)) candidates.add(table.xpath.toString());

		// Shared tail: the first span child carrying neither a class nor a style attribute; the
		// two candidates differ only in their first step.
		String span = "/span[1][not(@class)][not(@style)]";
		assertTrue(candidates.contains("./p[1][not(@class)][not(@style)]" + span), candidates.toString());
		assertTrue(candidates.contains("./div[1][not(@class)][not(@style)]" + span), candidates.toString());
	}
}
