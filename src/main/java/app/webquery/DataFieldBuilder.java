/*
 * Turns a builder ResultField into a DataField for scraping, using a compilation output that
 * supplies a derived regex, XPath and lazy image XPath for each field. toDataField parses the
 * field's type, resolves a format for it, and then fetches an Extraction keyed by the result
 * regex, the field's example selections and that format. Values set on the field itself win over
 * the extraction for the XPath, while the regex falls back from the extraction to the resolved
 * format. Image fields also get a map from CSS class to image URL, built from their examples.
 */
package app.webquery;

import app.codec.KsonIo;
import app.scraper.FormatResolver;
import app.webquery.WebQueryHelper.Extraction;
import app.webquery.WebQueryHelper.MultipleResultsFieldExtractionParameter;
import app.webquery.WebQueryCompiler.CompilationOutput;

import com.google.common.collect.Maps;
import com.syvifen.builder.data.DataField;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.XPathType;

import java.util.Map;

public final class DataFieldBuilder {

    public DataFieldBuilder(CompilationOutput compilation) {
        this.compilation = compilation;
    }
    private final CompilationOutput compilation;

    DataField toDataField(ResultField field, String resultRegExp) {

        final DataType.Type type = KsonIo.parseDataType(field.getType());
        final String format = FormatResolver.resolve(type, field.getFormat());

        // A blank resolved format is passed as null, so blank and missing formats share one
        // extraction key.
        final Extraction extraction = compilation.fieldExtractions.getUnchecked(new MultipleResultsFieldExtractionParameter(resultRegExp, field.getExamples(), KsonIo.nullIfBlank(format)));
        
        final DataField newField = new DataField();

        // get image urls
        if( type == DataType.Type.IMAGE ) {
            // Only examples with both a CSS class and an image URL count; a later example with the
            // same class overwrites an earlier one.
            Map<String, String> classMap = Maps.newHashMap();
            for( Selection selection : field.getExamples() ) {
                if( selection.getImageUrl() != null && selection.getCssClass() != null ) {
                     classMap.put(selection.getCssClass(), selection.getImageUrl());
                }
            }
            // The map is left unset rather than empty when no example qualifies.
            if( classMap.size() > 0 ) {
                newField.setClassToImageUrl(classMap);
            }
        }
        
        
        newField.setDefaultValue(field.getDefaultValue());
        newField.setProperty(field.getProperty());
        newField.setFormat(KsonIo.nullIfBlank(field.getFormat()));
        newField.setRegexp(extraction.regExp != null ? extraction.regExp : format);
        newField.setRegexpReplacement(field.getRegexpReplacement() );

        newField.setXpath(field.getXpath() != null ? field.getXpath() : extraction.xPath);
        newField.setXpathType(field.getXpathType());
        newField.setRequired(field.isRequired());
        newField.setType(KsonIo.parseDataType(field.getType()));
        newField.setLazyImageXPath(extraction.lazyImageXPath);
        
        newField.setCustom(field.isCustom());
        
        // The checks run in order. A non-null resolved format gives TEXTSET, an HTML type gives
        // NODESET, and no field format with a regexp present gives NODESET. Anything else gives
        // TEXTSET. For example, an HTML field whose resolved format is null becomes NODESET.
        newField.setXpathType(
                format != null ? XPathType.TEXTSET
                : newField.getType() == DataType.Type.HTML ? XPathType.NODESET
                : (KsonIo.nullIfBlank(field.getFormat()) == null && newField.getRegexp() != null) ? XPathType.NODESET
                : XPathType.TEXTSET );

        return newField;
    }
}
