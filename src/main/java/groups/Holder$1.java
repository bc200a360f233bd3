package groups;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public final class Holder$1 implements api.GuessNode {

  private final Extractor extractor;

  public Holder$1(final Holder h, final Extractor e) {
    this.extractor = e;
  }

  @Override
  public final List<? extends api.GuessNode> getChildren() {
    return new ArrayList<api.GuessNode>(
    Lists.transform(
                    extractor.tables,
                    new ResultToViewFunction(this)));
  }
}
