/*
 * Singleton that opens the macOS keychain through the "KeychainStore" type of the "Apple" provider
 * and hands it to the shared logic in KeyStoreBase. load does nothing while isLoaded holds.
 * Otherwise the base first registers Bouncy Castle and reads the settings, then this class opens
 * the keychain and notifies the settings. Errors are logged and rethrown, and unload logs and
 * delegates to the base.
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
 * AppleKeychainKeyStore - loads Mac's keychain cert store 
 */
public class AppleKeyStore extends KeyStoreBase
{
    
    private static AppleKeyStore instance;
    
    private AppleKeyStore() {} // constructor
    
    public static AppleKeyStore getInstance()
    {
	if (instance == null) 
	{
	    instance = new AppleKeyStore();
	}
	return instance;
    } 
    
    public void load()
    throws IOException, KeyStoreException, NoSuchAlgorithmException, 
    NoSuchProviderException, CertificateException
    {
	if (isLoaded()) return;
		
	ErrorReporter.getInstance().log("AppleKeychainKeyStore.load()....");
	super.load();
	try {	    	    
	    keyStore = KeyStore.getInstance("KeychainStore","Apple");
	    // Both arguments are null because the keychain is read from the system, not from a stream,
	    // and no password is passed.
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
	ErrorReporter.getInstance().log("AppleKeychainKeyStore.unload()....");
	super.unload();
    } // unload


} // class AppleKeyStore
