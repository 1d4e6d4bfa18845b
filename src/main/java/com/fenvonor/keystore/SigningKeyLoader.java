/*
 * Base for classes that need the configured signing key. load gets the key store from the factory,
 * then reads the configured alias's certificate chain, the provider name and the private key into
 * protected fields. After a success it returns early unless the settings request a key reload. Any
 * failure, including a missing key, is rethrown as RuntimeException and leaves loaded unchanged.
 */
package com.fenvonor.keystore;

import com.fenvonor.app.AppSettings;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public abstract class SigningKeyLoader 
{
    
    protected Certificate[] certificateChain = null;
    protected PrivateKey    privateKey       = null;
    protected String        providerName     = null;
    
    private   boolean    loaded           = false;

    protected void load()
    {        
        if (loaded && !AppSettings.getInstance().isKeyReloadRequired()) return;
        
        try 
        {
            KeyStoreBase keyStore = KeyStoreFactory.createKeyStore();
            certificateChain = keyStore.getCertificateChain(AppSettings.getInstance().getAlias());
            providerName = keyStore.getKeyStore().getProvider().getName();
            privateKey = (PrivateKey)keyStore.getKeyStore().getKey(
                    AppSettings.getInstance().getAlias(),
                    AppSettings.getInstance().getPassword());
            if (privateKey == null) throw new Exception("The private key is null!");
            AppSettings.getInstance().onPrivateKeyLoaded();            
        } catch (Exception e) {
            throw new RuntimeException(e);
        } // try-catch
        
	loaded = true;
    }

} // class SigningKeyLoader
