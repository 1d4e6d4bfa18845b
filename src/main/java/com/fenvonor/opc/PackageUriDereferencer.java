/*
 * Resolves signature reference URIs during signing. URIs carrying a ?ContentType= query are opened
 * as files under the context's base folder; any other URI goes to the default dereferencer of a
 * DOM XMLSignatureFactory built from the jsr105Provider property.
 */
package com.fenvonor.opc;

import java.io.FileInputStream;
import java.security.Provider;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class PackageUriDereferencer implements URIDereferencer {

	private XMLSignatureFactory fac = null;
	
	public PackageUriDereferencer() {
		super();
		String jsr105Provider = System.getProperty("jsr105Provider",
		                "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
		try {
			this.fac = XMLSignatureFactory.getInstance("DOM",
					(Provider) 
						Class.forName(jsr105Provider)
                                    .newInstance());
		} catch (Exception e) {
			// Any failure to load or instantiate the provider class becomes an
			// IllegalStateException, so the constructor throws no checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Data dereference(URIReference reference, XMLCryptoContext context)
			throws URIReferenceException {
		// intercept content-types
		String baseDirectory = context.getBaseURI().substring(8).replaceAll("%20"," ");
		String uriReference = reference.getURI();
		// An index above 0 means a path comes before the query. The leading slash and the query
		// are dropped, so /Documents/1.fdoc?ContentType=... reads Documents/1.fdoc under the base
		// folder.
		if (uriReference.indexOf("?ContentType=")>0) {
			String filePath = uriReference.substring(1, uriReference.indexOf("?ContentType="));
			try {
				return new OctetStreamData(new FileInputStream(baseDirectory+filePath), filePath, reference.getType());
			} catch (Exception e) {
				throw new URIReferenceException(e);
			}
		}
		return fac.getURIDereferencer().dereference(reference, context);
	}

}
