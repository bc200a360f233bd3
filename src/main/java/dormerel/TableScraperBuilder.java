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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableScraperBuilder
{
    private static final Logger LOGGER = LoggerFactory
            .getLogger(TableScraperBuilder.class);
    private final AutoDataContainerConfiguration autoConfiguration;
    private final StageConfigFactory resultColumnBuilder;

    public TableScraperBuilder(WebQueryUncompiledConfiguration configuration,
                               AutoDataContainerConfiguration autoConfiguration)
    {
        this.autoConfiguration = autoConfiguration;
        this.resultColumnBuilder = new StageConfigFactory(configuration,
                autoConfiguration);
    }


    public final Scraper buildScraper(List<DataField> columns)
    {
        Map properties = Maps.uniqueIndex(columns, new Function <DataField, String> () {
            @Override
            public final String apply(DataField dataField) {
                return dataField.getProperty();
            }
        });
        Scraper scraper = new Scraper();
        List pipeline = new ArrayList();

        String headlerRow = null;
        if (this.autoConfiguration.getHeaderRowXPath() != null) {
            headlerRow = this.autoConfiguration.getHeaderRowXPath();
        }
        String dataRow = this.autoConfiguration.getDataRowXPath();
        String dataColumn = this.autoConfiguration.getDataColumnXPath();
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
                String dataColumnCopy = dataColumn;
                String headerRow2 = headlerRow;
                String containerCopy = container;
                String rawHeaderText = headerText;
                AutoResultField resultFieldCopy = resultField;
                int columnIdCopy = columnId;
                TableScraperBuilder builder = this;
                stage = new PipelineStageConfig();
                String suffix = resultFieldCopy
                        .getXpathWithinColumn() == null ? "" :
                        resultFieldCopy
                                .getXpathWithinColumn();

                Map dynamicMap = new HashMap();
                SimpleScraperPipelineStageConfig simpleConfig;
                DynamicScraperPipelineStageConfig dateConfig;
                String xpath;

                if (resultFieldCopy
                        .getXpath() != null) {
                    stage.setType(Scraper.StageType.SIMPLE);
                    simpleConfig = new SimpleScraperPipelineStageConfig();
                    resultFieldCopy
                            .getXpath();
                    simpleConfig
                            .setXpaths(Arrays
                                    .asList(new String[]{
                                            resultFieldCopy
                                                    .getXpath()}));
                    xpath = resultFieldCopy
                            .getXpath();
                } else if (headerRow2 != null &&
                        rawHeaderText != null) {
                    stage.setType(Scraper.StageType.DYNAMIC);
                    simpleConfig = dateConfig = new DynamicScraperPipelineStageConfig();
                    if (builder.autoConfiguration
                            .getCheckedDynamicXPaths() == null) {
                        builder.autoConfiguration
                                .setCheckedDynamicXPaths(new HashMap());
                    }
                    String headerSuffix = headerRow2.substring(
                            headerRow2
                                    .lastIndexOf(47) + 1,
                            headerRow2
                                    .length());
                    String xpath2 = containerCopy +
                            headerRow2
                                    .replaceFirst("\\.", "");
                    String replacement = "count(" + xpath2 +
                            "[normalize-space(translate(.,'\u00a0', ' '))=" +
                            XPathCompiler
                                    .quoteLiteral(rawHeaderText
                                            .trim()
                                            .replaceAll("\\s+", " ")) +
                            "][" + (headerOffset + 1) +
                            "]/preceding-sibling::" +
                            headerSuffix + ")+1";
                    String original = "count(" + xpath2 +
                            "[normalize-space(.)=" +
                            XPathCompiler
                                    .quoteLiteral(rawHeaderText
                                            .trim()
                                            .replaceAll("\\s+", " ")) +
                            "][" + (headerOffset + 1) + "])";
                    String xpath3 = dataColumnCopy +
                            "[{" + resultFieldCopy
                            .getProperty() + "}]";
                    String xpath4 = xpath3 +
                            (suffix.equals("") ? "" :
                                    suffix.replaceFirst("\\.", ""));
                    dynamicMap
                            .put(resultFieldCopy.getProperty(),
                                    new DynamicScraperPipelineStageConfig.DynamicXPath(
                                            replacement, original));
                    builder.autoConfiguration
                            .getCheckedDynamicXPaths()
                            .put(Integer.valueOf(resultFieldCopy
                                            .getColumnId()),
                                    new DynamicScraperPipelineStageConfig.DynamicXPath(
                                            replacement, original));
                    resultFieldCopy.getProperty();
                    dateConfig
                            .setCheckedDynamicXPaths(ImmutableMap
                                    .copyOf(dynamicMap));
                    dateConfig.setXpaths(Arrays
                            .asList(new String[]{xpath4}));
                    xpath = xpath3;
                } else {
                    stage.setType(Scraper.StageType.SIMPLE);
                    simpleConfig = new SimpleScraperPipelineStageConfig();
                    if (dataColumnCopy.length() == 0) {
                        String xpath2 = suffix;
                        resultFieldCopy.getProperty();
                        simpleConfig
                                .setXpaths(Arrays
                                        .asList(new String[]{xpath2}));
                        xpath = xpath2;
                    } else {
                        String xpath2 = dataColumnCopy +
                                "[" + columnIdCopy +
                                "]";
                        String xpath3 = xpath2 + (suffix.equals("") ? "" :
                                suffix.replaceFirst("\\.", ""));
                        resultFieldCopy.getProperty();
                        simpleConfig
                                .setXpaths(Arrays
                                        .asList(new String[]{xpath3}));
                        xpath = xpath2;
                    }
                }
                String xpath5 = xpath;
                SimpleScraperPipelineStageConfig stageConfig = simpleConfig;
                AutoResultField currentField = resultFieldCopy;
                if (resultFieldCopy
                        .getLazyImageXPath() != null) {
                    if (currentField
                            .getLazyImageXPath().equals(".")) {
                        stageConfig
                                .setLazyImageXPaths(Arrays
                                        .asList(new String[]{xpath5}));
                    } else {
                        stageConfig
                                .setLazyImageXPaths(Arrays
                                        .asList(new String[]{
                                                xpath5 +
                                                        currentField
                                                                .getLazyImageXPath()
                                                                .replaceFirst("\\.", "")}));
                    }
                }
                simpleConfig
                        .setProperty(resultFieldCopy
                                .getProperty());
                simpleConfig.setType(KsonIo
                        .parseDataType(resultFieldCopy
                                .getType()));
                simpleConfig
                        .setDefaultValue(resultFieldCopy
                                .getDefaultValue());
                if (resultFieldCopy
                        .getFormat() != null &&
                        !resultFieldCopy.getFormat()
                                .isEmpty()) {
                    simpleConfig
                            .setFormat(resultFieldCopy
                                    .getFormat());
                }
                simpleConfig
                        .setRegexp(FormatResolver
                                .regexpFor(
                                        simpleConfig
                                                .getType(),
                                        resultFieldCopy
                                                .getFormat()));
                stage.setConfiguration(new JsonCodec()
                        .convert(simpleConfig, Map.class));
                PipelineStageConfig fieldPipelineStage = stage;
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

        Iterator iterator3 = columns.iterator();
        while (iterator3.hasNext()) {
            DataField defaultField;
            if ((defaultField = (DataField) iterator3.next())
                    .isCustom() &&
                    (defaultField
                            .getXpath() != null || defaultField
                            .getDefaultValue() != null)) {
                pipeline.add(resultColumnBuilder
                        .createStageConfig(defaultField));
            }
        }

        scraper
                .setResultXPaths(Arrays
                        .asList(new String[]{
                                container +
                                        dataRow.replaceFirst("\\.", "")}));
        scraper.setResultPipeline(pipeline);
        return scraper;
    }
}
