package groups;

import com.google.common.base.Function;

import java.util.List;

final class ResultToViewFunction implements Function<ResultTable, api.ElementNode> {

  ResultToViewFunction(final Holder.ExtractorView h) {};

  @Override
  public final api.ElementNode apply(final ResultTable resultTable) {
    return new api.ElementNode() {
        private final ResultTable table = resultTable;

        @Override
        public final List<List<String>> getRows() {
          return table.texts;
        }

        @Override
        public final String getText() {
          return table.columnName;
        }

        @Override
        public final String getLabel() {
          return table.xpath.toString();
        }

        @Override
        public final String getValue2() {
          return table.type.toString();
        }
      };
  }
}
