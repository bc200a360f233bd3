package groups;

public final class Holder {
  public Holder() {
    new Launcher();
  }
}
