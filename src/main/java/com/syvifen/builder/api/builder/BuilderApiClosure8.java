package com.syvifen.builder.api.builder;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

final class BuilderApiClosure8 implements Callable {

  private BuilderApi api;

  private final String message;

  BuilderApiClosure8(BuilderApi api, String message) {
    this.api = api;
    this.message = message;
  }

  public Object call() {
    BuilderApiClosure8 self = this;
    MessageBox messageBox;
    (messageBox = new MessageBox( self.api.getBrowser().getShell(), SWT.ICON_WARNING | SWT.OK )).setMessage( self.message );
    messageBox.setText( "" );
    int result;
    if ( ( result = messageBox.open() ) == SWT.OK )
      return true;
    return false;
  }
}
