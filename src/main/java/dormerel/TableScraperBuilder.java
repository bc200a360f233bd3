/*
 * Turns an automatically detected table configuration plus the user's column list into a Scraper:
 * one result XPath for the data rows, and an ordered pipeline of stage configurations. Each
 * detected field with a matching non-custom DataField is first merged with it (type, format,
 * default). It then becomes a SIMPLE stage that addresses the column by number or by its own
 * XPath, or a DYNAMIC stage that locates the column through its header text. Building DYNAMIC
 * stages also writes entries keyed by column id into the shared configuration's checked dynamic
 * XPaths, which DynamicXPathConverter reads. Custom columns follow, built by StageConfigFactory.
 */
package dormerel;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.autoextract.data.AutoResultField;
import com.syvifen.builder.data.DataField;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.Scraper.PipelineStageConfig;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import app.json.JsonCodec;
import app.scraper.FormatResolver;
import app.webquery.StageConfigFactory;
import xpath.XPathCompiler;
import app.codec.KsonIo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


public class TableScraperBuilder
{
    private final AutoDataContainerConfiguration autoConfiguration;
    /**
     * This factory builds the stages for custom columns and for user fields with an explicit
     * XPath; those stages replace the ones built here.
     */
    private final StageConfigFactory resultColumnBuilder;

    public TableScraperBuilder(WebQueryUncompiledConfiguration configuration,
                               AutoDataContainerConfiguration autoConfiguration)
    {
        this.autoConfiguration = autoConfiguration;
        this.resultColumnBuilder = new StageConfigFactory(configuration,
                autoConfiguration);
    }


    /**
     * Detected fields with no same-named non-custom DataField are left out. Stages follow the
     * order of the result fields, then the order of the custom columns in the list.
     */
    public final Scraper buildScraper(List<DataField> columns)
    {
        // Guava's uniqueIndex throws IllegalArgumentException if two DataFields share a property,
        // so property names must be unique.
        Map properties = Maps.uniqueIndex(columns, new Function <DataField, String> () {
            @Override
            public final String apply(DataField dataField) {
                return dataField.getProperty();
            }
        });
        Scraper scraper = new Scraper();
        List pipeline = new ArrayList();

        String headerRow = null;
        if (this.autoConfiguration.getHeaderRowXPath() != null) {
            headerRow = this.autoConfiguration.getHeaderRowXPath();
        }
        String dataRow = this.autoConfiguration.getDataRowXPath();
        String dataColumn = this.autoConfiguration.getDataColumnXPath();
        // Only the first container XPath is used; it prefixes each absolute path built below.
        String container = (String) this.autoConfiguration
                .getContainerXPaths().get(0);
        Iterator iterator = this.autoConfiguration.getResultFields()
                .iterator();
        PipelineStageConfig stage;

        while (iterator.hasNext()) {
            AutoResultField resultField;
            DataField dataField;

            if ( (dataField = (DataField) properties.get((resultField = (AutoResultField) iterator
                    .next()).getProperty())) != null && !dataField.isCustom()) {

                // Enum valueOf throws for a name that is not a DataType.Type constant. A user type
                // that differs from the detected one also replaces the detected format, even with
                // null; when the types match, the user's format wins only when it is set.
                if (DataType.Type.valueOf(resultField.getType()) != dataField
                        .getType()) {
                    resultField.setType(dataField.getType().toString());
                    resultField.setFormat(dataField.getFormat());
                } else if (dataField.getFormat() != null) {
                    resultField.setFormat(dataField.getFormat());
                }
                if (dataField.getDefaultValue() != null) {
                    resultField.setDefaultValue(dataField.getDefaultValue());
                }
                int columnId = resultField.getColumnId();
                String headerText = resultField.getHeaderText();
                int headerOffset = resultField.getHeaderOffset();
                stage = new PipelineStageConfig();
                String suffix = resultField
                        .getXpathWithinColumn() == null ? "" :
                        resultField
                                .getXpathWithinColumn();

                Map dynamicMap = new HashMap();
                SimpleScraperPipelineStageConfig simpleConfig;
                DynamicScraperPipelineStageConfig dynamicConfig;
                String xpath;

                // A field that carries its own XPath is used as it is, with no column or header
                // lookup.
                if (resultField
                        .getXpath() != null) {
                    stage.setType(Scraper.StageType.SIMPLE);
                    simpleConfig = new SimpleScraperPipelineStageConfig();
                    simpleConfig
                            .setXpaths(Arrays
                                    .asList(new String[]{
                                            resultField
                                                    .getXpath()}));
                    xpath = resultField
                            .getXpath();
                } else if (headerRow != null &&
                        headerText != null) {
                    // For a DYNAMIC stage the column predicate is named after the property and
                    // paired with count expressions that find the header cell by its text and
                    // occurrence.
                    stage.setType(Scraper.StageType.DYNAMIC);
                    // Assigning to both variables applies the shared settings below to the dynamic
                    // configuration as well; this compiles because
                    // DynamicScraperPipelineStageConfig is a SimpleScraperPipelineStageConfig.
                    simpleConfig = dynamicConfig = new DynamicScraperPipelineStageConfig();
                    // The map is created on first need, and entries are added below under the
                    // column id.
                    if (this.autoConfiguration
                            .getCheckedDynamicXPaths() == null) {
                        this.autoConfiguration
                                .setCheckedDynamicXPaths(new HashMap());
                    }
                    // This is the last step of the header row path, e.g. "th" for "./tr[1]/th",
                    // and it serves as the sibling test so only header cells of that kind are
                    // counted.
                    String headerSuffix = headerRow.substring(
                            headerRow
                                    .lastIndexOf('/') + 1,
                            headerRow
                                    .length());
                    // Dropping the first "." joins the relative header path onto the container:
                    // "//table" plus "./tr[1]/th" gives "//table/tr[1]/th".
                    String headerCellsXPath = container +
                            headerRow
                                    .replaceFirst("\\.", "");
                    // This gives the 1-based position of the (headerOffset + 1)-th header cell
                    // whose normalized text equals the header text. With offset 0 and two th cells
                    // before "Price", the result is 3.
                    String replacement = "count(" + headerCellsXPath +
                            "[normalize-space(translate(.,'\u00a0', ' '))=" +
                            XPathCompiler
                                    .quoteLiteral(headerText
                                            .trim()
                                            .replaceAll("\\s+", " ")) +
                            "][" + (headerOffset + 1) +
                            "]/preceding-sibling::" +
                            headerSuffix + ")+1";
                    // This gives 1 when the (headerOffset + 1)-th header cell with that text
                    // exists and 0 otherwise; unlike the replacement it does not turn non-breaking
                    // spaces into spaces.
                    String original = "count(" + headerCellsXPath +
                            "[normalize-space(.)=" +
                            XPathCompiler
                                    .quoteLiteral(headerText
                                            .trim()
                                            .replaceAll("\\s+", " ")) +
                            "][" + (headerOffset + 1) + "])";
                    // Example: with data column "./td", property "price" and suffix "./a", the
                    // column path is "./td[{price}]" and the value path is "./td[{price}]/a".
                    String columnXPath = dataColumn +
                            "[{" + resultField
                            .getProperty() + "}]";
                    String valueXPath = columnXPath +
                            (suffix.equals("") ? "" :
                                    suffix.replaceFirst("\\.", ""));
                    // The same pair is stored in this stage's map under the property and in the
                    // shared configuration under the 1-based column id.
                    dynamicMap
                            .put(resultField.getProperty(),
                                    new DynamicScraperPipelineStageConfig.DynamicXPath(
                                            replacement, original));
                    this.autoConfiguration
                            .getCheckedDynamicXPaths()
                            .put(Integer.valueOf(resultField
                                            .getColumnId()),
                                    new DynamicScraperPipelineStageConfig.DynamicXPath(
                                            replacement, original));
                    dynamicConfig
                            .setCheckedDynamicXPaths(ImmutableMap
                                    .copyOf(dynamicMap));
                    dynamicConfig.setXpaths(Arrays
                            .asList(new String[]{valueXPath}));
                    // Lazy image paths below are built from the column path, not the value path.
                    xpath = columnXPath;
                } else {
                    stage.setType(Scraper.StageType.SIMPLE);
                    simpleConfig = new SimpleScraperPipelineStageConfig();
                    // With no data column XPath, the within-column suffix is used alone, relative
                    // to the row.
                    if (dataColumn.length() == 0) {
                        simpleConfig
                                .setXpaths(Arrays
                                        .asList(new String[]{suffix}));
                        xpath = suffix;
                    } else {
                        // Example: data column "./td", column id 3 and suffix "./a" give the
                        // column path "./td[3]" and the value path "./td[3]/a".
                        String columnXPath = dataColumn +
                                "[" + columnId +
                                "]";
                        String valueXPath = columnXPath + (suffix.equals("") ? "" :
                                suffix.replaceFirst("\\.", ""));
                        simpleConfig
                                .setXpaths(Arrays
                                        .asList(new String[]{valueXPath}));
                        xpath = columnXPath;
                    }
                }
                // A value of "." points at the chosen path itself; any other value is appended to
                // it after its first dot is dropped.
                if (resultField
                        .getLazyImageXPath() != null) {
                    if (resultField
                            .getLazyImageXPath().equals(".")) {
                        simpleConfig
                                .setLazyImageXPaths(Arrays
                                        .asList(new String[]{xpath}));
                    } else {
                        simpleConfig
                                .setLazyImageXPaths(Arrays
                                        .asList(new String[]{
                                                xpath +
                                                        resultField
                                                                .getLazyImageXPath()
                                                                .replaceFirst("\\.", "")}));
                    }
                }
                simpleConfig
                        .setProperty(resultField
                                .getProperty());
                simpleConfig.setType(KsonIo
                        .parseDataType(resultField
                                .getType()));
                simpleConfig
                        .setDefaultValue(resultField
                                .getDefaultValue());
                if (resultField
                        .getFormat() != null &&
                        !resultField.getFormat()
                                .isEmpty()) {
                    simpleConfig
                            .setFormat(resultField
                                    .getFormat());
                }
                // The format is set only when non-empty, but the regular expression is always
                // derived, from the type and the format, which may be null.
                simpleConfig
                        .setRegexp(FormatResolver
                                .regexpFor(
                                        simpleConfig
                                                .getType(),
                                        resultField
                                                .getFormat()));
                stage.setConfiguration(new JsonCodec()
                        .convert(simpleConfig, Map.class));
                PipelineStageConfig fieldPipelineStage = stage;
                // A user XPath takes precedence: the stage built above is dropped for the
                // factory's, after the user field inherits the detected format if it has none. The
                // changes already merged into resultField stay in place.
                if (dataField.getXpath() != null) {
                    if (dataField.getFormat() == null) {
                        dataField.setFormat(resultField.getFormat());
                    }
                    fieldPipelineStage = resultColumnBuilder
                            .createStageConfig(dataField);
                }
                pipeline.add(fieldPipelineStage);
            }
        }

        // Custom columns come after all detected fields, and only those with an XPath or a default
        // value get a stage.
        Iterator columnIterator = columns.iterator();
        while (columnIterator.hasNext()) {
            DataField defaultField;
            if ((defaultField = (DataField) columnIterator.next())
                    .isCustom() &&
                    (defaultField
                            .getXpath() != null || defaultField
                            .getDefaultValue() != null)) {
                pipeline.add(resultColumnBuilder
                        .createStageConfig(defaultField));
            }
        }

        // Rows are found by joining the container and the relative row path, e.g. "//table" plus
        // "./tbody/tr" gives "//table/tbody/tr".
        scraper
                .setResultXPaths(Arrays
                        .asList(new String[]{
                                container +
                                        dataRow.replaceFirst("\\.", "")}));
        scraper.setResultPipeline(pipeline);
        return scraper;
    }
}
