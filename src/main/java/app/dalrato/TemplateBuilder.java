package app.dalrato;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import app.align.AlignToken;
import app.align.Aligner;
import app.align.MultiSequenceAligner;
import app.align.NodeTreeBuilder;
import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.val;
import lombok.extern.slf4j.Slf4j;
import singleton.Instance;
import singleton.InstanceHolder;
import xmlutil.TimeoutCheck;
import xpath.XPathGeneralizer;

/**
 * Builds the aligned element nodes for the provided node-trees.
 * 
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class TemplateBuilder {

	private final Instance instance = InstanceHolder.getInstance();

	private final List<Node> nodes;
	private final Aligner aligner;
	private final TimeoutCheck timeoutCheck;
	private final XPathGeneralizer generalizer;

	/**
	 * Creates a new multi-sequence aligner and calculates the aligned element
	 * nodes for the given node-trees.
	 * 
	 * @param generalizer the XPathGeneralizer that provided the request
	 * @param nodes   the node-trees to align
	 * @param timeoutCheck  checked once for each tree builder within its limit
	 * @return the aligned element nodes, or null if a tree builder is not within
	 *         its limit
	 */
	public static List<AlignToken> build(XPathGeneralizer generalizer, List<Node> nodes, TimeoutCheck timeoutCheck) {
		val builder = new TemplateBuilder(nodes, new MultiSequenceAligner(), timeoutCheck, generalizer);
		List<NodeTreeBuilder> treeElements = new ArrayList<>();
		for (int i = 0; i < builder.nodes.size(); i++) {
			// The list index is passed as the tree's index, so tree order follows the order of the
			// input nodes.
			treeElements.add(new NodeTreeBuilder(generalizer, i, builder.nodes.get(i)));
		}
		// allMatch stops at the first tree outside its limit, so ensureCondition runs once per
		// tree that passes, and only until one fails. An empty node list matches trivially and
		// goes to attachAll.
		if (treeElements.stream().allMatch(tree -> {
			if (tree.isWithinLimit()) {
				builder.timeoutCheck.ensureCondition();
				return true;
			} else return false;
		})) {
			return builder.aligner.attachAll(treeElements);
		}
		return null;
	}
}
