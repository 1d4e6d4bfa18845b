/*
 * Singleton that opens the PKCS#12 file named in the settings, using the PKCS#12 password from the
 * settings. load returns early while isLoaded holds. Otherwise it lets the base register Bouncy
 * Castle and read the general password, then overwrites password so that getPrivateKeyAliases
 * unlocks keys with the file password. Errors are logged and rethrown, and unload logs and clears
 * through the base.
 */
package com.fenvonor.keystore;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

/**
 * Singleton Class
 * 
 * PKCS12KeyStore - loads PKCS#12 keystore from file
 */
public class Pkcs12KeyStore extends KeyStoreBase 
{
    
    private static Pkcs12KeyStore instance;
    
    private Pkcs12KeyStore() {} // constructor
    
    public static Pkcs12KeyStore getInstance()
    {
        if (instance == null) 
        {
            instance = new Pkcs12KeyStore();
        }
        return instance;
    } 
    
    
    public void load() 
            throws IOException, KeyStoreException, 
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException
    {
        if (isLoaded()) return;
		
	ErrorReporter.getInstance().log("PKCS12KeyStore.load()....");
	super.load();
	try {    
            password = AppSettings.getInstance().getPkcs12Password()
                    .toCharArray();
	    keyStore = KeyStore.getInstance("PKCS12");
	    try (FileInputStream in = new FileInputStream(
                    AppSettings.getInstance().getPkcs12File()))
	    {
		// The file is closed by try-with-resources even when load throws, for example on a wrong
		// password.
		keyStore.load(in, password);
	    }
	    ErrorReporter.getInstance().log("provider: "
		    +keyStore.getProvider().getName());
	    AppSettings.getInstance().onKeyStoreLoaded();
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	    throw e;
	}
    } // load


    public void unload() 
    {
	ErrorReporter.getInstance().log("PKCS12KeyStore.unload()....");
	super.unload();
    } // unload

} // class Pkcs12KeyStore
