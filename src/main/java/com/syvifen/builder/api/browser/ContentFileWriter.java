/*
 * Forms the second stage of IOApi.write. It receives the path chosen in the save dialog and, on
 * the UI thread, evaluates script in the tab's browser. The script opens a safe output stream to
 * that file, converts the string held in a named window variable to UTF-8, and copies it
 * asynchronously. When the copy ends, it calls the window function named by the callback variable.
 */
package com.syvifen.builder.api.browser;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;

import app.ui.BrowserManager;

final class ContentFileWriter
  implements AsyncFunction<String, Boolean>
{
  private IOApi api;
  private final String contentVar;
  private final String callbackVar;
  
  ContentFileWriter(IOApi api, String contentVar, String callbackVar)
  {
    this.api = api;
    this.contentVar = contentVar;
    this.callbackVar = callbackVar;
  }
  
  private ListenableFuture<Boolean> writeFile(String path)
  {
    // no file chosen in the dialog
    if (path == null) {
      return null;
    }
    try
    {
      // The path and variable names pass through the JSON codec so that quotes or backslashes (for
      // example "C:\out.txt") become valid JavaScript string literals.
      final String script = "Components.utils.import('resource://gre/modules/NetUtil.jsm');Components.utils.import('resource://gre/modules/FileUtils.jsm');" + "var file = Components.classes['@mozilla.org/file/local;1'].createInstance(Components.interfaces.nsILocalFile);" + "file.initWithPath(" + IOApi.codec(this.api).toJson(path) + ");" + "var ostream = FileUtils.openSafeFileOutputStream(file);" + "var converter = Components.classes['@mozilla.org/intl/scriptableunicodeconverter'].createInstance(Components.interfaces.nsIScriptableUnicodeConverter);" + "converter.charset = 'UTF-8';" + "var istream = converter.convertToInputStream(window[" + IOApi.codec(this.api).toJson(this.contentVar) + "]);NetUtil.asyncCopy(istream, ostream, window[" + IOApi.codec(this.api).toJson(this.callbackVar) + "]);";
      return BrowserManager.runOnUiThread(new Callable<Boolean>()
      {
        @Override
        public final Boolean call()
        {
          ContentFileWriter.this.api.browserTab.getBrowser().evaluate(script, true);
          // true only means the script was handed to the browser; the outcome of the copy reaches
          // the JavaScript callback, not this future.
          return true;
        }
      });
    }
    catch (Exception exception)
    {
      // If the script cannot be built or scheduled, the error is logged and the method falls
      // through to return null.
      IOApi.logger.error("Error", exception);
    }
    return null;
  }
  
  @Override
  public final ListenableFuture<Boolean> apply(String path)
  {
    return writeFile(path);
  }
}
