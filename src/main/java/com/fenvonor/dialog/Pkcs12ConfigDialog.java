/*
 * Builds and runs a modal dialog for PKCS#12 signing settings: a file path, a password with a
 * save-password checkbox, and a private-key alias read from the file. open creates the shell,
 * fills it in createContents, centres it over the parent and runs an event loop until the shell is
 * disposed. createContents reloads AppSettings and prefills the fields. When both file and
 * password are stored, it briefly loads Pkcs12KeyStore to list aliases. The listeners share these
 * widgets: Browse and leaving the password field refresh the aliases, SetupOkListener handles Save
 * and CloseListener handles Cancel.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs12KeyStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Pkcs12ConfigDialog extends Dialog {

    /**
     * Default constructor
     *
     * @param   parent parent shell
     */
    public Pkcs12ConfigDialog(Shell parent) {
        // Title-bar trim with application modality, so the parent window is blocked while the
        // dialog is open.
        this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    /**
     * Overloaded constructor
     * @param parent parent shell
     * @param style shell style
     */
    public Pkcs12ConfigDialog(Shell parent, int style) {
        super(parent, style);
        // Title set once here; open copies it onto each new shell.
        setText(AppSettings.getInstance().getProductName() + " - Certificate Configuration");
    }

    /**
     * Opens the dialog
     */
    public void open() {
        Shell shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        createContents(shell);
        shell.pack();
        Rectangle rect = getParent().getBounds();
        Rectangle shellBounds = shell.getBounds();
        // Centres vertically on the parent: a parent at y=50 and 600 high with a 400-high shell
        // gives 50 + (600-400)/2 = 150.
        int x = rect.x + (rect.width - shellBounds.width) / 2;
        int y = rect.y + (rect.height - shellBounds.height) / 2;
        shell.setLocation(new Point(x, y));
        shell.open();
        Display display = getParent().getDisplay();
        // open blocks in this loop until the shell is disposed by Save, Cancel or the close box.
        while (! shell.isDisposed()) {
            if (! display.readAndDispatch())
                display.sleep();
        }
    }

    /**
     * Loads contents into the shell
     * @param shell shell to load
     */
    private void createContents(Shell shell) {

        /*
         * Reload the stored settings.
         */
        AppSettings.getInstance().load();

        RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
        rowLayout.fill = true;
        shell.setLayout(rowLayout);

        /*
         * Group1 wraps file selection and password components.
         */
        Group grpFile = new Group(shell, SWT.NONE);
        grpFile.setText("PKCS12 File");
        GridLayout grpFileLayout = new GridLayout();
        // Four columns: the file row is label, a field spanning two cells, and Browse; the
        // password row is label, field, checkbox and an empty placeholder.
        grpFileLayout.numColumns = 4;
        grpFile.setLayout(grpFileLayout);

        Label label = new Label(grpFile, SWT.NONE);
        label.setText("File:");
        GridData gridData = new GridData();
        gridData.horizontalAlignment = SWT.END;
        label.setLayoutData(gridData);

        final Text txtFilePath = new Text(grpFile, SWT.SINGLE | SWT.BORDER);
        txtFilePath.setText(AppSettings.getInstance().getPkcs12File());
        GridData gdText = new GridData();
        // Spanning two cells lets the file field reach across the password and checkbox columns.
        gdText.horizontalSpan = 2;
        gdText.grabExcessHorizontalSpace = true;
        gdText.horizontalAlignment = GridData.FILL;
        txtFilePath.setLayoutData(gdText);

        Button btnBrowse = new Button(grpFile, SWT.PUSH);
        btnBrowse.setText("Browse...");

        // Button width is 12 average characters, e.g. 84 pixels at 7 each. The GC is disposed
        // right after measuring because it holds a native resource.
        GC gc = new GC(btnBrowse);
        int avgWidth = gc.getFontMetrics().getAverageCharWidth();
        int btnWidth = (avgWidth * 12);
        gc.dispose();

        GridData gridData2 = new GridData();
        gridData2.widthHint = btnWidth;
        btnBrowse.setLayoutData(gridData2);

        Label label2 = new Label(grpFile, SWT.NONE);
        label2.setText("Password:");
        GridData gridData3 = new GridData();
        gridData3.horizontalAlignment = SWT.END;
        label2.setLayoutData(gridData3);

        // SWT.PASSWORD masks the typed characters.
        final Text txtPassword = new Text(grpFile, SWT.BORDER | SWT.PASSWORD);
        GridData gridData4 = new GridData();
        gridData4.grabExcessHorizontalSpace = true;
        gridData4.horizontalAlignment = GridData.FILL;
        txtPassword.setLayoutData(gridData4);
        txtPassword.setText(AppSettings.getInstance().getPkcs12Password());

        final Button chkSavePassword = new Button(grpFile, SWT.CHECK);
        GridData chkData = new GridData();
        chkData.verticalAlignment = SWT.BOTTOM;
        chkSavePassword.setLayoutData(chkData);
        chkSavePassword.setToolTipText("Check to store password to the \nMyPDFSigner configuration file.\nThe password will be encrypted.");
        // The initial state mirrors the stored flag; the box is handed to SetupOkListener so its
        // state can be read on Save.
        chkSavePassword.setSelection(AppSettings.getInstance().isSavePassword());

        // Fills the fourth cell of the password row so the grid rows stay aligned.
        Label dummy = new Label(grpFile, SWT.NONE);
        dummy.setText("");

        /*
         * Group2 wraps key alias section.
         */
        Group grpAlias = new Group(shell, SWT.NONE);
        grpAlias.setText("Certificate");
        GridLayout grpAliasLayout = new GridLayout();
        grpAliasLayout.numColumns = 3;
        grpAlias.setLayout(grpAliasLayout);

        Label labelAlias = new Label(grpAlias, SWT.NONE);
        labelAlias.setText("Alias:");

        final Combo cmbAlias = new Combo(grpAlias, SWT.READ_ONLY | SWT.DROP_DOWN);
        GridData gridData5 = new GridData();
        gridData5.grabExcessHorizontalSpace = true;
        gridData5.horizontalAlignment = GridData.FILL;
        // Alias combo hint of 47 average characters, 329 pixels at 7 each.
        int width = 47 * avgWidth;
        gridData5.widthHint = width;
        cmbAlias.setLayoutData(gridData5);

        // Aliases are listed at startup only when both file and password are stored. Otherwise the
        // combo stays empty until Browse is used or the password field loses focus.
        if (!AppSettings.getInstance().getPkcs12File().isEmpty() &&
                !AppSettings.getInstance().getPkcs12Password().isEmpty()) {
            try {
                Pkcs12KeyStore.getInstance().load();
            }
            catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            }
            String[] aliases = Pkcs12KeyStore.getInstance().getPrivateKeyAliases();
            // Unloaded as soon as the aliases are read, so the keystore is not left loaded while
            // the dialog waits for input.
            Pkcs12KeyStore.getInstance().unload();
            cmbAlias.setItems(aliases);

            // Reselects the stored alias; an empty stored alias or no match leaves nothing
            // selected.
            for (int i = 0; i < aliases.length; ++i) {
                if (!AppSettings.getInstance().getAlias().isEmpty()) {
                    if (AppSettings.getInstance().getAlias().equals(aliases[i])) {
                        cmbAlias.select(i);
                        break;
                    }
                }
            }
        }

        Button btnDisplay = new Button(grpAlias, SWT.PUSH);
        btnDisplay.setText("Display");
        GridData gridData6 = new GridData();
        gridData6.widthHint = btnWidth;
        btnDisplay.setLayoutData(gridData6);

        // Attached to the password field rather than the file field. Leaving the password field
        // also picks up a typed file path, reloads the file and refreshes the aliases.
        txtPassword.addFocusListener(new Pkcs12FocusListener(this, txtPassword, txtFilePath, cmbAlias));

        btnBrowse.addSelectionListener(new Pkcs12BrowseListener(this, txtFilePath, txtPassword, cmbAlias));

        btnDisplay.addSelectionListener(new Pkcs12DisplayListener(this, shell, cmbAlias));

        /*
         * Composite wraps bottom row of buttons.
         */
        Composite bottomBar = new Composite(shell, SWT.NONE);
        GridLayout btnBarLayout = new GridLayout();
        btnBarLayout.numColumns = 2;
        btnBarLayout.makeColumnsEqualWidth = true;
        bottomBar.setLayout(btnBarLayout);

        Button okBtn = new Button(bottomBar, SWT.PUSH);
        okBtn.setText("Save");
        GridData okBtnData = new GridData();
        okBtnData.widthHint = btnWidth;
        okBtnData.grabExcessHorizontalSpace = true;
        okBtnData.horizontalAlignment = SWT.END;
        okBtn.setLayoutData(okBtnData);

        // SetupOkListener receives the password, file, checkbox, combo and shell, and reads them
        // when Save is pressed.
        okBtn.addSelectionListener(new SetupOkListener(this, txtPassword, txtFilePath, chkSavePassword, cmbAlias, shell));

        Button cancelBtn = new Button(bottomBar, SWT.PUSH);
        cancelBtn.setText("Cancel");
        GridData cancelBtnData = new GridData();
        cancelBtnData.widthHint = btnWidth;
        cancelBtn.setLayoutData(cancelBtnData);

        cancelBtn.addSelectionListener(new CloseListener(this, shell));

        // Enter in any field triggers Save.
        shell.setDefaultButton(okBtn);
    }
}
