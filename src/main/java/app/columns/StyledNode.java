/*
 * StyledNode wraps a DOM node built from a NodeToken, keeping its depth, parent node, child nodes
 * and style predicates, and looks up other wrappers through a shared NodeMap. Group methods climb
 * parent links to a root wrapper, then visit that root and its direct child nodes to collect
 * children, rules, table position or a grid by depth. Per-node queries on name, text, replaced
 * content and img are computed once and cached under double-checked locking. The walks assume the
 * mapper holds a wrapper for every parent and child node they reach.
 */
package app.columns;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.align.NodeToken;
import singleton.InstanceHolder;
import singleton.Instance;
import xmlutil.NodeMap;
import xmlutil.XPathUtils;
import xpath.StylePredicate;
import xpath.XPath;

public class StyledNode{

	private final Instance styleContext = InstanceHolder.getInstance();
	/**
	 * Depth taken from the token's sequence; toGrid uses it as the row index.
	 */
	private final int index;
	public final Node node;
	private final NodeMap<StyledNode> mapper;
	public final Node parent;
	public final ArrayList<Node> childNodes;
	public final Set<StylePredicate> styles;

	private final AtomicReference<Object> nodeNameCache = new AtomicReference<Object>();
	private final AtomicReference<Object> nonElementCache = new AtomicReference<Object>();
	private final AtomicReference<Object> replacedCache = new AtomicReference<Object>();
	private final AtomicReference<Object> imgCache = new AtomicReference<Object>();

	/**
	 * A value of -1 means no table cell; hasPosition needs both coordinates non-negative.
	 */
	public int tableRow = -1, tableCol = -1;
	public step.Step style;

	public XPath rule;

	private Set<XPath> rules;
	public XPath pseudoRule;
	/**
	 * Filled only on a root wrapper, by getChildren.
	 */
	private ArrayList<StyledNode> children;

	private StyledNode(StyledNode.Builder builder){
		this.mapper = builder.mapper;
		// Fails fast before any token field is read.
		Preconditions.checkNotNull(builder.token, "nodeToken must be set");
		this.index = builder.token.sequence.depth;
		this.node = builder.token.node;
		// A null parent marks this wrapper as the root of its group.
		this.parent = builder.token.parent == null ? null : builder.token.parent.node;
		this.styles = builder.token.styles;

		childNodes = new ArrayList<Node>();
		if(builder.token.children != null){
			for(NodeToken childNode : builder.token.children){
				childNodes.add(childNode.node);
			}
		}
	}

	private StyledNode wrapNode(final Node node){
		return node == null ? null : this.mapper.get(node);
	}

	/**
	 * Climbs until a wrapper with a cached list is found, building it at the root: the root first,
	 * then one wrapper per child node. Every member of the group gets the same list.
	 */
	public final ArrayList<StyledNode> getChildren(){
		StyledNode root = this;
		while(root.children == null){
			final ArrayList<StyledNode> children = new ArrayList<StyledNode>();
			if(root.parent != null){
				root = root.wrapNode(root.parent);
			}else{
				children.add(root);
				for(final Node childNode : root.childNodes){
					children.add(root.wrapNode(childNode));
				}
				root.children = children;
			}
		}
		return root.children;
	}

	/**
	 * Sets the style on the root and each child; a null style changes nothing.
	 */
	public final void applyStyle(final step.Step style){
		if(style == null){
			return;
		}

		for(final StyledNode child : this.getChildren()){
			child.style = style;
		}
	}

	public final Set<XPath> getRules(){
		StyledNode root = this;
		while(root.parent != null){
			root = root.wrapNode(root.parent);
		}
		// Cached on the root, so later changes to any rule field are not reflected.
		if(root.rules != null){
			return root.rules;
		}
		// A HashSet, so equal rules from several nodes collapse to one entry.
		root.rules = new HashSet<XPath>();
		root.rules.add(root.rule);

		for(final Node childNode : root.childNodes){
			final StyledNode child = root.wrapNode(childNode);
			root.rules.add(child.rule);
		}
		return root.rules;
	}

	public final boolean hasPosition(){
		StyledNode root = this;
		while(root.parent != null){
			root = root.wrapNode(root.parent);
		}
		// For example, row 2 with column -1 does not count as a position.
		if(root.tableRow >= 0 && root.tableCol >= 0){
			return true;
		}else{
			for(final Node childNode : root.childNodes){
				final StyledNode child = root.wrapNode(childNode);
				if(child.tableRow >= 0 && child.tableCol >= 0){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Depth must exceed every index in the group. With depth 3, root index 0 and one child at
	 * index 2, the result is [[root], [], [child]]; a child sharing an index overwrites the
	 * earlier entry.
	 */
	public final Node[][] toGrid(int depth){
		StyledNode root = this;
		while(root.parent != null){
			root = root.wrapNode(root.parent);
		}

		final Node[][] nodeArray = new Node[depth][];
		for(int i = 0; i < depth; i++){
			nodeArray[i] = new Node[0];
		}

		//root node
		nodeArray[root.index] = new Node[]{root.node};

		//child nodes
		for(final Node childNode : root.childNodes){
			final StyledNode child = root.wrapNode(childNode);
			nodeArray[child.index] = new Node[]{child.node};
		}

		return nodeArray;
	}

	public static StyledNode.Builder newBuilder(){
		return new StyledNode.Builder();
	}

	public static final class Builder{
		public NodeToken token;
		public NodeMap<StyledNode> mapper;

		private Builder(){
		}

		public Builder token(NodeToken token){
			this.token = token;
			return this;
		}

		public Builder mapper(NodeMap<StyledNode> mapper){
			this.mapper = mapper;
			return this;
		}

		public final StyledNode build(){
			return new StyledNode(this);
		}
	}

	public final String getNodeName(){
		Object value = nodeNameCache.get();
		// The value is read again under the lock so only one thread computes and stores it.
		if(value == null){
			synchronized(nodeNameCache){
				value = nodeNameCache.get();
				if(value == null){
					// A text node reports the name of its enclosing node.
					final String name = (this.isText()) ? this.node.getParentNode().getNodeName() : this.node.getNodeName();
					// the cache itself stands for a null name
					value = name == null ? nodeNameCache : name;
					nodeNameCache.set(value);
				}
			}
		}
		return (String)(value == nodeNameCache ? null : value);
	}

	public final boolean isText(){
		Boolean state = (Boolean)nonElementCache.get();
		if(state == null){
			synchronized(nonElementCache){
				state = (Boolean)nonElementCache.get();
				if(state == null){
					// Any node that is not an Element counts as text here.
					state = !(this.node instanceof Element);
					nonElementCache.set(state);
				}
			}
		}
		return state;
	}

	public final boolean isReplacedElement(){
		Boolean state = (Boolean)replacedCache.get();
		if(state == null){
			synchronized(replacedCache){
				state = (Boolean)replacedCache.get();
				if(state == null){
					// Elements are never replaced; non-element nodes are replaced when
					// XPathUtils.hasContent says so.
					state = this.isText() ? XPathUtils.hasContent(this.node) : Boolean.FALSE;
					replacedCache.set(state);
				}
			}
		}
		return state;
	}

	public final boolean isImg(){
		Boolean state = (Boolean)imgCache.get();
		if(state == null){
			synchronized(imgCache){
				state = (Boolean)imgCache.get();
				if(state == null){
					// Case-insensitive, so "IMG" also matches; a text node is judged by its own
					// name, not its parent's.
					state = "img".equalsIgnoreCase(this.node.getNodeName());
					imgCache.set(state);
				}
			}
		}
		return state;
	}
}
