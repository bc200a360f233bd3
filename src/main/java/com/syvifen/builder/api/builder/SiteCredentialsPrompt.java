/*
 * Asks for a username and password for the domain of the first listed entry through a two-field
 * dialog over the browser's shell. It returns them as Credentials carrying that domain, or null
 * when the first field comes back null.
 */
package com.syvifen.builder.api.builder;

import com.syvifen.data.ConnectorVersion;
import com.syvifen.publish.utils.data.Credentials;

import java.util.List;
import java.util.concurrent.Callable;

import app.ui.TwoFieldInputDialog;

final class SiteCredentialsPrompt implements Callable {

  private BuilderApi api;

  private final List<ConnectorVersion.IO> list;

  SiteCredentialsPrompt(BuilderApi api, List<ConnectorVersion.IO> list) {
    this.api = api;
    this.list = list;
  }

  public Object call() {
    // Only the first entry's domain is used; an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    String host = list.get(0).getDomain();
    TwoFieldInputDialog dialog = new TwoFieldInputDialog( api.getBrowser().getShell() );
    String msg = "Please enter the username and password you used for " + host + " when last editing.";
    dialog.prompt = msg;
    dialog.show();
    // Only the first value is checked; a null second value still yields Credentials.
    if ( dialog.firstValue == null )
      return null;
    return new Credentials( dialog.firstValue, dialog.secondValue, host );
  }
}
