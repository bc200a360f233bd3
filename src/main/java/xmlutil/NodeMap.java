/*
 * Insertion-ordered map from DOM nodes to values; each get and put wraps the node in a fresh
 * NodeKey, so lookups match by node identity instead of DOM content equality.
 */
package xmlutil;

import java.util.LinkedHashMap;

import lombok.NonNull;

import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.om.NodeInfo;

import org.w3c.dom.Node;

/*
 * Map keyed by XML nodes; keys hash on the underlying Saxon node and compare by node identity.
 */
public final class NodeMap<T>
{
    private LinkedHashMap<NodeKey, T> map = new LinkedHashMap<NodeKey, T>();

    public final T get(Node node)
    {
        NodeKey key = new NodeKey(node);
        return map.get(key);
    }

    /**
     * Putting the same node again replaces its value, since keys are matched with isSameNode.
     */
    public final void put(Node node, @NonNull T value)
    {
        NodeKey key = new NodeKey(node);
        map.put(key, value);
    }

    public static final class NodeKey
    {
        private final Node node;

        @SuppressWarnings("null")
        public NodeKey(@NonNull Node node)
        {
            if (node == null) throw new NullPointerException("node");
            this.node = node;
        }

        @Override
        public final int hashCode()
        {
            // Works only for Saxon DOM wrappers; any other Node implementation fails here with
            // ClassCastException.
            NodeInfo info = ((NodeOverNodeInfo) node).getUnderlyingNodeInfo();
            return info.hashCode();
        }

        @Override
        public final boolean equals(Object o)
        {
            if (!(o instanceof NodeKey)) return false;
            NodeKey other = (NodeKey) o;
            if (!node.isSameNode(other.node)) return false;
            return true;
        }

        @Override
        public final String toString()
        {
            return node.getLocalName();
        }
    }

}
