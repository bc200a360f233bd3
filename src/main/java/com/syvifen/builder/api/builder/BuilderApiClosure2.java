package com.syvifen.builder.api.builder;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.syvifen.builder.data.Selection;

import app.ui.BrowserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BuilderApiClosure2 implements Function<Object, List<Selection>> {

  final BuilderApi builderApi;

  BuilderApiClosure2(BuilderApi api) {
    builderApi = api;
  }

  private List<Selection> loadSelections( Object selection )
  {
    List<Map<String, Object>> selectionMaps =
      (List) BrowserManager.getConfig().parse( ((String) selection) );
    if ( selectionMaps == null )
      return null;
    List selectionFactory = new ArrayList(
      Lists.transform( selectionMaps, new Function<Map<String, Object>, Selection>() {

        private BuilderApiClosure2 owner;

        {
          owner = BuilderApiClosure2.this;
        }

        public Selection apply(Map<String, Object> map) {
          BuilderApiClosure2 self;
          return new SelectionFactory( ( self = owner ).builderApi ).create( map, false );
        }
      }));
    return selectionFactory;
  }

  public List<Selection> apply( Object selection)
  {
    return loadSelections( selection );
  }
}
