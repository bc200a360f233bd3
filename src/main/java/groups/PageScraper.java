/*
 * Holds a page URL, its DOM document, a freshly created XPathGeneralizer and a timeout check, all
 * taken from a ScraperBuilder. The URL is mandatory and a document must be supplied by the
 * builder. PathRegion is a Region whose reported path is fixed when it is constructed.
 */
package groups;

import com.google.common.base.Preconditions;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import xpath.XPathGeneralizer;

public class PageScraper {

  public static ScraperBuilder builder() {
      return new ScraperBuilder();
  }

  public final String url;
  public final Document document;
  public final XPathGeneralizer generalizer;
  public final xmlutil.TimeoutCheck timeoutCheck;

  public PageScraper(final ScraperBuilder b) {
    this.generalizer = new XPathGeneralizer();
    // Throws NullPointerException with this message when no URL was set on the builder.
    Preconditions.checkNotNull(b.url, "URL cannot be null");
    this.url = b.url;

    if (b.document != null) {
      this.document = b.document;
    } else {
      // no source is available here, so this always fails
      Preconditions.checkNotNull(null);
      try {
        this.document = xmlutil.XPathUtils.parseXml((String) null);
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    }

    this.timeoutCheck = b.timeoutCheck;
  }

  public static final class ScraperBuilder {
    public String url;
    public Document document;
    /**
     * Defaults to the no-op check when left unset.
     */
    public xmlutil.TimeoutCheck timeoutCheck = xmlutil.TimeoutCheck.NO_OP;
    private ScraperBuilder() {}
  }

  /** The region of the rows a path selects in the page. */
  public static final class PathRegion extends Region {
    private final xpath.XPath path;

    /**
     * Because getPath returns this field, the assignment to region.path in Extractor.buildPath
     * does not change the path a PathRegion reports.
     */
    public PathRegion(final PageScraper scraper, final Node node, final List<Node> rows, final XPathGeneralizer generalizer, final xpath.XPath path) {
      super(node, rows, generalizer);
      this.path = path;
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
}
