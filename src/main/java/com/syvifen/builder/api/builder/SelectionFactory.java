/*
 * A JSON string is parsed into a map and the map converted to a Selection by the shared JSON
 * codec; a null string or map gives null. A result field with no guessed type gets one from
 * guessType.
 */
package com.syvifen.builder.api.builder;

import app.scraper.FormatResolver;
import app.ui.BrowserManager;

import com.syvifen.builder.api.builder.data.RawPage;
import com.syvifen.builder.data.Selection;
import com.syvifen.scraper.data.DataType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

// Turns a selection captured by the page script into a Selection, resolving its image against the captured page.
final class SelectionFactory {
    private final BuilderApi api;

    SelectionFactory(final BuilderApi api) {
        this.api = api;
    }

    Selection create(final String json, final boolean resultField) {
        if (json == null) {
            return null;
        }
        return create(BrowserManager.getJsonCodec().<Map<String, Object>>parse(json), resultField);
    }

    Selection create(final Map<String, Object> map, final boolean resultField) {
        if (map == null) {
            return null;
        }
        final Selection selection = BrowserManager.getJsonCodec().convert(map, Selection.class);
        final RawPage rawPage = api.getCapturingHelper().getRawPage();
        if (selection.getImageUrl() != null && rawPage != null) {
            try {
                selection.setImageUrl(new URL(new URL(rawPage.getUrl()), selection.getImageUrl()).toString());
            } catch (MalformedURLException e) {
                // keep the url as the page gave it
            }
        }
        if (resultField && selection.getGuessedType() == null) {
            selection.setGuessedType(guessType(selection));
        }
        return selection;
    }

    /**
     * Checked in order: any image URL means IMAGE, then trimmed selected HTML matching
     * FormatResolver's DOUBLE pattern, then an http or https address with no whitespace means URL,
     * and anything else, including no HTML, is STRING.
     */
    private static DataType.Type guessType(final Selection selection) {
        if (selection.getImageUrl() != null) {
            return DataType.Type.IMAGE;
        }
        final String text = selection.getSelectedHTML() == null ? "" : selection.getSelectedHTML().trim();
        if (text.matches(FormatResolver.patternFor(DataType.Type.DOUBLE))) {
            return DataType.Type.DOUBLE;
        }
        if (text.matches("(?i)https?://\\S+")) {
            return DataType.Type.URL;
        }
        return DataType.Type.STRING;
    }
}
