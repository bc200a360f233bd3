/*
 * Turns a JSON string into a list of Selection objects. The codec parses it into a list of maps,
 * and each map becomes a Selection through a new SelectionFactory called with false as its second
 * argument.
 */
package com.syvifen.builder.api.builder;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.syvifen.builder.data.Selection;

import app.ui.BrowserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ParseSelections implements Function<Object, List<Selection>> {

  final BuilderApi builderApi;

  ParseSelections(BuilderApi api) {
    builderApi = api;
  }

  private List<Selection> loadSelections( Object selection )
  {
    // A non-String argument fails here with a ClassCastException.
    List<Map<String, Object>> selectionMaps =
      BrowserManager.getJsonCodec().parse( (String) selection );
    // A null parse result is passed on as null, not as an empty list.
    if ( selectionMaps == null )
      return null;
    // Lists.transform is a lazy view that would build new Selections on every access; copying into
    // an ArrayList runs the factory once per map.
    List selections = new ArrayList(
      Lists.transform( selectionMaps, new Function<Map<String, Object>, Selection>() {

        public Selection apply(Map<String, Object> map) {
          return new SelectionFactory( builderApi ).create( map, false );
        }
      }));
    return selections;
  }

  public List<Selection> apply( Object selection)
  {
    return loadSelections( selection );
  }
}
