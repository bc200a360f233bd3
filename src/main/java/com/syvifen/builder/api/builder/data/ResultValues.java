/*
 * Holds one result's values; setters for source, title, text and alt replace a null or
 * empty-string argument with a fallback, so value must be set before source, and source before
 * title, or the fallback copies null.
 */
package com.syvifen.builder.api.builder.data;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;

import lombok.Data;

@Data
public class ResultValues {
    private Object value;
    private Object title;
    private Object alt;
    private Object source;
    private Object text;
    private Object currency;

    public void setSource(Object source) {
        this.source = !(source == null || source.toString().equals("")) ? source : value;
    }

    public void setTitle(Object title) {
        this.title = !(title == null || title.toString().equals("")) ? title : source;
    }

    public void setText(Object text) {
        this.text = !(text == null || text.toString().equals("")) ? text : null;
        if (this.text == null) {
            // A collection value gets a list with one "[no text]" per element, so a three-item
            // value yields three placeholders.
            this.text = (value instanceof Collection) ? Lists.newArrayList(Collections2.transform((Collection) value, x -> "[no text]"))
                    : "[no text]";
        }
    }

    public void setAlt(Object alt) {
        this.alt = !(alt == null || alt.toString().equals("")) ? alt : value;
    }
}
