/*
 * Singleton that opens the current user's Windows certificate store through the "Windows-MY" key
 * store type and hands it to KeyStoreBase. load returns early while isLoaded holds. Otherwise it
 * lets the base register Bouncy Castle and read the settings, opens the store and notifies the
 * settings. Errors are logged and rethrown, and unload logs and delegates to the base.
 */
package com.fenvonor.keystore;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

/**
 * Singleton Class
 * 
 * WindowsKeyStore - loads Windows Certificate Store 
 */
public class WindowsKeyStore extends KeyStoreBase 
{
    private static WindowsKeyStore instance;
    
    private WindowsKeyStore() {} // constructor
    
    public static WindowsKeyStore getInstance()
    {
	if (instance == null) 
	{
	    instance = new WindowsKeyStore();
	}
	return instance;
    } 
    
    public void load() 
            throws IOException, KeyStoreException, 
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException
    {
	if (isLoaded()) return;
		
	ErrorReporter.getInstance().log("MSCAPIKeyStore.load()....");
	super.load();
	try {	    	    
	    keyStore = KeyStore.getInstance("Windows-MY");
	    // Windows-MY reads directly from the system store, so no stream or password is passed.
	    keyStore.load(null,null);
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
	ErrorReporter.getInstance().log("MSCAPIKeyStore.unload()....");
	super.unload();
    } // unload

} // class WindowsKeyStore
