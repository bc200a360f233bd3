/*
 * Kinds of view; OwlBrowserView creates its injector as WIZARD.
 */
package app.ui;

public enum ViewType {

  CONTROL,

  STATUS,

  BROWSER,

  WIZARD,

  EXTRACTOR;
}
