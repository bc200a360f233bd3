/*
 * Creating a Holder creates a Launcher, and ExtractorView presents an extractor's tables as
 * GuessNode children, each wrapped by ResultToViewFunction.
 */
package groups;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public final class Holder {
  public Holder() {
    new Launcher();
  }

  /** The tables an extractor found, as view nodes: one child per table. */
  public static final class ExtractorView implements api.GuessNode {

    private final Extractor extractor;

    public ExtractorView(final Holder holder, final Extractor extractor) {
      this.extractor = extractor;
    }

    @Override
    public final List<? extends api.GuessNode> getChildren() {
      // Guava's transform is a lazy view, so copying it into an ArrayList builds the wrappers
      // immediately and gives each call its own list.
      return new ArrayList<api.GuessNode>(
      Lists.transform(
                      extractor.tables,
                      new ResultToViewFunction(this)));
    }
  }
}
