/*
 * Holds one match reported by a detector: the DOM node, the format name, the regex, the selections
 * locating the match, and whether it covers the whole column. Lombok generates equals, hashCode
 * and toString over these fields.
 */
package detection;

import com.syvifen.builder.data.Selection;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.w3c.dom.Node;

@EqualsAndHashCode
@ToString
public class DetectedProperty {
    Node node;
    String format;
    String regex;
    List<Selection> selections;
    boolean entireColumn;

    @ConstructorProperties({ "node", "format", "regex", "selections", "entireColumn" })
    public DetectedProperty(Node node, String format, String regex, List<Selection> selections,
            boolean entireColumn) {
        super();
        this.node = node;
        this.format = format;
        this.regex = regex;
        this.selections = selections;
        this.entireColumn = entireColumn;
    }

}
