package app.serial;

/**
 * Unchecked, so callers that open the crawl database need not declare it. The no-argument form
 * carries no message and no cause.
 */
public class CrawlDatabaseException extends RuntimeException {

  /**
   * Exception thrown when the crawl database can't be initialized, such as if
   * it is already in use.
   */
  public CrawlDatabaseException() {
    
  }

  /**
   * Exception thrown when the crawl database can't be initialized, such as if
   * it is already in use.
   * 
   * @param t
   *          The exception that caused the database to not be able to start.
   */
  public CrawlDatabaseException(Throwable t) {
    super("Cannot initialize crawl database - is it already in use?", t);
  }
}
