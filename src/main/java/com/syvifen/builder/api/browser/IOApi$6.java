package com.syvifen.builder.api.browser;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.FileDialog;

final class IOApi$6
  implements Callable
{
  private IOApi api;
  private final String extension;
  
  IOApi$6(IOApi api, String extension)
  {
    this.api = api;
    this.extension = extension;
  }
  
  @Override
  public final Object call()
  {
    // 8192 is the save style of the dialog
    FileDialog dialog = new FileDialog(this.api.browserTab.getBrowser().getShell(), 8192);
    dialog.setOverwrite(true);
    dialog.setFilterExtensions(new String[] { this.extension });
    return dialog.open();
  }
}
