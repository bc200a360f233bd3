/*
 * Wraps each ResultTable in a GuessNode whose rows, property, XPath and type are read from the
 * table at call time, not copied.
 */
package groups;

import com.google.common.base.Function;

import java.util.List;

final class ResultToViewFunction implements Function<ResultTable, api.GuessNode> {

  ResultToViewFunction(final Holder.ExtractorView view) {};

  @Override
  public final api.GuessNode apply(final ResultTable resultTable) {
    return new api.GuessNode() {
        private final ResultTable table = resultTable;

        @Override
        public final List<List<String>> getRows() {
          // Null unless prepare has run on the table.
          return table.texts;
        }

        @Override
        public final String getProperty() {
          return table.columnName;
        }

        @Override
        public final String getXPath() {
          return table.xpath.toString();
        }

        @Override
        public final String getType() {
          // Requires the table's type to be set before this is called.
          return table.type.toString();
        }
      };
  }
}
