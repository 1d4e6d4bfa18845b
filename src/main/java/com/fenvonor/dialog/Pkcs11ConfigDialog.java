/*
 * Builds and runs a modal dialog for PKCS#11 signing settings: a device name and module library, a
 * private-key alias read from the token, and an optional certificate store folder. open creates
 * the shell, fills it through createContents, centres it over the parent and pumps events until
 * the shell is disposed. createContents reloads AppSettings and prefills the fields from it. The
 * listener classes share these widgets and the singleton AppSettings and Pkcs11KeyStore: leaving
 * the module field, Browse and Save write settings, while Cancel only closes.
 */
package com.fenvonor.dialog;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.Pkcs11KeyStore;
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

/**
 * Uses SWT's Dialog only to hold the parent, style and title; a new shell is created on each open
 * call.
 */
public class Pkcs11ConfigDialog extends Dialog {

    /**
     * Default constructor
     * @param parent parent shell
     */
    public Pkcs11ConfigDialog(Shell parent) {
        // Title-bar trim with application modality, so the parent window takes no input while this
        // dialog is open.
        this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    /**
     * Overloaded constructor
     * @param parent parent shell
     * @param style shell style
     */
    public Pkcs11ConfigDialog(Shell parent, int style) {
        super(parent, style);
        // The title is fixed at construction; open copies it onto the shell.
        setText(AppSettings.getInstance().getProductName() + " - Certificate Configuration");
    }

    /**
     * Opens the dialog
     */
    public void open() {
        Shell shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        createContents(shell);
        // pack sizes the shell to its contents, and the centring below needs that final size.
        shell.pack();
        Rectangle rect = getParent().getBounds();
        Rectangle shellBounds = shell.getBounds();
        // Centres the shell on the parent. For example, a parent at x=100 and 800 wide with a
        // 300-wide shell gives 100 + (800-300)/2 = 350; a shell wider than its parent gets a
        // negative offset and extends past the parent's left edge.
        int x = rect.x + (rect.width - shellBounds.width) / 2;
        int y = rect.y + (rect.height - shellBounds.height) / 2;
        shell.setLocation(new Point(x, y));
        shell.open();
        Display display = getParent().getDisplay();
        // Local event loop: open does not return until the shell is disposed, whether by Save,
        // Cancel or the window's close box.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Loads contents into the shell
     * @param shell shell to load
     */
    private void createContents(Shell shell) {

        // Settings are reloaded before any widget below is filled from them.
        AppSettings.getInstance().load();

        // Vertical RowLayout with fill stacks the groups and stretches them to a common width.
        RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
        rowLayout.fill = true;
        shell.setLayout(rowLayout);

        /*
         * First group wraps the PKCS#11 configuration section of the window.
         */
        Group grpPkcs11 = new Group(shell, SWT.NONE);
        grpPkcs11.setText("PKCS11 Device");
        GridLayout grpPkcsLayout = new GridLayout();
        // Three columns per row: label, field, and a third cell for a button.
        grpPkcsLayout.numColumns = 3;
        grpPkcs11.setLayout(grpPkcsLayout);

        Label lblName = new Label(grpPkcs11, SWT.NONE);
        lblName.setText("Name:");
        GridData gdName = new GridData();
        gdName.horizontalAlignment = SWT.END;
        lblName.setLayoutData(gdName);

        final Text txtName = new Text(grpPkcs11, SWT.BORDER);
        GridData gdNameText = new GridData();
        gdNameText.horizontalAlignment = GridData.FILL;
        txtName.setLayoutData(gdNameText);
        txtName.setText(AppSettings.getInstance().getPkcs11Name());
        // Empty placeholder in the third cell of the name row, so that "Module:" starts the next
        // grid row instead of shifting one cell left.
        Label dummy = new Label(grpPkcs11, SWT.NONE);
        dummy.setText("");

        Label lblModule = new Label(grpPkcs11, SWT.NONE);
        lblModule.setText("Module:");

        GridData gdModule = new GridData();
        gdModule.horizontalAlignment = SWT.END;
        lblModule.setLayoutData(gdModule);

        final Text txtModule = new Text(grpPkcs11, SWT.SINGLE | SWT.BORDER);
        txtModule.setText(AppSettings.getInstance().getPkcs11Module());
        GridData gdModuleText = new GridData();
        gdModuleText.grabExcessHorizontalSpace = true;
        gdModuleText.horizontalAlignment = GridData.FILL;
        txtModule.setLayoutData(gdModuleText);

        Button btnModuleBrowse = new Button(grpPkcs11, SWT.PUSH);
        btnModuleBrowse.setText("Browse...");

        // Button widths derive from the font's average character width: at 7 pixels, 12 characters
        // give an 84-pixel button. The GC holds a native resource and is disposed at once.
        GC gc = new GC(btnModuleBrowse);
        int avgWidth = gc.getFontMetrics().getAverageCharWidth();
        int btnWidth = (12 * avgWidth);
        gc.dispose();

        GridData gdModuleBtn = new GridData();
        gdModuleBtn.widthHint = btnWidth;
        btnModuleBrowse.setLayoutData(gdModuleBtn);

        /*
         * Group2 wraps certificate selection component.
         */
        Group grpCertificate = new Group(shell, SWT.NONE);
        grpCertificate.setText("Certificate");
        GridLayout grpCertificateLayout = new GridLayout();
        grpCertificateLayout.numColumns = 3;
        grpCertificate.setLayout(grpCertificateLayout);

        Label lblSelectCert = new Label(grpCertificate, SWT.NONE);
        lblSelectCert.setText("Alias:");

        final Combo cmbAlias = new Combo(grpCertificate, SWT.READ_ONLY | SWT.DROP_DOWN);
        GridData gdAlias = new GridData();
        gdAlias.grabExcessHorizontalSpace = true;
        gdAlias.horizontalAlignment = GridData.FILL;
        // Alias combo hint of 45 average characters, e.g. 315 pixels at 7 each.
        int width = 45 * avgWidth;
        gdAlias.widthHint = width;
        cmbAlias.setLayoutData(gdAlias);

        // The token is queried at startup only when both name and module are stored. Otherwise the
        // combo starts empty until the module is browsed or the module field loses focus.
        if (!AppSettings.getInstance().getPkcs11Name().isEmpty() &&
                !AppSettings.getInstance().getPkcs11Module().isEmpty()) {
            try {
                Pkcs11KeyStore.getInstance().load();
                String[] aliases = Pkcs11KeyStore.getInstance().getPrivateKeyAliases();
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
            catch (Exception ex) {
                // A failed load or listing is reported, and the dialog still opens with whatever
                // the combo holds.
                ErrorReporter.getInstance().report(ex);
            }
        }

        Button btnDisplay = new Button(grpCertificate, SWT.PUSH);
        btnDisplay.setText("Display");
        GridData gdDisplay = new GridData();
        gdDisplay.widthHint = btnWidth;
        btnDisplay.setLayoutData(gdDisplay);

        // Leaving the module field saves the name and module and refreshes the alias list, so a
        // typed module path takes effect without browsing.
        txtModule.addFocusListener(new Pkcs11FocusListener(this, txtName, txtModule, cmbAlias));

        btnModuleBrowse.addSelectionListener(new Pkcs11BrowseListener(this, txtModule, txtName, cmbAlias));

        // Display reads the combo's selection index when clicked, so it sees any later refill of
        // the combo.
        btnDisplay.addSelectionListener(new Pkcs11DisplayListener(this, shell, cmbAlias));

        /*
         * Third group wraps certificate store options.
         */
        Group grpCertStore = new Group(shell, SWT.NONE);
        grpCertStore.setText("Certificates Store - Optional");
        GridLayout grpCertStoreLayout = new GridLayout();
        grpCertStoreLayout.numColumns = 3;
        grpCertStore.setLayout(grpCertStoreLayout);

        Label lblPath = new Label(grpCertStore, SWT.NONE);
        lblPath.setText("Path:");

        final Text txtPath = new Text(grpCertStore, SWT.BORDER);
        txtPath.setText(AppSettings.getInstance().getCertStorePath());
        GridData gdPathText = new GridData();
        // Path field hint of 50 average characters, 350 pixels at 7 each.
        int pathTextWidth = (50 * avgWidth);
        gdPathText.widthHint = pathTextWidth;
        gdPathText.horizontalAlignment = GridData.FILL;
        gdPathText.grabExcessHorizontalSpace = true;
        txtPath.setLayoutData(gdPathText);

        Button btnCertPath = new Button(grpCertStore, SWT.PUSH);
        btnCertPath.setText("Folder...");
        GridData gdCertPath = new GridData();
        gdCertPath.widthHint = btnWidth;
        btnCertPath.setLayoutData(gdCertPath);

        btnCertPath.addSelectionListener(new CertStoreBrowseListener(this, txtPath));

        /*
         * Composite wraps bottom row of buttons.
         */
        Composite bottomBar = new Composite(shell, SWT.NONE);
        GridLayout btnBarLayout = new GridLayout();
        btnBarLayout.numColumns = 2;
        // Equal-width columns with Save right-aligned in the left one place Save and Cancel side
        // by side near the middle of the bar.
        btnBarLayout.makeColumnsEqualWidth = true;
        bottomBar.setLayout(btnBarLayout);

        Button okBtn = new Button(bottomBar, SWT.PUSH);
        okBtn.setText("Save");
        GridData okBtnData = new GridData();
        okBtnData.widthHint = btnWidth;
        okBtnData.grabExcessHorizontalSpace = true;
        okBtnData.horizontalAlignment = SWT.END;
        okBtn.setLayoutData(okBtnData);

        // The Save listener keeps references to the widgets and reads their contents only at click
        // time.
        okBtn.addSelectionListener(new Pkcs11SaveListener(this, txtName, txtModule, cmbAlias, txtPath, shell));

        Button cancelBtn = new Button(bottomBar, SWT.PUSH);
        cancelBtn.setText("Cancel");
        GridData cancelBtnData = new GridData();
        cancelBtnData.widthHint = btnWidth;
        cancelBtn.setLayoutData(cancelBtnData);

        cancelBtn.addSelectionListener(new CancelListener(this, shell));

        // Enter in any field triggers Save.
        shell.setDefaultButton(okBtn);
    }
}
