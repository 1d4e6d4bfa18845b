/*
 * Resolves every external entity to empty text, so parsing never loads DTDs or other referenced
 * files; the signer is only stored.
 */
package com.fenvonor.opc;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class EmptyEntityResolver implements EntityResolver {
	final DigitalSigner signer;

	EmptyEntityResolver(DigitalSigner signer) {
		this.signer = signer;
	}

	@Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
