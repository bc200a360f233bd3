/*
 * Builds one scraper pipeline stage from a DataField, using the query's locale and URL settings.
 * When an auto-table configuration was given, the field's XPath first goes through a
 * DynamicXPathConverter. If that conversion yields dynamic XPaths, a dynamic stage config is
 * built; otherwise a simple one uses the field's own XPath. The field's properties are copied in,
 * with type-specific extras for URL and IMAGE fields. The stage config is then turned into a plain
 * object by a shared JSON codec and wrapped with a SIMPLE or DYNAMIC stage type.
 */
package app.webquery;

import app.codec.KsonIo;
import app.json.JsonCodec;

import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;
import com.syvifen.builder.data.DataField;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import dormerel.DynamicXPathConverter;
import dormerel.DynamicXPathConverter.DynamicXPathContainer;

import java.util.Arrays;

public final class StageConfigFactory {

    /**
     * The codec is static, so every factory shares it; it ignores unknown properties.
     */
    private static JsonCodec jsonCodec = new JsonCodec().ignoreUnknownProperties();
    private final DynamicXPathConverter xpathConverter;
    private final WebQueryUncompiledConfiguration query;

    public StageConfigFactory(WebQueryUncompiledConfiguration configuration, AutoDataContainerConfiguration autoTable) {
        this.query = configuration;
        // Without an auto-table there is no converter, and every field yields a SIMPLE stage.
        if ( autoTable != null ) this.xpathConverter = new DynamicXPathConverter(autoTable);
        else this.xpathConverter = null;
    }

    public final Scraper.PipelineStageConfig createStageConfig(DataField field) {

        DynamicXPathContainer container = null;
        final SimpleScraperPipelineStageConfig stageConfig;
        
        final String xPath = field.getXpath();
        if( xpathConverter != null )  container = xpathConverter.convert(xPath, field.getProperty());

        // An empty regexp is turned into null, so an empty string never reaches the stage config.
        final String regexp = field.getRegexp() == null || field.getRegexp().length() == 0 ? null : field.getRegexp();

        // The dynamic branch needs both a conversion result and at least one dynamic XPath; an
        // empty result falls back to the simple branch.
        if (container != null && ! container.dynamicXPaths.isEmpty() ) {
            final DynamicScraperPipelineStageConfig dynamicStageConfig = new DynamicScraperPipelineStageConfig();
            dynamicStageConfig.setDynamicXPaths(container.dynamicXPaths);
            // In the dynamic branch the converter's XPath is used instead of the field's original
            // one.
            dynamicStageConfig.setXpaths(Arrays.asList(container.xpath));
            stageConfig = dynamicStageConfig;
        } else {
            stageConfig = new SimpleScraperPipelineStageConfig();
            stageConfig.setXpaths(Arrays.asList(field.getXpath()));
        }
        
        stageConfig.setProperty(field.getProperty());
        stageConfig.setFormat(KsonIo.nullIfBlank(field.getFormat())); 
        stageConfig.setType(field.getType());
        stageConfig.setLocale(query.getLocale());
        stageConfig.setRequired(field.isRequired());
        stageConfig.setDefaultValue(field.getDefaultValue()); 
        stageConfig.setRegexp(regexp);
        stageConfig.setRegexpReplacement(field.getRegexpReplacement());
        stageConfig.setXpathType( field.getXpathType() );
        // Only URL fields get the query's result URL template and pre-process, with blanks as
        // null. Only IMAGE fields get the class-to-image map and the optional lazy-image XPath.
        if( field.getType() == DataType.Type.URL ) {
            stageConfig.setUrlTemplate(KsonIo.nullIfBlank(query.getResultUrlTemplate()));
            stageConfig.setUrlPreProcess(KsonIo.nullIfBlank(query.getResultUrlPreProcess()));
        }
        else if ( field.getType() == DataType.Type.IMAGE ) {
            stageConfig.setClassToImageMap(field.getClassToImageUrl());
            if( field.getLazyImageXPath() != null )
                 stageConfig.setLazyImageXPaths(Arrays.asList(field.getLazyImageXPath()));
        }
      
        final Scraper.PipelineStageConfig pipelineStageConfig = new Scraper.PipelineStageConfig();
        // The stage type follows the concrete config class chosen above.
        if (stageConfig instanceof DynamicScraperPipelineStageConfig) {
            pipelineStageConfig.setType(Scraper.StageType.DYNAMIC);
        } else {
            pipelineStageConfig.setType(Scraper.StageType.SIMPLE);
        }
        pipelineStageConfig.setConfiguration(jsonCodec.toPlainObject(stageConfig));
        return pipelineStageConfig;
      
    }
}
