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
import java.util.Map;

public final class StageConfigFactory {

    private static JsonCodec configMapper = new JsonCodec().ignoreUnknownProperties();
    private final DynamicXPathConverter reducer;
    private final WebQueryUncompiledConfiguration query;

    public StageConfigFactory(WebQueryUncompiledConfiguration compile, AutoDataContainerConfiguration autoTable) {
        this.query = compile;
        if ( autoTable != null ) this.reducer = new DynamicXPathConverter(autoTable);
        else this.reducer = null;
    }

    public final Scraper.PipelineStageConfig createStageConfig(DataField field) {

        DynamicXPathContainer container = null;
        final SimpleScraperPipelineStageConfig stageConfig;
        
        final String xPath = field.getXpath();
        if( reducer != null )  container = reducer.convert(xPath, field.getProperty());

        final String regexp = field.getRegexp() == null || field.getRegexp().length() == 0 ? null : field.getRegexp();

        if (container != null && ! container.dynamicXPaths.isEmpty() ) {
            final DynamicScraperPipelineStageConfig stageConfig1 = new DynamicScraperPipelineStageConfig();
            stageConfig1.setDynamicXPaths(container.dynamicXPaths);
            stageConfig1.setXpaths(Arrays.asList(container.xpath));
            stageConfig = stageConfig1;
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
        if( field.getType() == DataType.Type.URL ) {
            stageConfig.setUrlTemplate(KsonIo.nullIfBlank(query.getResultUrlTemplate()));
            stageConfig.setUrlPreProcess(KsonIo.nullIfBlank(query.getResultUrlPreProcess()));
        }
        else if ( field.getType() == DataType.Type.IMAGE ) {
            stageConfig.setClassToImageMap(field.getClassToImageUrl());
            if( field.getLazyImageXPath() != null )
                 stageConfig.setLazyImageXPaths(Arrays.asList(field.getLazyImageXPath()));
        }
      
        final Scraper.PipelineStageConfig newSimplePipelineStage = new Scraper.PipelineStageConfig();
        if (stageConfig instanceof DynamicScraperPipelineStageConfig) {
            newSimplePipelineStage.setType(Scraper.StageType.DYNAMIC);
        } else {
            newSimplePipelineStage.setType(Scraper.StageType.SIMPLE);
        }
        newSimplePipelineStage.setConfiguration((Map) configMapper.toPlainObject(stageConfig));
        return newSimplePipelineStage;
      
    }
}
