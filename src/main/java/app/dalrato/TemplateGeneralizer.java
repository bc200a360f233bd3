package app.dalrato;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.align.AlignToken;
import app.align.NodeToken;
import app.columns.StyledNode;
import lombok.val;
import lombok.extern.slf4j.Slf4j;
import singleton.Instance;
import singleton.InstanceHolder;
import xmlutil.NodeMap;
import xpath.StylePredicate;
import xpath.XPath;
import xpath.XPath.Alternatives;
import xpath.XPath.ElementStep;
import xpath.XPath.PositionedStep;
import xpath.XPath.TextStep;

/**
 * Generalizes a list of styled-nodes into a list of styled-template nodes.
 * 
 */
@Slf4j
public class TemplateGeneralizer {

	private final Instance instance = InstanceHolder.getInstance();

	private final List<Node> nodes;
	private final NodeMap<StyledNode> nodeInfos;
	private final ArrayList<StyledNode> templates;

	/**
	 * Transfers the provided NodeTokens into the node map and generalizes the
	 * paths of the given node-trees from that data.
	 * @param nodes     the node-trees within the styled node-list
	 * @param tokens    normalized/aligned NodeToken representations of the
	 *                  node-trees within the styled node-list
	 * @param nodeInfos the mapper to acquire styled nodes from
	 */
	public static List<StyledNode> generalize(List<Node> nodes, List<AlignToken> tokens, NodeMap<StyledNode> nodeInfos) {
		// The order matters. Styles must be assigned before rules are built from them. Rules must
		// exist before generalizing. Leaves must be numbered before their indices are propagated.
		val scope = new TemplateGeneralizer(nodes, tokens, nodeInfos);
		for (Node n : scope.nodes) scope.assignValues(n, n);
		for (Node n : scope.nodes) scope.propagateExpression(n, XPath.of(new step.Step[0]), n);
		LinkedHashSet<XPath> columnRanges = new LinkedHashSet<>();
		scope.generalizeAll(scope.nodes, columnRanges);
		// Each tree gets a fresh counter, so leaf numbering restarts at 0 per tree.
		for (Node n : scope.nodes) scope.numberLeaves(n, new int[] { 0 });
		for (Node n : scope.nodes) scope.propagateLeafIndex(n, n);
		return scope.templates;
	}

	/**
	 * Creates styled template nodes, by adding data from result of aligner to
	 * styled-node data included in the node map.
	 * 
	 * @param nodes     the node-trees within the styled node-list
	 * @param tokens    normalized/aligned NodeToken representations of the
	 *                  node-trees within the styled node-list
	 * @param nodeInfos the mapper to acquire styled nodes from
	 */
	private TemplateGeneralizer(List<Node> nodes, List<AlignToken> tokens, NodeMap<StyledNode> nodeInfos) {
		this.nodes = nodes;
		this.nodeInfos = nodeInfos;
		this.templates = collectTemplates(tokens);
	}

	/**
	 * Generates the full node-trees in a styled way from the normalized NodeToken
	 * trees and registers them in the node map.
	 * 
	 * @param adjusted the normalized/aligned tokens
	 * @return the styled nodes of the top-level tokens
	 */
	private ArrayList<StyledNode> collectTemplates(List<AlignToken> adjusted) {
		ArrayList<StyledNode> templates = new ArrayList<>();
		for (int i = 0; i < adjusted.size(); i++) {
			AlignToken elem = adjusted.get(i);
			// Only NodeToken entries become templates; other align tokens are skipped. Only the
			// direct children of each token are registered in the map here.
			if (elem instanceof NodeToken) {
				NodeToken tok = (NodeToken) elem;
				StyledNode root = StyledNode.newBuilder().token(tok).mapper(nodeInfos).build();
				nodeInfos.put(root.node, root);
				templates.add(root);
				if (tok.children != null) for (NodeToken ch : tok.children) {
					StyledNode children = StyledNode.newBuilder().token(ch).mapper(nodeInfos).build();
					nodeInfos.put(children.node, children);
				}
			}
		}
		return templates;
	}

	/**
	 * Assign values down the styled node-trees. A node with child nodes gets
	 * the style common to itself and all of its child nodes. If the nodes differ
	 * in their styles and the common style is positional, the differing styles are
	 * added to it as alternatives. Note: if no common style is found between all
	 * nodes the value cannot be constructed and will be null.
	 * 
	 * @param origin the root node of the entire tree
	 * @param n      the current node
	 */
	private void assignValues(Node origin, Node n) {
		NodeList children = n.getChildNodes();
		// Post-order: children get their style before the parent reads theirs.
		for (int i = 0; i < children.getLength(); i++) {
			assignValues(origin, children.item(i));
		}
		val node = nodeInfos.get(n);
		// Nodes that already carry a style are left unchanged.
		if (node.style == null) {
			step.Step common = StylePredicate.toStep(node.styles);
			Set<StylePredicate> styles = new LinkedHashSet<>(node.styles);
			step.Step style = styles.size() == 0 ? null : StylePredicate.toStep(styles);
			if (node.childNodes != null && node.styles != null) {
				List<step.Step> values = new ArrayList<>();
				values.add(common);
				for (Node c : node.childNodes) {
					val ch = nodeInfos.get(c);
					step.Step chRule = StylePredicate.toStep(ch.styles);
					// The list keeps one entry per distinct child rule. A size other than 1 means
					// some child differs from the node's own rule.
					if (!values.contains(chRule)) {
						values.add(chRule);
					}
					// Narrows the style set to the predicates shared by the node and every child.
					// If none remain, the style is null.
					styles.retainAll(ch.styles);
				}
				style = styles.size() == 0 ? null : StylePredicate.toStep(styles);
				if (values.size() != 1) {
					// Differing child rules are kept only when the common style is positional.
					// Otherwise they are dropped.
					if (style instanceof PositionedStep) {
						PositionedStep positionedStep = (PositionedStep) style;
						positionedStep.getAlternatives().addAll(values);
					}
				}
			}
			node.applyStyle(style);
		}
	}

	/**
	 * Propagates the path down the node-tree, appending the style of each node
	 * that has one, and stores the resulting path as the node's rule.
	 * 
	 * @param origin the root node of the entire tree
	 * @param t      the path of the parent node
	 * @param n      the current node
	 */
	private void propagateExpression(Node origin, XPath t, Node n) {
		val node = nodeInfos.get(n);
		// Nodes without a style inherit the parent path unchanged. Children are visited after the
		// node, so each rule extends its parent's.
		if (node.style != null) t = t.append(node.style);
		node.rule = t;
		NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			propagateExpression(origin, t, children.item(i));
		}
	}

	/**
	 * Generalizes the paths of all given node-trees and stores the generalized
	 * path in each styled node.
	 * 
	 * @param nodeList     the node-trees
	 * @param columnRanges receives the paths that could not be generalized
	 */
	private void generalizeAll(List<Node> nodeList, Collection<XPath> columnRanges) {
		LinkedHashMap<StyledNode, XPath> pathMap = new LinkedHashMap<>();
		for (int i = 0; i < nodeList.size(); i++) {
			Node root = nodeList.get(i);
			generalizeNode(root, root, pathMap, columnRanges);
		}
		// Roots with children get their pseudoRule only here, after every tree is walked. That
		// value may be null if generalization failed.
		for (StyledNode styledNode : pathMap.keySet()) {
			XPath path = pathMap.get(styledNode);
			styledNode.pseudoRule = path;
		}
	}

	/**
	 * <p>
	 * Generalizes the paths of the given node and its descendants.
	 * 
	 * <p>
	 * Nodes with child nodes and without parent get a path generalized from all
	 * of their rules, which is stored in the path map. If no generalization is
	 * possible, the rules are added to the provided column-range collection.
	 * All other nodes take their rule unchanged.
	 * 
	 * @param globalRoot   the root node of the entire tree
	 * @param root         the current node
	 * @param pathMap      receives the generalized path per styled node
	 * @param columnRanges receives the paths that could not be generalized
	 */
	private void generalizeNode(Node globalRoot, Node root, LinkedHashMap<StyledNode, XPath> pathMap,
			Collection<XPath> columnRanges) {
		val node = nodeInfos.get(root);
		// Leaves and non-root nodes keep their own rule. Only parentless nodes with children are
		// generalized.
		if (node.childNodes == null || node.parent != null) node.pseudoRule = node.rule;
		else {
			XPath best = null;
			Collection<XPath> paths = node.getRules();
			if (paths.size() == 0) best = null;
			else if (paths.size() == 1) best = paths.iterator().next();
			else {
				Collection<XPath> distinct = paths;
				if (paths.size() == 0) best = null;
				else if (distinct.size() == 1) {
					best = distinct.iterator().next();
				} else generalize: {
					ArrayList<step.Step> firstPart = null;
					ArrayList<step.Step> lastPart = null;
					XPath first = null;
					// Picks the shortest path; on ties the earliest one wins. It later bounds the
					// shared prefix and suffix.
					for (XPath nextPath : distinct) {
						if (first == null) {
							first = nextPath;
							continue;
						}
						if (nextPath.steps.size() < first.steps.size()) first = nextPath;
					}
					for (XPath generalizableXPath : distinct) {
						// A path ending in an empty text step makes the whole set ungeneralizable.
						if (generalizableXPath.last() instanceof TextStep
								&& Objects.equals(((TextStep) generalizableXPath.last()).getText(), "")) {
							best = null;
							break generalize;
						}
						ImmutableList<step.Step> xtn = generalizableXPath.steps;
						if (firstPart == null && lastPart == null) {
							firstPart = new ArrayList<>(xtn);
							lastPart = new ArrayList<>(xtn);
							continue;
						} else if (firstPart != null && lastPart != null) {
							// Shrinks firstPart to the prefix shared with every path so far.
							for (int i = 0; i < firstPart.size(); i++) {
								step.Step pathPart;
								if ((pathPart = i < xtn.size() ? xtn.get(i) : null) == null || !pathPart.equals(firstPart.get(i))) {
									firstPart.subList(i, firstPart.size()).clear();
									break;
								}
							}
							// Counts matching steps from the end and cuts lastPart down to that
							// shared suffix at the first mismatch.
							for (int pos = 0; pos < lastPart.size(); pos++) {
								step.Step pathPart;
								if ((pathPart = pos < xtn.size() ? xtn.get(xtn.size() - 1 - pos) : null) == null
										|| !pathPart.equals(lastPart.get(lastPart.size() - 1 - pos)))
									;
								else {
									continue;
								}
								lastPart.subList(0, lastPart.size() - 1 - pos + 1).clear();
								break;
							}
						}
					}
					if (firstPart == null) firstPart = new ArrayList<>();
					if (lastPart == null) lastPart = new ArrayList<>();
					List<step.Step> path = first.steps;
					int firstLength = 0;
					List<step.Step> leadingSteps = Lists.newArrayList();
					while (firstLength < path.size() && firstLength < firstPart.size()) {
						if (path.get(firstLength).equals(firstPart.get(firstLength))) {
							leadingSteps.add(path.get(firstLength));
							firstLength++;
						} else break;
					}
					int lastLength = 0;
					List<step.Step> trailingSteps = new LinkedList<>();
					while (lastLength < path.size() && lastLength < lastPart.size()) {
						if (path.get(path.size() - 1 - lastLength).equals(lastPart.get(lastPart.size() - 1 - lastLength))) {
							// Keeps prefix and suffix from overlapping on the shortest path.
							// Example: [a,b,x,c] and [a,b,y,c] give leading [a,b], trailing [c],
							// and alternatives x|y.
							if (firstLength + lastLength < path.size()) trailingSteps.add(0, path.get(path.size() - 1 - lastLength));
							lastLength++;
						} else break;
					}
					Set<XPath> generalizedPaths = new LinkedHashSet<>();
					for (XPath generalizableXPath : distinct) {
						ImmutableList<step.Step> list = generalizableXPath.steps;
						ImmutableList<step.Step> subList = list.subList(leadingSteps.size(), generalizableXPath.steps.size() - trailingSteps.size());
						// A path with nothing left between prefix and suffix becomes the self
						// path.
						generalizedPaths.add(subList.size() == 0 ? XPath.SELF_PATH : XPath.fromSteps(subList));
					}
					ArrayList<step.Step> all = new ArrayList<>();
					// Without a shared prefix, the alternatives are anchored at a self step.
					if (leadingSteps.isEmpty()) all.add(XPath.SELF);
					else all.addAll(leadingSteps);
					all.add(XPath.alternatives(Lists.newArrayList(generalizedPaths)));
					all.addAll(trailingSteps);
					best = XPath.fromSteps(all);
				}
				if (best == null) {
					log.debug("could not generalize! {}", best);
					for (XPath generalizableXPath : paths) {
						log.debug("generalizableXPath={}", generalizableXPath);
						columnRanges.add(generalizableXPath);
					}
				} else {
					// if all alternatives of the generalized path are single element steps
					// with the same normalized form, replace the alternatives by that step
					int alternativeIndex = best.alternativeIndex();
					Alternatives step = (Alternatives) best.step(alternativeIndex);
					TreeSet<String> elements = new TreeSet<>();
					ElementStep styleStep = null;
					for (XPath p : step.paths) {
						step.Step firstStep = p.first();
						if (p.steps.size() == 1 && firstStep instanceof ElementStep) {
							ElementStep es = (ElementStep) firstStep;
							elements.add(es.getName());
							ElementStep n = (ElementStep) es.normalize();
							if (styleStep == null) styleStep = n;
							else if (!styleStep.equals(n)) {
								styleStep = null;
								break;
							}
						} else {
							styleStep = null;
							break;
						}
					}
					if (styleStep != null) {
						best = best.replace(alternativeIndex, 1, new step.Step[] { styleStep });
					}
				}
			}
			// The entry is stored even when best is null.
			pathMap.put(node, best);
		}
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			generalizeNode(globalRoot, children.item(i), pathMap, columnRanges);
		}
	}

	/**
	 * Numbers the replaced-element text leaves and the image leaves of the
	 * styled node-tree with an index.
	 * 
	 * @param n       the current node
	 * @param counter holds the next index
	 */
	private void numberLeaves(Node n, int[] counter) {
		NodeList children = n.getChildNodes();
		// Only leaves are numbered. The shared counter array makes indices rise in document order
		// across the whole tree.
		if (children.getLength() != 0) for (int i = 0; i < children.getLength(); i++) {
			numberLeaves(children.item(i), counter);
		}
		else {
			val node = nodeInfos.get(n);
			if (node.isText() && node.isReplacedElement()) {
				node.tableRow = counter[0]++;
			} else if (node.isImg()) {
				node.tableRow = counter[0]++;
			}
		}
	}

	/**
	 * Propagates the leaf indices up the styled node-tree: a node takes the
	 * first row index and the last column index found among its children.
	 * 
	 * @param origin the root node of the entire tree
	 * @param n      the current node
	 * @return the styled node of the current node
	 */
	private StyledNode propagateLeafIndex(Node origin, Node n) {
		val node = nodeInfos.get(n);
		if (node.isText()) {
			if (node.isReplacedElement()) {
				// A replaced-element text leaf spans one cell, so its column equals its row.
				node.tableCol = node.tableRow;
			}
		} else {
			NodeList children = n.getChildNodes();
			if (children.getLength() != 0) {
				for (int i = 0; i < children.getLength(); i++) {
					val ch = propagateLeafIndex(origin, children.item(i));
					// A parent takes the first non-negative row of its children and the last
					// non-negative column.
					if (node.tableRow < 0 && ch.tableRow >= 0) {
						node.tableRow = ch.tableRow;
					}
					if (ch.tableCol >= 0) {
						node.tableCol = ch.tableCol;
					}
				}
			} else if (node.isImg()) {
				node.tableCol = node.tableRow;
			}
		}
		return node;
	}
}
