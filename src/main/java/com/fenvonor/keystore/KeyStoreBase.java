/*
 * Holds shared state and queries for a loaded key store. A subclass opens a concrete
 * java.security.KeyStore into keyStore after calling load here, and the methods below read
 * certificates, private-key aliases and certificate chains from it. Two caches,
 * certificatesBySubject and aliasesWithKey, are filled lazily. They are emptied by unload, or by
 * isLoaded when the settings ask for a reset. getCertificateChain returns a stored chain that ends
 * in a self-signed certificate, and otherwise rebuilds the chain by following issuer names through
 * the subject cache. For a PKCS#11 engine on Linux it can also write PEM files and save their
 * paths in the settings. Errors are logged through ErrorReporter. getCertificateChain then
 * rethrows unchecked, and the other queries return false, null, partial data or whatever was
 * collected so far.
 */
package com.fenvonor.keystore;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.CertificateInfo;
import com.fenvonor.app.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * class KeyStoreBase
 * 
 * base class implementation to work with an underlying key store
 */
public abstract class KeyStoreBase 
{
    protected KeyStore       keyStore;
    /**
     * Maps a subject DN string to its certificate and serves as the issuer lookup when chains are
     * completed. Keys are unique, so a later alias with the same subject replaces the earlier one.
     */
    protected HashMap        certificatesBySubject = new HashMap();
    /**
     * Holds the aliases whose getKey returned a non-null private key, in enumeration order. An
     * empty list counts as not yet scanned, so a store with no keys is rescanned on every call.
     */
    protected ArrayList      aliasesWithKey = new ArrayList();
    /**
     * Read from the settings on every base load; Pkcs12KeyStore overwrites it afterwards.
     * getPrivateKeyAliases uses it as the key password.
     */
    protected char[]         password;
    /**
     * Set only by the Pkcs11KeyStore constructor. PEM files are written in getCertificateChain
     * only when this flag, the settings flag and a Linux OS all hold.
     */
    protected boolean        usePkcs11Engine = false;
    
    private boolean       loaded;

    public KeyStoreBase() 
    {
	loaded = false;
    } // constructor

    /**
     * Subclasses call this after their own isLoaded check and before opening the store. The
     * settings are prepared and the password re-read on every call. Bouncy Castle is added only on
     * the first load after construction or unload; Security.addProvider ignores a provider whose
     * name is already installed.
     */
    public void load() throws IOException, KeyStoreException, 
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException
    {
        AppSettings.getInstance().prepareLoad();
        password = AppSettings.getInstance().getPassword();
	if (!loaded)
	{
	    Security.addProvider(new BouncyCastleProvider());
	}
	loaded = true;
    } // load
    
    
    /**
     * Removes "BC" only when this instance counts as loaded, and always clears both caches so the
     * next queries rescan the store. The keyStore field keeps its old value.
     */
    public void unload()
    {
	if (loaded)
	{
	    // unload BC provider only if we added it.
	    Security.removeProvider("BC"); 
	}
	loaded = false;
	certificatesBySubject.clear();
	aliasesWithKey.clear();
    } // unload
    
    
    /**
     * This check has a side effect. When the settings report that a reset is required, it clears
     * the loaded flag and both caches, so the caller goes on to reopen the store. The BC provider
     * stays registered on this path, and the next base load adds it again without effect.
     */
    protected boolean isLoaded()
    {
        if (loaded && AppSettings.getInstance().isResetRequired())
        {
            loaded = false;
            certificatesBySubject.clear();
            aliasesWithKey.clear();
        }
	return loaded;
    }
    
    
    /**
     * Writes the DER encoding of the alias's certificate to path plus the upper-case hex serial
     * plus ".cer". For example, path "/tmp" and serial 4660 give "/tmp/1234.cer". An empty path
     * writes to the working directory. Any failure, including an alias with no certificate, is
     * logged and returns false.
     */
    public boolean exportCertificate(String alias, String path)
    {
	try {
	    X509Certificate cert = 
	        (X509Certificate) keyStore.getCertificate(alias);

	    String serial = cert.getSerialNumber().toString(16).toUpperCase();
	    if (!path.isEmpty() && !path.endsWith("/"))
	    {
		path = path.concat("/");
	    }
	    String fileName = path + serial + ".cer";
	    byte[] buf = cert.getEncoded();
	    try (FileOutputStream os = new FileOutputStream(fileName))
	    {
		os.write(buf);
	    }
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	    return false;
	} // try-catch
	
	return true;
    } // exportCertificate

    
    /**
     * Uses the same hex form as the exported file names, so serial 255 gives "FF". Any failure is
     * logged and returns null.
     */
    public String getSerialNumber(String alias)
    {
	try {
	    X509Certificate cert = 
	        (X509Certificate) keyStore.getCertificate(alias);
	    
	return cert.getSerialNumber().toString(16).toUpperCase();
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	} // trye-catch
	
	return null;
    } // getSerialNumber
    
    
    /**
     * Always returns an object. On failure, fields set before the exception keep their values and
     * the rest keep their defaults; an alias with no certificate, for example, fills only the
     * alias.
     */
    public CertificateInfo getCertificateInfo(String alias)
    {
	CertificateInfo info = new CertificateInfo();
	try {
	    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
	    
	    info.setAlias(alias);
	    info.setIssuer(cert.getIssuerX500Principal().toString());
	    info.setSubject(cert.getSubjectX500Principal().toString());
	    info.setValidSince(cert.getNotBefore().toString());
	    info.setValidUntil(cert.getNotAfter().toString());
	    info.setSerialNumber(cert.getSerialNumber().toString(16).toUpperCase());
	    
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	} // try-catch
	return info;
    } // getCertificateInfo
    
    
    /**
     * Fills the subject cache once from every alias in the store, and a non-empty cache returns at
     * once. An exception stops the scan but keeps the entries added so far, and that partial cache
     * then counts as filled.
     */
    public void loadCertificates()
    {
        if (certificatesBySubject.size() > 0) return;
	try {
	    String alias = "";
	    X509Certificate  cert = null;
	    for(Enumeration aliasEnum  = keyStore.aliases(); aliasEnum.hasMoreElements(); ) 
	    {
		alias = (String) aliasEnum.nextElement();
		ErrorReporter.getInstance().log("alias: " + alias);
		cert = (X509Certificate) keyStore.getCertificate(alias);
		String subject = cert.getSubjectDN().toString();
		certificatesBySubject.put(subject, cert);
	    } // for
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	} // try-catch
	ErrorReporter.getInstance().log("number of certificates: " +
	        certificatesBySubject.size());
    } // loadCertificates

    
    public Certificate[] getCertificateChain(String alias)
    {
	try {
	    Certificate[] fullChain = keyStore.getCertificateChain(alias);
	    // A stored chain is returned unchanged only when its last certificate has an issuer DN
	    // equal to its subject DN, which means it already ends in a self-signed root.
	    if (fullChain != null && fullChain.length > 0)
	    {
		X509Certificate root = (X509Certificate)fullChain[fullChain.length - 1];
		if (root.getIssuerDN().toString().equals(root.getSubjectDN().toString()))
		{
		    // have a valid chain
		    return fullChain;
		}
	    }
	    
	    // if we have come this far the fullChain (crt array) is either null, 
	    // empty or invalid. we build fullChain ad-hoc.
	    
	    if (fullChain == null || fullChain.length == 0)
	    {
		// With no stored chain, a one-element chain is built from the alias's own certificate. It
		// is returned directly if that certificate is self-signed.
		X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias); 
		fullChain = new Certificate[] { cert };
		if (cert.getIssuerDN().toString().equals(cert.getSubjectDN().toString()))
		{
		    // certificate is self signed
		    return fullChain;
		}
	    }
	    
	    // the chain is incomplete; walk it and collect its certificates
	    X509Certificate cert;
	    String issuer = null;
	    String subject = null;	    
	    String osName = System.getProperty("os.name");
            boolean isLinux = osName.startsWith("Linux");
            String signerPemPath = null;
            String caPemPath = null;
            boolean writePemFile = false;
            // PEM output needs three things: a Linux OS name, the engine setting, and a store
            // whose usePkcs11Engine is set, such as Pkcs11KeyStore.
            boolean engineEnabled = isLinux 
                    && AppSettings.getInstance().isUsePkcs11Engine()
                    && usePkcs11Engine;
            
            // reload ordered certificate array
            ArrayList newChain = new ArrayList();

	    // Copies the chain in its order. The loop leaves issuer and subject holding the last
	    // certificate's names, which is where the completion loop below starts.
	    for (int i = 0; i < fullChain.length; i++)
	    {
		cert = (X509Certificate)fullChain[i];
                
                if (engineEnabled)
                {
                    // The first certificate is the signer, and its serial names both files: serial
                    // 4660 gives ~/.signer-1234.pem and ~/.ca-1234.pem. Files are written only
                    // when the signer file does not exist yet. The CA file is then deleted so that
                    // the appends below start it fresh.
                    if (i == 0) 
                    {
                        String serial = cert.getSerialNumber().toString(16).toUpperCase();
                        signerPemPath = System.getProperty("user.home") 
                                + "/.signer-" + serial + ".pem";
                        caPemPath = System.getProperty("user.home") 
                                + "/.ca-" + serial + ".pem";
                        if (!(new File(signerPemPath)).exists())
                        {
                            writePemFile = true;
                        }
                        if (writePemFile)
                        {
                            //write signer cert into pem file, and start the ca pem file anew
                            try (JcaPEMWriter pw = new JcaPEMWriter(new FileWriter(signerPemPath)))
                            {
                                pw.writeObject(cert);
                            }
                            new File(caPemPath).delete();
                        }
                    }
                    else 
                    {
                        // Later certificates of the stored chain are appended to the CA file,
                        // because the FileWriter is opened in append mode.
                        if (writePemFile)
                        {
                            // write ca cert into ca pem file
                            try (JcaPEMWriter pw = new JcaPEMWriter(new FileWriter(caPemPath, true)))
                            {
                                pw.writeObject(cert);
                            }
                        }
                    }
                }
		issuer = cert.getIssuerDN().toString();
		subject = cert.getSubjectDN().toString();
		newChain.add(fullChain[i]);
	    } // for
	    
	    // complete the chain from the known certificates
	    this.loadCertificates();
	    // Walks up the issuers. Each step looks up the current issuer DN among the known subjects,
	    // appends that certificate, and stops at a self-signed one or at an unknown issuer. For
	    // example, [leaf] issued by "CN=Inter", with Inter issued by "CN=Root" in the cache, gives
	    // [leaf, Inter, Root].
	    while (!issuer.equals(subject))
	    {
		if (certificatesBySubject.containsKey(issuer))
		{
		    // found ca in keystore, add it to new chain
		    cert = (X509Certificate) certificatesBySubject.get(issuer);
                    if (engineEnabled && writePemFile)
                    {
                        // write ca cert into ca pem file
                        try (JcaPEMWriter pw = new JcaPEMWriter(new FileWriter(caPemPath, true)))
                        {
                            pw.writeObject(cert);
                        }
                    }
		    issuer = cert.getIssuerDN().toString();
		    subject = cert.getSubjectDN().toString();
		    newChain.add(cert);
		} // if
		else 
		{
		    // cant find match, stop processing
		    break;
		}
	    } // while
            
            // save the PEM paths and engine settings into the configuration
            if (engineEnabled && !writePemFile &&
                    !AppSettings.getInstance().getSignerPemPath().equals(signerPemPath))
            {
                // The signer file already exists but the settings hold a different path. The files
                // are not rewritten, but the settings below are still updated.
                writePemFile = true;
            }
            // Stores both PEM paths and takes the first engine library path that exists, or a
            // placeholder if neither does. It also sets a placeholder key id, then persists the
            // settings.
            if (engineEnabled && writePemFile) 
            {
                AppSettings.getInstance().setSignerPemPath(signerPemPath);
                AppSettings.getInstance().setCaPemPath(caPemPath);
                String path = "/usr/lib/engines/engine_pkcs11.so";
                File f = new File(path);
                if (!f.exists()) {
                    path = "/usr/lib64/openssl/engines/pkcs11.so";
                    f = new File(path);
                }                
                AppSettings.getInstance().setEnginePath(
                        f.exists() ? path : "[needs to be set]");
                AppSettings.getInstance().setEngineKeyId("[needs to be set]");
                AppSettings.getInstance().save();
            }            
	    
	    return (Certificate[]) newChain.toArray(new Certificate[newChain.size()]);
	    
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	    // Any failure, including a PEM write error, reaches callers as an unchecked exception.
	    throw new RuntimeException(e);
	} // try-catch
	
    } // getCertificateChain

    
    /**
     * Returns the cache once a scan has found a key. Each alias is tested with getKey and the
     * store password. An exception from getKey ends the scan, and the aliases found before it are
     * returned.
     */
    public String[] getPrivateKeyAliases()
    {
        if (aliasesWithKey.size() != 0)
        {
            return (String[]) aliasesWithKey.toArray(new String[aliasesWithKey.size()]);
        }
        try {
	    String alias = "";
	    PrivateKey privateKey = null;
	    for(Enumeration aliasEnum  = keyStore.aliases(); aliasEnum.hasMoreElements(); ) 
	    {
		alias = (String) aliasEnum.nextElement();
		privateKey = (PrivateKey) keyStore.getKey(alias, password);
		if (privateKey != null)
		{
		    aliasesWithKey.add(alias);
		    ErrorReporter.getInstance().log("alias: [" + alias
		            + "] has private key.");
		}
		else 
		{
		    ErrorReporter.getInstance().log("alias: [" + alias
		            + "] has NO private key.");
		}
	    } 
	} catch (Exception e) {
	    ErrorReporter.getInstance().log(e);
	} // try-catch	
	
        return (String[]) aliasesWithKey.toArray(new String[aliasesWithKey.size()]);
    } // getPrivateKeyAliases
    
    
    /**
     * Returns null until a subclass load has assigned the store.
     */
    public KeyStore getKeyStore()
    {
	return keyStore;
    } // getKeyStore
    
    
} // class KeyStoreBase
