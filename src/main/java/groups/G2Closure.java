package groups;

import java.util.List;

import org.w3c.dom.Node;

import xpath.XPathGeneralizer;

public final class G2Closure extends Region {
  private final xpath.XPath path;

  public G2Closure(final Scraper2 s, final Node n, final List<Node> l, final XPathGeneralizer g, final xpath.XPath p) {
    super(n, l, g);
    this.path = p;
  }

  @Override
  public final List<Node> getRows() {
    return this.rows;
  }

  @Override
  public final xpath.XPath getPath() {
    return this.path;
  }
}
