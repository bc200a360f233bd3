/*
 * Loading the class sets a new JsonCodec to ignore unknown properties, and each instance creates a
 * NodeFinder.
 */
package groups;

public final class Launcher {
  static {
    new app.json.JsonCodec().ignoreUnknownProperties();
  }

  public Launcher() {
    new pages.NodeFinder();
  }
}
