/*
 * Adds default content-type entries for signature origin (psdsor), XML signature (psdsxs) and
 * certificate (cer) parts to the [Content_Types].xml of a package unpacked at the given directory.
 * The file is parsed with JAXB into the generated contenttypes classes and validated against the
 * schema on read and on write. It is then extended and written back over itself.
 */
package com.fenvonor.opc;

import com.fenvonor.opc.contenttypes.CTDefault;
import com.fenvonor.opc.contenttypes.CTTypes;
import com.fenvonor.opc.contenttypes.ObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

public class ContentTypesEditor {
	public static void addSignatureDefaults(String unzippedPackage) {
		if (!unzippedPackage.endsWith("/")) {
			// Normalizes the directory so the file name can be appended: "out/pkg" becomes
			// "out/pkg/".
			unzippedPackage = unzippedPackage + "/";
		}
		// Any failure is thrown on, so callers know when the defaults were not written.
		try {
			JAXBContext jc = JAXBContext.newInstance("com.fenvonor.opc.contenttypes");

			Unmarshaller u = jc.createUnmarshaller();
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// Resolved against the working directory; the same schema also checks the marshalled
			// output, so an invalid result fails with an exception.
			Schema schema = sf.newSchema(new File("schemas/opc-contentTypes.xsd"));

			u.setSchema(schema);
			// The document comes from outside, so DTDs and external entities are not resolved
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			JAXBElement<CTTypes> element;
			// The input stream closes before the output stream below opens and truncates the same
			// file.
			try (FileInputStream in = new FileInputStream(unzippedPackage + "[Content_Types].xml")) {
				XMLStreamReader reader = xif.createXMLStreamReader(in);
				element = (JAXBElement) u.unmarshal(reader);
			}

			ObjectFactory of = new ObjectFactory();
			CTDefault docProps = of.createCTDefault();
			docProps.setExtension("psdsor");
			docProps.setContentType("application/vnd.openxmlformats-package.digital-signature-origin");
			// Entries are appended after any existing ones in the Types element.
			element.getValue().getEntries().add(docProps);
			CTDefault xmlSigProps = of.createCTDefault();
			xmlSigProps.setExtension("psdsxs");
			xmlSigProps.setContentType("application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml");
			element.getValue().getEntries().add(xmlSigProps);
			CTDefault certProps = of.createCTDefault();
			certProps.setExtension("cer");
			certProps.setContentType("application/vnd.openxmlformats-package.digital-signature-certificate");
			element.getValue().getEntries().add(certProps);

			Marshaller m = jc.createMarshaller();
			m.setSchema(schema);
			try (FileOutputStream out = new FileOutputStream(unzippedPackage + "[Content_Types].xml")) {
				m.marshal(element, out);
			}
		} catch (Exception e) {
			// Wraps checked JAXB, schema and I/O exceptions so the method needs no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
