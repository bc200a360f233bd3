/*
 * Modal dialog asking for two values under a prompt, with the second typed into a masked password
 * field. Callers set prompt and call show, which blocks by running the event loop until the shell
 * is disposed. They then read firstValue and secondValue: OK stores both texts, and Cancel sets
 * both to null. Closing the window any other way leaves both fields as they were before show.
 */
package app.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class TwoFieldInputDialog extends Dialog {

  public String prompt;

  public String firstValue;

  public String secondValue;

  public TwoFieldInputDialog(Shell parent) {
    this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  }

  private TwoFieldInputDialog(Shell parent, int style) {
    super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  }

  public void show() {
    final Shell dialog = new Shell(getParent(), getStyle());
    dialog.setData("ALLOW_TRAVERSE", true);
    dialog.setText(getText());
    dialog.setLayout(new GridLayout(2, true));
    final Label promptLabel = new Label(dialog, SWT.NONE);
    // prompt must be set before show, because SWT rejects a null label text.
    promptLabel.setText(prompt);
    GridData promptLabelData = new GridData();
    promptLabelData.horizontalSpan = 2;
    promptLabel.setLayoutData(promptLabelData);
    final Text first = new Text(dialog, SWT.BORDER);
    GridData firstData = new GridData(GridData.FILL_HORIZONTAL);
    firstData.horizontalSpan = 2;
    first.setLayoutData(firstData);
    final Text second = new Text(dialog, SWT.BORDER | SWT.PASSWORD);
    second.setLayoutData(firstData);
    final Button okButton = new Button(dialog, SWT.PUSH);
    okButton.setText("OK");
    okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    okButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        firstValue = first.getText();
        secondValue = second.getText();
        dialog.close();
      }
    });
    final Button cancelButton = new Button(dialog, SWT.PUSH);
    cancelButton.setText("Cancel");
    cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    cancelButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        firstValue = null;
        secondValue = null;
        dialog.close();
      }
    });
    // Tab moves from the first field to the second, then OK, then Cancel; Enter triggers OK as the
    // default button.
    dialog.setTabList(new Control[] { first, second, okButton, cancelButton });
    dialog.setDefaultButton(okButton);
    dialog.pack();
    dialog.open();
    // The nested event loop keeps other UI events flowing, and show returns only after OK, Cancel
    // or closing the window disposes the shell.
    Display display = getParent().getDisplay();
    while (!dialog.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }
}
