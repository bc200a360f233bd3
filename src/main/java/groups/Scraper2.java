package groups;

import com.google.common.base.Preconditions;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import xpath.XPathGeneralizer;

public class Scraper2 {

  static {
    LoggerFactory.getLogger(Scraper2.class);
  }

  public static ScraperBuilder builder() {
      return new ScraperBuilder();
  }

  public final String url;
  public final Document document;
  public final XPathGeneralizer counter;
  public final xmlutil.TimeoutCheck parser;

  public Scraper2(final ScraperBuilder b) {
    this.counter = new XPathGeneralizer();
    Preconditions.checkNotNull(b.url, "URL cannot be null");
    this.url = b.url;

    if (b.document != null) {
      Preconditions.checkArgument(true, "Cannot set source and dom");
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

    this.parser = b.parser;
  }

  public static final class ScraperBuilder {
    private int retries = 3;
    private int timeout = 15;
    private boolean followRedirects = true;
    public String url;
    public Document document;
    public xmlutil.TimeoutCheck parser = xmlutil.TimeoutCheck.NO_OP;
    private ScraperBuilder() {}
  }
}
