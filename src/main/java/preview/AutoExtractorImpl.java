/*
 * Builds an auto-extraction configuration for an HTML table, and offers two static helpers for
 * table preview scripts. extractTable parses the table's DOM and looks at only the first thead,
 * tbody and table elements. It then passes three relative XPaths to an AutoConfigurationBuilder:
 * the header cells, the data rows, and the cells within a row. The layout is chosen by whether a
 * thead exists, whether the first body row has th cells, and the requested number of skipped rows.
 */
package preview;

import dom.DomLoader;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.autoextract.data.AutoExtractor;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;

import dormerel.AutoConfigurationBuilder;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
public final class AutoExtractorImpl implements AutoExtractor {

    final private static File previewDir;

    static {
        previewDir = new File("/home/dev/workspace/builder/com.syvifen.builder.mapping/previewTables");
    }
    
    public static String tableHighlightScript() {
        // Returns browser JavaScript that resets the background of every node inside each table,
        // gives each table a green background and glow, and returns "true" or "false" depending on
        // whether any table exists.
        return "(function(){for(var a=document.getElementsByTagName(\"TABLE\"),e=function(c){if(1==c.nodeType){c.style.setProperty(\"background-color\",\"transparent\",\"important\");for(var a=0,b=c.childNodes.length;a<b;a++)e(c.childNodes[a])}},b=0;b<a.length;b++){var d=a[b];e(d);d.style.setProperty(\"background-color\",\"#00FF00\",\"important\");d.style.setProperty(\"box-shadow\",\"0 0 4px 4px #00FF00\",\"important\")}return 0<a.length?\"true\":\"false\"})();\n";
    }

    /**
     * Lombok's SneakyThrows lets a read failure escape as an undeclared checked exception.
     */
    @SneakyThrows
    public static String readPreviewScript() {
        // The script file is read from a fixed directory set in the static block.
        File file = new File(previewDir, "previewTables.js").getAbsoluteFile();
        return Files.toString(file, Charsets.UTF_8);
    }

    @Override
    @SneakyThrows
    public final AutoDataContainerConfiguration extractTable(ExtractTableParameter extractTableParameter) {
        Element rootElem = DomLoader.parse(extractTableParameter.getTableToExtract().getTableDom(), true).getDocumentElement();
        NodeList theads = rootElem.getElementsByTagName("thead");
        NodeList bodies = rootElem.getElementsByTagName("tbody");
        NodeList tables = rootElem.getElementsByTagName("table");

        final Node thead = theads.getLength() != 0 ? theads.item(0) : null;
        final Node tbody = bodies.getLength() != 0 ? bodies.item(0) : null;
        final Node table = tables.getLength() !=0 ? tables.item(0) : null;

        // With a thead, the builder is rooted at the table element. The headers are the last thead
        // row's cells and the data rows are the tbody rows.
        if (thead != null) {
            final AutoConfigurationBuilder builder = new AutoConfigurationBuilder(extractTableParameter.getTableToExtract().getTableXPaths().get(0), (Element) table, extractTableParameter.getDateLocaleFormat());
            return builder.buildConfiguration(
                "./thead/tr[last()]/*[self::th or self::td]",
                "./tbody/tr",
                "./*[self::th or self::td]"
            );
        } else {
            // With neither thead nor tbody there is nothing to describe, and null is returned.
            if( tbody == null ) {
                return null; 
            }
            NodeList trs = ((Element) tbody).getElementsByTagName("tr");
            // Here the builder is rooted at the tbody, so "/tbody" is appended to the first table
            // XPath to match.
            final AutoConfigurationBuilder builder = new AutoConfigurationBuilder(extractTableParameter.getTableToExtract().getTableXPaths().get(0) + "/tbody", (Element) tbody, extractTableParameter.getDateLocaleFormat());
            // A th in the first body row makes that row the header, and the data rows start at
            // position 2.
            if (((Element) trs.item(0)).getElementsByTagName("th").getLength() != 0) {
                return builder.buildConfiguration(
                    "./tr[1]/*[self::th or self::td]",
                    "./tr[position()>1]",
                    "./*[self::th or self::td]"
                );
            } else {
                // With no th, a positive skipped-row count picks that row, counted from 1, as the
                // header; zero means no header. For example, a count of 2 gives "./tr[2]/…", while
                // the data rows stay "./tr", which includes every row.
                return builder.buildConfiguration(
                    extractTableParameter.getSkippedDataRows() > 0 ? "./tr[" + extractTableParameter.getSkippedDataRows() + "]/*[self::th or self::td]" : null,
                    "./tr",
                    "./*[self::th or self::td]"
                );
            }
        }
    }
}
