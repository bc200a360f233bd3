/*
 * Runs a script in the browser's chrome context that lists the entries of the bookmarks menu
 * folder and returns them as a Map with total and results, each result having href, title and
 * time. Every key of options is copied onto the query options before the query runs. time is
 * divided by 1000, turning Mozilla's microsecond times into milliseconds. If reading an entry
 * fails, the error is logged to the console and the results gathered so far are returned, with
 * total still the full child count.
 */
package com.syvifen.builder.api.browser;

import api.ScriptInjector;

import java.util.Map;
import java.util.concurrent.Callable;

final class BookmarksQuery
  implements Callable
{
  private IOApi api;
  private final Map options;
  
  BookmarksQuery(IOApi api, Map options)
  {
    this.api = api;
    this.options = options;
  }
  
  @Override
  public final Object call()
  {
    String json = (String)ScriptInjector.evaluateInChrome("var bmsvc = Components.classes['@mozilla.org/browser/nav-bookmarks-service;1']" + ".getService(Components.interfaces.nsINavBookmarksService);" + "var b=Components.classes['@mozilla.org/browser/nav-history-service;1']" + ".getService(Components.interfaces.nsIBrowserHistory),c=b.getNewQuery(),e=b.getNewQueryOptions();" + "var a=" + IOApi.codec(this.api).toJson(this.options) + ";for(var f in a)" + "e[f]=a[f];" + "c.setFolders([bmsvc.bookmarksMenuFolder],1);" + "a=b.executeQuery(c,e);" + "b=a.root;b.containerOpen=!0;" + "a={total:b.childCount,results:[]};" + "try{for(c=0;c<a.total;c++){var d=b.getChild(c);" + "a.results.push({href:d.uri," + "title:d.title,time:d.time/1E3})}}catch(g){" + "if(console)console.error(g)}b.containerOpen=!1;" + "return JSON.stringify(a);");
    return (Map)IOApi.codec(this.api).parse(json);
  }
}
