package com.syvifen.builder.api.builder;

import com.google.common.base.Function;
import com.syvifen.builder.data.Selection;

final class BuilderApiClosure implements Function<Object, Selection> {

  private BuilderApi api;

  private final boolean flag;

  BuilderApiClosure(BuilderApi api, boolean flag) {
    this.api = api;
    this.flag = flag;
  }

  public Selection apply(Object o) {
    Object value = o;
    BuilderApiClosure self = this;
    Selection selection;
    return selection = new SelectionFactory( self.api ).create((String) value, self.flag);
  }
}
