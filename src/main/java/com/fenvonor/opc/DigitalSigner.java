/*
 * Signs an XPS or DWFx package by unpacking it into a temporary folder under the user's home,
 * adding the signature parts and zipping it again. sign hashes the input to name that folder, then
 * writes the certificate, the content-type defaults and the relationships. It builds an XML
 * signature whose SignedInfo covers one Object, and that Object holds a manifest of every part;
 * the XML signature API fills in the structure. It then canonicalizes that output, recomputes the
 * Object digest and the RSA signature value over the canonical text with the provider of the
 * configured key store, and patches both into the file before archiving.
 */
package com.fenvonor.opc;

import com.fenvonor.app.AppSettings;
import com.fenvonor.app.ErrorReporter;
import com.fenvonor.keystore.CryptoUtil;
import com.fenvonor.keystore.KeyStoreBase;
import com.fenvonor.keystore.KeyStoreFactory;
import com.fenvonor.keystore.Pkcs11KeyStore;
import com.fenvonor.keystore.SigningKeyLoader;
import com.sun.org.apache.xml.internal.security.Init;
import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Digitally signs an XPS document or DWFx document.
 * A .xps or .dwfx file is a kind of zip file, and digital
 * signatures for OPC (Open Packaging Conventions) documents
 * need to follow a specific format.
 */
public class DigitalSigner extends SigningKeyLoader {
	
	static {
		// Initializes the XML security library once, when the class loads; the Canonicalizer used
		// by writeCanonical cannot be obtained before this has run.
		Init.init();
	}
	
	/**
	 * Created lazily by getInstance; the constructor is private, so every caller shares this one
	 * object.
	 */
	private static DigitalSigner instance = null;
	private DigitalSigner() {
	}
	
	/**
	 * @return the instance of the singleton.
	 */
	public static DigitalSigner getInstance() {
		// Created on the first call; every later call returns the same object.
		if (instance == null) {
			instance = new DigitalSigner();
		}
		return instance;
	}
	
	/**
	 * Signs an xps or dwfx document
	 * 
	 * @param unsignedDocument the path of the unsigned document
	 * @param signedDocument the path of the signed document
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws SignatureException
	 * @throws CertificateException
	 * @throws MarshalException
	 * @throws XMLSignatureException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 * @throws SAXException
	 */
	public void sign(String unsignedDocument, String signedDocument) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException, MarshalException, XMLSignatureException, ParserConfigurationException, TransformerException, SAXException {
		    // Calls the inherited loader first; this.privateKey, used for the final RSA signature
		    // further down, is a field of that superclass.
		    this.load();
    	
    	// The MD5 of the whole input file serves only as an identifier: it names the temp folder
    	// and the signature part, and it seeds the origin relationship id.
    	MessageDigest md5 = MessageDigest.getInstance("MD5");
    	
        FileInputStream fis = new FileInputStream(unsignedDocument);
        byte[] dataBytes = new byte[1024];

        int nread = 0; 
        // Reads in 1 KB blocks and feeds only the nread bytes actually filled, so a short last
        // block adds no stale bytes to the digest.
        while ((nread = fis.read(dataBytes)) != -1) {
          md5.update(dataBytes, 0, nread);
        }
        fis.close();
        byte[] mdbytes = md5.digest();
 
        //convert the byte to hex format
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++) {
          // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair. Byte
          // 0x0a gives 266, then "10a", then "0a"; byte -1 masks to 255, giving "1ff", then "ff".
          // The 16 MD5 bytes give a 32-character id.
          sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        
        String fileId = sb.toString(); // file id is based on md5 of document
        
        // create temp folder based on file id
        String outputFolder = System.getProperty("user.home")+"/.mydwfsigner/"+fileId+"/";
        File folder = new File(outputFolder);
        // Clears any folder left over from the same input so extraction starts empty; the same
        // folder is deleted again after archiving.
        deleteRecursively(folder);
        
        // unpack document
        String[] parts = PackageArchiver.extract(unsignedDocument, outputFolder);

        // prepare folders for signature related parts
        File signatureservicesfolder = new File(outputFolder+"package/services/digital-signature");
        // Creates the digital-signature folder tree that later writes expect. mkdirs builds
        // missing parents, and each later mkdir needs the folder created just before it.
        signatureservicesfolder.mkdirs();
        File signatureservicesrelfolder = new File(outputFolder+"package/services/digital-signature/_rels");
        signatureservicesrelfolder.mkdir();
        File certificatefolder = new File(outputFolder+"package/services/digital-signature/certificate");
        certificatefolder.mkdir();
        File digitalsignaturexmlfolder = new File(outputFolder+"package/services/digital-signature/xml-signature");
        digitalsignaturexmlfolder.mkdir();
        File digitalsignaturexmlfolderrels = new File(outputFolder+"package/services/digital-signature/xml-signature/_rels");
        digitalsignaturexmlfolderrels.mkdir();

        // export X509 certificate to the filesystem
        KeyStoreBase keyStore = KeyStoreFactory.createKeyStore();
        // Exports the certificate of the configured alias into the certificate folder. Its serial
        // number is later used to name that file serial+".cer", both in the entry list and in the
        // certificate relationship target.
        keyStore.exportCertificate(AppSettings.getInstance().getAlias(), outputFolder+"package/services/digital-signature/certificate/");
        String serial = keyStore.getSerialNumber(AppSettings.getInstance().getAlias());
        
        // some additions to the [content-types].xml file
        ContentTypesEditor.addSignatureDefaults(outputFolder);

        // add the origin relationship to the _rels/.rels file
        String signOriginRelationshipType = "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin";
        String signOriginRelationshipTarget = "/package/services/digital-signature/origin.psdsor";
	    // The id is "R" plus the first 16 characters of CryptoUtil.md5Hex(fileId), so it is the
	    // same each time the same input is signed. appendRelationship reads the package's
	    // _rels/.rels, and if that file is missing it throws IllegalStateException.
	    String signOriginRelationshipId = "R"+CryptoUtil.md5Hex(fileId).substring(0,16);
        RelationshipWriter.appendRelationship(signOriginRelationshipType, signOriginRelationshipTarget, signOriginRelationshipId, outputFolder+"_rels/.rels");

        // create the structure for a OPC digital signature
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
                (Provider) 
                	Class.forName(System.getProperty("jsr105Provider",
                            "org.jcp.xml.dsig.internal.dom.XMLDSigRI"))
                                    .newInstance());
     
        // Collects one Reference per package part. These go into a Manifest inside the signed
        // Object, not directly into SignedInfo.
        List references = new ArrayList();
        
        for (int i=0; i<parts.length; i++) {
        	String part = parts[i];
        	
        	// fill with content type attribute
        	String contentType = "";
        	// A part whose name begins with "[" (the content-types file) gets no reference, but it
        	// is still archived later.
        	if (part.startsWith("[")) {
        		// ignore [Content_Types].xml
        	} else {
        		String name = part;
        		
        		// The suffix tests run in order, so CoreProperties.xml matches before the generic
        		// .xml branch; a part that matches no test gets text/xml.
        		if (name.endsWith("CoreProperties.xml")) {
        			contentType = "application/vnd.openxmlformats-package.core-properties+xml";
        		} else if (name.endsWith(".fdoc")) {
        			contentType = "application/vnd.ms-package.xps-fixeddocument+xml";
           		} else if (name.endsWith(".fpage")) {
           			contentType = "application/vnd.ms-package.xps-fixedpage+xml";
           		} else if (name.endsWith(".rels")) {
           			contentType = "application/vnd.openxmlformats-package.relationships+xml";
           		} else if (name.endsWith(".dwfseq")) {
           			contentType = "application/vnd.adsk-package.dwfx-dwfdocumentsequence+xml";
           		} else if (name.endsWith(".fdseq")) {
           			contentType = "application/vnd.ms-package.xps-fixeddocumentsequence+xml";
           		} else if (name.endsWith(".xml")) {
           			// Other .xml parts are read to choose between resource dictionary and plain
           			// XML. Each byte becomes one char; if reading fails, the error is reported,
           			// content stays empty and the part is typed text/xml.
           			File temp = new File(outputFolder+name);
            		// open input stream from file
                	FileInputStream input;
                	StringBuffer content = new StringBuffer("");
					try {
						input = new FileInputStream(temp);
	            		int inc;
	            		while ((inc=input.read()) != -1) {
	            			content.append((char) inc);
	            		}
	            		input.close();
					} catch (FileNotFoundException e) {
						ErrorReporter.getInstance().report("File "+temp.getAbsolutePath()+" could not be found on filesystem");
					} catch (IOException e) {
						ErrorReporter.getInstance().report("Exception while reading the file"+e);
					}
           			if (content.toString().startsWith("<ResourceDictionary")) {
               			contentType = "application/vnd.ms-package.xps-resourcedictionary+xml";
           			} else {
           				contentType = "text/xml";
           			}
           		} else if (name.endsWith(".png")) {
           			contentType = "image/png";
           		} else if (name.endsWith(".tiff") || name.endsWith(".tif")) {
           			contentType = "image/tiff";
           		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
           			contentType = "image/jpeg";
           		} else if (name.endsWith(".odttf")) {
           			contentType = "application/vnd.ms-package.obfuscated-opentype";
           		} else if (name.endsWith(".dsd")) {
           			contentType = "application/x-dsd";
           		} else if (name.endsWith(".w2d")) {
           			contentType = "application/x-w2d";
           		} else {
           			// default
           			contentType ="text/xml";
           		}
           		
        		// The content type travels inside the reference URI. For example, part
        		// Documents/1/Pages/1.fpage becomes
        		// /Documents/1/Pages/1.fpage?ContentType=application/vnd.ms-package.xps-fixedpage+xml,
        		// and PackageUriDereferencer strips the slash and the query to find the file.
        		String uri = "/"+name+"?ContentType="+contentType;
        		Reference ref = null;
        		
                // Relationship parts are canonicalized with inclusive C14N before hashing; all
                // other parts are hashed as raw bytes with SHA-256.
                if (name.endsWith(".rels")) {
                    Transform transform = fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);

                    ref = fac.newReference(uri, 
                    		fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256",null),Collections.singletonList(transform),null,null);
                } else {
                    ref = fac.newReference(uri, 
                    		fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256",null));
                }
        		
        		references.add(ref);
        	} // not [Content_Types].xml
        } // part for	

        // reference the package object
        Reference packageObjectReference = fac.newReference( "#idPackageObject", 
        		fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256",null), null, "http://www.w3.org/2000/09/xmldsig#Object", null);

        // The Manifest becomes the first content of the Object with id idPackageObject, which
        // packageObjectReference points at. SignedInfo therefore covers the parts only through the
        // Object's digest.
        Manifest manifest = fac.newManifest(references);

        ArrayList objects = new ArrayList();

        List<XMLStructure> values = new ArrayList<>();
        values.add(manifest);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();

	    // SignatureTime element in the OPC digital-signature namespace. It goes into a
	    // SignatureProperty whose target #SignatureIdValue matches the Id given to the
	    // XMLSignature below.
	    Element markerElem = doc.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "SignatureTime");
	    final DOMStructure timeStampDOM = new DOMStructure(markerElem);

	    Element formatElem = doc.createElement("Format");
	    formatElem.setTextContent("YYYY-MM-DDThh:mm:ss.sTZD");
	    markerElem.appendChild(formatElem);
	    
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss.0Z");
	    String formattedDate = format.format(new Date());
	    // SimpleDateFormat writes the zone without a colon, so the string is rebuilt from the
	    // first 10 characters (yyyy-MM-dd), "T", everything up to the last two characters, ":" and
	    // those two characters. With zone +0130, the tail HH:mm:ss.0+0130 becomes
	    // HH:mm:ss.0+01:30; the fraction is always the literal 0.
	    String date = formattedDate.substring(0,10)+"T"+formattedDate.substring(10, formattedDate.length()-2)+":"+formattedDate.substring(formattedDate.length() - 2);
	    
	    Element valueElem = doc.createElement("Value");
	    valueElem.setTextContent(date);
	    markerElem.appendChild(valueElem);

	    
        values.add(
        		fac.newSignatureProperties(
                Collections.singletonList
                (fac.newSignatureProperty
                		(Collections.singletonList(timeStampDOM), "#SignatureIdValue", "idSignatureTime")), null)
                );
      
        // Wraps the manifest and the signature properties in one XMLObject whose id matches the
        // "#idPackageObject" reference.
        objects.add(fac.newXMLObject(
        		values, "idPackageObject", null, null));
     
        // Create the XMLSignature (but don't sign it yet)
        XMLSignature signature = fac.newXMLSignature
           (
        		   fac.newSignedInfo(
        				   fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE
        						   , (C14NMethodParameterSpec) null), 
        						   fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",null), 
        						   Collections.singletonList(packageObjectReference)),
        						   null,
        						   objects, "SignatureIdValue", null);
        
        // marshal, generate and sign the signature
        DocumentBuilderFactory dbf2 = DocumentBuilderFactory.newInstance();
        dbf2.setNamespaceAware(true);
        Document doc2 = dbf2.newDocumentBuilder().newDocument();
        PrivateKey privateKey = CryptoUtil.loadEvaluationKey();
        // Signing with the key from CryptoUtil.loadEvaluationKey only fills in the structure. Its
        // DigestValue and SignatureValue are replaced further down by values computed from the
        // canonical text with this.privateKey.
        DOMSignContext dsc = new DOMSignContext(privateKey, doc2);
        dsc.setBaseURI("file:///"+outputFolder.replaceAll(" ", "%20").replaceAll("\\\\","/"));
        // Sends every reference through PackageUriDereferencer, so part URIs carrying a
        // ?ContentType= query resolve to files in the folder.
        dsc.setURIDereferencer(new PackageUriDereferencer());
    
        // sign marshals the Signature element into the empty doc2 and digests every part, so all
        // the part files must be in place by now.
        signature.sign(dsc);
        
        // output the resulting signature file to an XML file
        String signatureFilePath = outputFolder+"package/services/digital-signature/xml-signature/"+fileId+".psdsxs";
        OutputStream os = new FileOutputStream(signatureFilePath);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        // Serializes doc2 as it is. The text edits below search for unprefixed element names such
        // as <Object and <DigestValue>.
        trans.transform(new DOMSource(doc2), new StreamResult(os));
        os.close();
   

        ByteArrayOutputStream os2 = new ByteArrayOutputStream();
        // The written file is parsed again and canonicalized with inclusive C14N, without
        // comments, into os2. This gives the byte form on which the digest and the signature below
        // are computed.
        FileInputStream fis2 = new FileInputStream(signatureFilePath);

        // canonicalize the signature file
        this.canonicalizeStream(fis2, os2);
        fis2.close();
        
        StringBuffer fixedSignature = new StringBuffer(os2.toString());
        os2.close();
        
        // transfer SHA-256 digest
        int objectStart = fixedSignature.indexOf("<Object");
        // Inclusive C14N of a lone subtree puts the inherited default namespace on its apex
        // element. Inserting xmlns on <Object reproduces that form, so the hash matches an Object
        // canonicalized on its own.
        fixedSignature.insert(objectStart+"<Object".length()," xmlns=\"http://www.w3.org/2000/09/xmldsig#\"");
        int objectEnd = fixedSignature.indexOf("</Signature>");
        // The Object text is taken up to </Signature>, which relies on Object being the last child
        // of Signature.
        String objectPart = fixedSignature.substring(objectStart, objectEnd);
        String objectDigest = Base64Util.sha256Base64(objectPart);
        // The first DigestValue in the canonical text is the one in SignedInfo, because SignedInfo
        // comes before the Object whose manifest holds the part digests. Its content is replaced
        // by the new Object digest.
        int digestValueStart = fixedSignature.indexOf("<DigestValue>")+"<DigestValue>".length();
        int digestValueEnd = fixedSignature.indexOf("</DigestValue>");
        fixedSignature.delete(digestValueStart, digestValueEnd);
        fixedSignature.insert(digestValueStart, objectDigest);
        
        // get SignedInfo and sign it
        int signedInfoStart = fixedSignature.indexOf("<SignedInfo");
        // Same namespace insertion for SignedInfo. It runs after the digest swap, so the signed
        // text already contains the new DigestValue.
        fixedSignature.insert(signedInfoStart+"<SignedInfo".length()," xmlns=\"http://www.w3.org/2000/09/xmldsig#\"");
        int signedInfoEnd = fixedSignature.indexOf("<SignatureValue>");
        // SignedInfo runs up to <SignatureValue>, the element that follows it.
        String signedInfo = fixedSignature.substring(signedInfoStart, signedInfoEnd);
	
        // do the signature work using the PKCS11 wrapper or (when SmartCard is bound to Windows) Microsoft Windows cryptoapi
        String provider ="SunRsaSign";
        	
        // The provider follows the configured store type; any other store type keeps SunRsaSign.
        if (AppSettings.getInstance().getStoreType().equals("PKCS11 SECURITY DEVICE")) {
           provider = "SunPKCS11-MyPDFSigner";
        }
        if (AppSettings.getInstance().getStoreType().equals("WINDOWS CERTIFICATE STORE")) {
           provider = "SunMSCAPI";
        }
        Signature rsaSignature = Signature.getInstance("SHA256withRSA",provider);
        rsaSignature.initSign(this.privateKey);
        // Signs the bytes of the SignedInfo text, encoded with the platform default charset, using
        // SHA256withRSA.
        rsaSignature.update(signedInfo.getBytes());
        byte[] signatureBytes = rsaSignature.sign();
        // For a PKCS#11 device using an opensc module or the PKCS#11 engine setting, the login is
        // reset after each signature.
        if (
        		AppSettings.getInstance().getStoreType().equals("PKCS11 SECURITY DEVICE")
        		&& (AppSettings.getInstance().getPkcs11Module().contains("opensc-pkcs11") || AppSettings.getInstance().isUsePkcs11Engine())) {
            	// reset the PKCS11 login
            	Pkcs11KeyStore.getInstance().resetLogin();
        }
        String signatureValue = Base64Util.encodeBase64(signatureBytes);
       
        // open input stream from signature file
    	FileInputStream input;
    	// The uncanonicalized signature file is read back byte by byte as chars, and both new
    	// values are patched into it. On a read error the error is reported and content stays
    	// empty.
    	StringBuffer content = new StringBuffer("");
    	File signatureFile = new File(signatureFilePath);
		try {
			input = new FileInputStream(signatureFile);
    		int inc;
    		while ((inc=input.read()) != -1) {
    			content.append((char) inc);
    		}
    		input.close();
		} catch (FileNotFoundException e) {
			ErrorReporter.getInstance().report("File "+signatureFile.getAbsolutePath()+" could not be found on filesystem");
		} catch (IOException e) {
			ErrorReporter.getInstance().report("Exception while reading the file"+e);
		}

		// Again the first DigestValue, the one in SignedInfo, receives the Object digest.
		digestValueStart = content.indexOf("<DigestValue>")+"<DigestValue>".length();
        digestValueEnd = content.indexOf("</DigestValue>");
        content.delete(digestValueStart, digestValueEnd);
        content.insert(digestValueStart, objectDigest);
        
        // The SignatureValue content is replaced by the Base64 RSA signature.
        int sigValueStart = content.indexOf("<SignatureValue>")+"<SignatureValue>".length();
        int sigValueEnd = content.indexOf("</SignatureValue>");
        content.delete(sigValueStart, sigValueEnd);
        content.insert(sigValueStart, signatureValue);
        
     	// write signature to file         	
        FileOutputStream fos = new FileOutputStream(signatureFilePath);
        // Writes the chars back, encoded with the platform default charset, over the same file.
        fos.write(content.toString().getBytes());
        fos.close();

        // collect the entries of the signed package
        List efiles = new ArrayList();
        // The archive entry list starts with every extracted part, including [Content_Types].xml,
        // which had no reference.
        for (int i=0; i<parts.length; i++) {
        	String part = parts[i];
        	efiles.add(part);
        }
        
        // add the certificate
        efiles.add("package/services/digital-signature/certificate/"+serial+".cer");

        // add the signature file
        efiles.add("package/services/digital-signature/xml-signature/"+fileId+".psdsxs");
        
        // create an empty file
        File originFile = new File(outputFolder+"package/services/digital-signature/origin.psdsor");
        // origin.psdsor is an empty part; only relationships point at it.
        originFile.createNewFile();
        
        // add origin.psdsor file
        efiles.add("package/services/digital-signature/origin.psdsor");

        // create relationships to signature files and certificate files
        String signOriginSigRelationshipType = "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature";
        String signOriginSigRelationshipTarget = "/package/services/digital-signature/xml-signature/"+fileId+".psdsxs";
	    // The id is derived from the target path the same way as the origin id.
	    String signOriginSigRelationshipId = "R"+CryptoUtil.md5Hex(signOriginSigRelationshipTarget).substring(0,16);
        // createRelationships writes a new .rels file that holds only this link from the origin
        // part to the signature part.
        RelationshipWriter.createRelationships(signOriginSigRelationshipType, signOriginSigRelationshipTarget, signOriginSigRelationshipId, outputFolder+"package/services/digital-signature/_rels/origin.psdsor.rels");
        efiles.add("package/services/digital-signature/_rels/origin.psdsor.rels");
     
        // add certificates relation
        String signCertRelationshipType = "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate";
        String signCertRelationshipTarget = "/package/services/digital-signature/certificate/"+serial+".cer";
	    String signCertRelationshipId = "R"+CryptoUtil.md5Hex(signCertRelationshipTarget).substring(0,16);
	    // The signature part's own .rels file links it to the certificate part.
	    RelationshipWriter.createRelationships(signCertRelationshipType, signCertRelationshipTarget, signCertRelationshipId, outputFolder+"package/services/digital-signature/xml-signature/_rels/"+fileId+".psdsxs.rels");
        efiles.add("package/services/digital-signature/xml-signature/_rels/"+fileId+".psdsxs.rels");

        // archive the file
        PackageArchiver.archive(signedDocument, outputFolder, (String[]) efiles.toArray(new String[0]));

        // vanish the temp files
        deleteRecursively(folder);
       
    }
    
    /**
     * Deletes children depth first because File.delete fails on a non-empty directory. Returns the
     * result of deleting the folder itself, which is false when the folder did not exist; sign
     * ignores the result.
     */
    private boolean deleteRecursively(File folder) {
        if (folder.exists()) {
            File[] children = folder.listFiles();
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                	deleteRecursively(children[i]);
                } else {
                	children[i].delete();
                }
            }
        }
        return folder.delete();
    }
    
    /**
     * Namespace-aware parsing keeps the namespace declarations that C14N needs. The resolver
     * answers every external entity request with empty text, so nothing is fetched during parsing.
     */
    private org.w3c.dom.Document parseXml(InputStream input)
            throws IOException, ParserConfigurationException, SAXException {

        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);

        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setEntityResolver(new EmptyEntityResolver(this));

        return db.parse(input);
    }
    
	/**
	 * Parses the whole stream into a DOM, then writes its canonical form; the input stream stays
	 * open for the caller to close.
	 */
	private void canonicalizeStream(InputStream inputStream, OutputStream outputStream) throws IOException, ParserConfigurationException, SAXException {
        org.w3c.dom.Document document = this.parseXml(inputStream);
        this.writeCanonical(document, outputStream);
    }

    private void writeCanonical(org.w3c.dom.Document doc, OutputStream canonicalOut) {
    	try {
    	  // Inclusive C14N without comments, matching the CanonicalizationMethod declared in
    	  // SignedInfo.
    	  final Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
    	  BufferedOutputStream bos = new BufferedOutputStream(canonicalOut);
    	  c14n.canonicalizeSubtree(doc, bos);
    	  // Flushes the buffer into canonicalOut without closing it, so the caller's
    	  // ByteArrayOutputStream can still be read.
    	  bos.flush();
    	} catch (Throwable t) {
    	  // Any failure, checked or not, is rethrown unchanged through sneakyThrow.
    	  throw sneakyThrow(t);
    	}
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    	// T is inferred as RuntimeException at the call site, so the unchecked cast lets the
    	// original throwable pass as it is. The declared return type lets callers write throw
    	// sneakyThrow(t); the method never actually returns.
    	throw (T) thrown;
    }
}
