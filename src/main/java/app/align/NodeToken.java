/*
 * A TextToken that also holds a DOM node, a position, style predicates and parent/child links.
 * Those links record which tokens an alignment fused together. merge makes the surviving token the
 * parent of the one it absorbs, and normalize clears those links.
 */
package app.align;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import xpath.StylePredicate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeToken extends TextToken {
   public NodeTreeBuilder sequence;
   public Node node;
   /**
    * The aligner's style score compares the two tokens' index values.
    */
   int index;
   public NodeToken parent = null;
   public ArrayList<NodeToken> children = null;
   public LinkedHashSet<StylePredicate> styles;

   NodeToken(Node node, String text, int index) {
      // Without text, an element gives <name> and any other node gives <parent>[#text()="value"]:
      // text Hi inside p gives <p>[#text()="Hi"]. A non-element node therefore needs a parent.
      super((text != null) ? text :
            ((node instanceof Element) ? ("<" + node.getNodeName() + ">") :
                  ("<" +
                        node.getParentNode()
                              .getNodeName() + ">[#text()=\"" + node.getNodeValue() +
                        "\"]")));
      this.node = node;
      this.index = index;
   }

   public final void setStyles(LinkedHashSet<StylePredicate> styles) {
      this.styles = styles;
   }

   /**
    * Returns true for any non-Element node, comments included.
    */
   public final boolean isText() {
      return !(this.node instanceof Element);
   }

   @Override
   public final AlignToken merge(AlignToken other) {
      this.refCount++;

      NodeToken child = (NodeToken) other;

      if (this.children == null)
         this.children = new ArrayList<>();
      this.children.add(child);
      child.parent = this;

      return this;
   }

   @Override
   public final String getName() {
      return "DT(" + this.text + ")*" + this.refCount + ((this.styles != null) ?
            (" xstyles=" + this.styles) : "");
   }

   @Override
   public final void normalize() {
      super.normalize();
      this.parent = null;
      this.children = null;
   }
}
