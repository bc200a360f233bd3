package groups;

public final class Launcher {
  static {
    final app.json.JsonCodec json;
    (json = new app.json.JsonCodec()).ignoreUnknownProperties();
  }

  public Launcher() {
    new pages.NodeFinder();
  }
}
