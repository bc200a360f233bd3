/*
 * Shows a modal question box with Yes and No buttons over the browser's shell, with an empty
 * title. It returns true only when the user picks Yes, and false for any other close.
 */
package com.syvifen.builder.api.builder;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

final class ConfirmBox implements Callable {

  private BuilderApi api;

  private final String message;

  ConfirmBox(BuilderApi api, String message) {
    this.api = api;
    this.message = message;
  }

  public Object call() {
    MessageBox messageBox;
    (messageBox = new MessageBox( api.getBrowser().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO )).setMessage( message );
    messageBox.setText( "" );
    if ( messageBox.open() == SWT.YES )
      return true;
    return false;
  }
}
