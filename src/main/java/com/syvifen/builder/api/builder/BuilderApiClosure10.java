package com.syvifen.builder.api.builder;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

final class BuilderApiClosure10 implements Callable {

  private BuilderApi api;

  private final String message;

  BuilderApiClosure10(BuilderApi api, String message) {
    this.api = api;
    this.message = message;
  }

  public Object call() {
    BuilderApiClosure10 self = this;
    MessageBox messageBox;
    (messageBox = new MessageBox( self.api.getBrowser().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO )).setMessage( self.message );
    messageBox.setText( "" );
    int result;
    if ( ( result = messageBox.open() ) == SWT.YES )
      return true;
    return false;
  }
}
