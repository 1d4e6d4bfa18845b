/*
 * Picks the key store singleton that matches the store-type string in the settings, loads it and
 * returns it. The four names are compared exactly and case-sensitively, and any other value throws
 * RuntimeException before anything is loaded. Each type has a single instance, so repeated calls
 * return the same object, whose load returns early while it is still loaded.
 */
package com.fenvonor.keystore;

import com.fenvonor.app.AppSettings;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

public class KeyStoreFactory 
{
    public static KeyStoreBase createKeyStore() 
            throws IOException, KeyStoreException, 
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        
        KeyStoreBase result;
        if (AppSettings.getInstance().getStoreType().equals("WINDOWS CERTIFICATE STORE"))
        {
            result = WindowsKeyStore.getInstance();
        }
        else if (AppSettings.getInstance().getStoreType().equals("APPLE KEYCHAIN STORE"))
        {
            result = AppleKeyStore.getInstance();
        }
        else if (AppSettings.getInstance().getStoreType().equals("PKCS12 KEYSTORE FILE"))
        {
            result = Pkcs12KeyStore.getInstance();
        }
        else if (AppSettings.getInstance().getStoreType().equals("PKCS11 SECURITY DEVICE"))
        {
            result = Pkcs11KeyStore.getInstance();
        }
        else
        {
            throw new RuntimeException("Keystore type not known!");
        }
        result.load();
        return result;
    }
}
