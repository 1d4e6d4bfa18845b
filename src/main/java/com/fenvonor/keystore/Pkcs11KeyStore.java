/*
 * Opens a PKCS#11 token through a SunPKCS11 provider configured from the settings, then lets
 * KeyStoreBase query it. load builds config text from the module library and, where needed, a slot
 * index. It replaces any provider registered earlier and opens the store either through a PIN
 * dialog callback or with a fixed PIN. loadCertificates adds certificates from a configured folder
 * to the subject cache. getPrivateKeyAliases switches slot indexes, unloading and reloading each
 * time, until a slot yields a private key or the retries run out. setShell supplies the parent
 * window that load passes to the PIN dialog.
 */
package com.fenvonor.keystore;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.dialog.PinCallbackHandler;

import java.io.File;
import java.io.FileInputStream;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.Subject;

import org.eclipse.swt.widgets.Shell;


/**
 * Singleton Class
 * 
 * PKCS11KeyStore - loads PKCS#11 keystore
 * (Smart cards, USB Tokens, etc.)
 */
public class Pkcs11KeyStore extends KeyStoreBase
{
    /**
     * Keeps the registered provider so that a reload or unload can remove it by name.
     */
    private AuthProvider provider = null;
    private PinCallbackHandler callbackHandler = null;
    private Shell shell = null;
    /**
     * Only ever incremented, so this instance switches slots at most maxRetries times in total.
     */
    private int retryCount = 0;
    private static int maxRetries = 5;
    
    private static Pkcs11KeyStore instance;
    
    private Pkcs11KeyStore() 
    {
        usePkcs11Engine = true;
    } 

    public static Pkcs11KeyStore getInstance()
    {
        if (instance == null) 
        {
            instance = new Pkcs11KeyStore();
        }
        return instance;
    }
    
    

    public void load()
    {
      try
      {
	// The whole body sits inside a Throwable catch, so checked exceptions from the provider escape
	// through rethrowUnchecked although load declares none.
	if (isLoaded()) return;
		
	ErrorReporter.getInstance().log("PKCS11KeyStore.load()....");
	super.load();
	// This literal PIN is used only on the path without a callback handler.
	char[] pin = new char[]{'0','0','0','0'};
	try
	{
	    String pkcsConfigAsString = "name = MyPDFSigner\nlibrary = " +
	            AppSettings.getInstance().getPkcs11Module();
	    // A slot index is added only for the PKCS11 store type, and only when the module path
	    // contains "opensc-pkcs11" or an index is already set. An opensc module with an empty
	    // index defaults to "1", which gives config lines name, library and slotListIndex=1.
	    if (AppSettings.getInstance().getStoreType()
		    .equals("PKCS11 SECURITY DEVICE")
		    && (AppSettings.getInstance().getPkcs11Module()
		            .contains("opensc-pkcs11")
		            || !AppSettings.getInstance().getSlotListIndex().isEmpty()))
	    {
	        if (AppSettings.getInstance().getSlotListIndex().isEmpty())
	        {
	            AppSettings.getInstance().setSlotListIndex("1");
	        }
		// add slotListIndex entry to the configuration
		pkcsConfigAsString = pkcsConfigAsString 
			+ "\nslotListIndex=" 
			+ AppSettings.getInstance().getSlotListIndex();
	    }
	    ErrorReporter.getInstance().log("PKCS#11 config:" 
	            + pkcsConfigAsString.replace('\n', ' '));
  
	    // A store reloaded for new settings replaces the provider registered before, which
	    // DigitalSigner would otherwise sign with.
	    if (provider != null) Security.removeProvider(provider.getName());
	    // SunPKCS11 configure reads its argument as inline config text when the argument starts
	    // with "--", rather than as a file name.
	    provider = (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + pkcsConfigAsString);
	    Security.addProvider(provider);

	    // With an opensc module or the engine setting, a KeyStore.Builder creates the store so
	    // that login prompts through PinCallbackHandler. Otherwise the store is loaded directly
	    // with the fixed PIN.
	    if (AppSettings.getInstance().getStoreType()
	            .equals("PKCS11 SECURITY DEVICE")
	        && (AppSettings.getInstance().getPkcs11Module().contains("opensc-pkcs11") 
	            || AppSettings.getInstance().isUsePkcs11Engine()))
	    {
	        // log in through a PIN dialog using a callback handler
                callbackHandler = new PinCallbackHandler();
                PinCallbackHandler.parentShell = shell;
		KeyStore.CallbackHandlerProtection env = 
		    new KeyStore.CallbackHandlerProtection(callbackHandler);
		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", 
		        provider, env);
		keyStore = builder.getKeyStore();
	    } else {
		keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin);
	    }
	    ErrorReporter.getInstance().log("provider: "
		    +keyStore.getProvider().getName());
            AppSettings.getInstance().onKeyStoreLoaded();
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	    throw e;
	} // try-catch
      } catch (Throwable t) {
          throw Pkcs11KeyStore.<RuntimeException>rethrowUnchecked(t);
      }
    } // load

    
    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original Throwable is thrown unchanged. The
        // RuntimeException return type is never produced; it only lets callers write throw.
        throw (T) thrown;
    }

    
    public void unload()
    {
	ErrorReporter.getInstance().log("PKCS11KeyStore.unload()....");
	// The provider is removed before the base cleanup so that the next load registers a fresh one.
	Security.removeProvider(provider.getName());
        super.unload(); 
    } // unload

    
    /**
     * Starts from the store's own certificates, then adds .der, .cer and .pem files from the
     * configured folder. A subject already present is never replaced, so store certificates win
     * over files. Subfolders are skipped. One unreadable file ends the scan through the outer
     * catch, and the entries added so far are kept.
     */
    public void loadCertificates()
    {
        if (certificatesBySubject.size() > 0) return;
	try {
	    // load keystore certificates
	    super.loadCertificates();

	    if (AppSettings.getInstance().getCertStorePath().isEmpty())
	    {
		return;
	    }
	    
	    String dirName = AppSettings.getInstance().getCertStorePath();
	    File dir = new File(dirName);
	    File[] files = dir.listFiles();
	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    for (int i = 0; i < files.length; i++)
	    {
		if (files[i].isFile())
		{ 
		    String fileName = files[i].getName();
		    if (fileName.endsWith(".der")
			 || fileName.endsWith(".cer")
			 || fileName.endsWith(".pem"))
		    {
			X509Certificate cert;
			try (FileInputStream in = new FileInputStream(dirName + "/" + fileName))
			{
			    cert = (X509Certificate) cf.generateCertificate(in);
			}
			String subject = cert.getSubjectDN().toString();
			if (!certificatesBySubject.containsKey(subject))
			{
			    certificatesBySubject.put(subject, cert);
			}
		    } // relevant file
		} // isFile
		else if (files[i].isDirectory())
		{
		    // directories are skipped
		} // isDirectory
	    } // for
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	} // try-catch
	ErrorReporter.getInstance().log("number of certificates: " +
	        certificatesBySubject.size());
    } // loadCertificates
    
    
    /**
     * When the current slot has no key, retryCount grows and the slot becomes (slot + retryCount)
     * % 5, followed by an unload, a load and a recursive call. Starting at slot 1, the slots tried
     * are 2, 4, 2, 1, 1, after which the exception below is thrown. A slot index that is not an
     * integer fails here.
     */
    public String[] getPrivateKeyAliases()
    {
        String[] result = super.getPrivateKeyAliases();
        if (result.length > 0)
        {
            return result;
        }
        try {
            ErrorReporter.getInstance().log("number of private keys for slot " + 
                    AppSettings.getInstance().getSlotListIndex() +
                    ": " + aliasesWithKey.size());
	    if (aliasesWithKey.size() == 0
		 && retryCount < maxRetries)
	    {
		// cant find private key, so switch slot and retry
		retryCount++;
		int next = 
		    ((Integer.valueOf(AppSettings.getInstance().getSlotListIndex()).intValue()
			  + retryCount) % maxRetries);
		AppSettings.getInstance().setSlotListIndex(String.valueOf(next));
		this.unload();
		this.load();
		return getPrivateKeyAliases();
	    }
	    if (aliasesWithKey.size() == 0) 
	    {
		throw new RuntimeException("Unable to find a private key to sign...");
	    } 
	    
	    return (String[]) aliasesWithKey
		   .toArray(new String[aliasesWithKey.size()]);
	    
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	    // The "Unable to find" exception above is caught here too and wrapped a second time.
	    throw new RuntimeException(e);
	} // try-catch	

    } // getPrivateKeyAliasses
    

    /**
     * Logs out and then logs in again with a new Subject and the stored callback handler, which
     * prompts for the PIN again. Failures are only logged.
     */
    public void resetLogin()
    {
	try {
	    ErrorReporter.getInstance().log("PKCS11KeyStore.resetLogin()");
	    this.provider.logout();
	    provider.login(new Subject(), callbackHandler);
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	}
    }
    

    public void setShell(Shell shell)
    {
        this.shell = shell;
    }
    
    

} // class Pkcs11KeyStore
