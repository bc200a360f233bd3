/*
 * Forms the first stage of IOApi.write. On the UI thread it shows a save dialog over the tab's
 * shell, filtered by the given extension pattern. It returns the chosen path, or null when the
 * user cancels.
 */
package com.syvifen.builder.api.browser;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

final class SaveFileChooser
  implements Callable
{
  private IOApi api;
  private final String extension;
  
  SaveFileChooser(IOApi api, String extension)
  {
    this.api = api;
    this.extension = extension;
  }
  
  @Override
  public final Object call()
  {
    FileDialog dialog = new FileDialog(this.api.browserTab.getBrowser().getShell(), SWT.SAVE);
    dialog.setOverwrite(true);
    dialog.setFilterExtensions(new String[] { this.extension });
    return dialog.open();
  }
}
