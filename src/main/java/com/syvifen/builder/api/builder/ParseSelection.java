/*
 * Function adapter that casts its argument to a JSON string and builds a Selection from it with a
 * new SelectionFactory; a null argument gives null, and any other type throws ClassCastException.
 */
package com.syvifen.builder.api.builder;

import com.google.common.base.Function;
import com.syvifen.builder.data.Selection;

final class ParseSelection implements Function<Object, Selection> {

  private BuilderApi api;

  private final boolean resultField;

  ParseSelection(BuilderApi api, boolean resultField) {
    this.api = api;
    this.resultField = resultField;
  }

  public Selection apply(Object o) {
    return new SelectionFactory( api ).create((String) o, resultField);
  }
}
