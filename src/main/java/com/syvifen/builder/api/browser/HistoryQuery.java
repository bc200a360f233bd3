/*
 * Runs a script in the browser's chrome context that queries the browsing history and returns it
 * as a Map with total and results, each result holding href, title and time in milliseconds (the
 * microsecond time divided by 1000). Each key of options is copied onto the query options, so
 * callers choose sorting, limits and the like. An error partway through is logged and leaves a
 * partial results list, while total stays the full count.
 */
package com.syvifen.builder.api.browser;

import api.ScriptInjector;

import java.util.Map;
import java.util.concurrent.Callable;

final class HistoryQuery
  implements Callable
{
  private IOApi api;
  private final Map options;
  
  HistoryQuery(IOApi api, Map options)
  {
    this.api = api;
    this.options = options;
  }
  
  @Override
  public final Object call()
  {
    String json = (String)ScriptInjector.evaluateInChrome("var b=Components.classes['@mozilla.org/browser/nav-history-service;1'].getService(Components.interfaces.nsIBrowserHistory),c=b.getNewQuery(),f=b.getNewQueryOptions(),d,a=" + IOApi.codec(this.api).toJson(this.options) + ";for(d in a)" + "f[d]=a[d];" + "a=b.executeQuery(c,f);" + "b=a.root;b.containerOpen=!0;" + "a={total:b.childCount,results:[]};" + "try{for(c=0;c<a.total;c++){var e=b.getChild(c);" + "a.results.push({href:e.uri,title:e.title," + "time:e.time/1E3})}}catch(g){if(console)console.error(g)}" + "b.containerOpen=!1;" + "return JSON.stringify(a);");
    return (Map)IOApi.codec(this.api).parse(json);
  }
}
