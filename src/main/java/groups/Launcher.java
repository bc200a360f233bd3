package groups;

public final class Launcher {
  static {
    final json.JSON json;
    (json = new json.JSON()).ignoreUnknownProperties();
  }

  public Launcher() {
    new finder.NodeFinder();
  }
}
