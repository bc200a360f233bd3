/*
 * Shows a modal warning box with only an OK button over the browser's shell, with an empty title.
 * It returns true only when the box is closed with OK, and false otherwise.
 */
package com.syvifen.builder.api.builder;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

final class AlertBox implements Callable {

  private BuilderApi api;

  private final String message;

  AlertBox(BuilderApi api, String message) {
    this.api = api;
    this.message = message;
  }

  public Object call() {
    MessageBox messageBox;
    (messageBox = new MessageBox( api.getBrowser().getShell(), SWT.ICON_WARNING | SWT.OK )).setMessage( message );
    messageBox.setText( "" );
    if ( messageBox.open() == SWT.OK )
      return true;
    return false;
  }
}
