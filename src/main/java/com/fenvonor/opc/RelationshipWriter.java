/*
 * Writes OPC relationship files through the JAXB classes in com.fenvonor.opc.relationships,
 * validating against schemas/opc-relationships.xsd resolved from the working directory.
 * createRelationships builds a Relationships element with a single entry and overwrites the file
 * at path. appendRelationship reads the existing file, adds one entry and writes it back. Both
 * wrap any failure, including schema violations, in IllegalStateException.
 */
package com.fenvonor.opc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

public class RelationshipWriter {
	 public static void createRelationships(String type, String target, String id, String path) {
		try {
			 com.fenvonor.opc.relationships.ObjectFactory objectFactory = new com.fenvonor.opc.relationships.ObjectFactory();
		     com.fenvonor.opc.relationships.CTRelationships relationships = objectFactory.createCTRelationships();
		     com.fenvonor.opc.relationships.CTRelationship relationship = objectFactory.createCTRelationship();
		     relationship.setTarget(target);
		     relationship.setId(id);
		     relationship.setType(type);
		     relationships.getRelationship().add(relationship);
		     JAXBElement<com.fenvonor.opc.relationships.CTRelationships> rels = objectFactory.createRelationships(relationships);

		     String contextPath = "com.fenvonor.opc.relationships";
		     JAXBContext jc = JAXBContext.newInstance(contextPath);

		     SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		     Schema schema = sf.newSchema(new File("schemas/opc-relationships.xsd"));

		     Marshaller m = jc.createMarshaller();
		     // With a schema set, marshal fails on output the schema rejects, and that failure
		     // surfaces as IllegalStateException.
		     m.setSchema(schema);

		     // try-with-resources closes the stream even when marshal fails; an existing file at
		     // path is truncated as soon as it is opened.
		     try (FileOutputStream fos = new FileOutputStream(path)) {
		    	 m.marshal(rels, fos);
		     }
		 }    catch (Exception ex) {
			    throw new IllegalStateException(ex);
		 }
	 }
	 
	 static public void appendRelationship(String type, String target, String id, String path) {
	    	try {
			     String contextPath = "com.fenvonor.opc.relationships";
			     JAXBContext jc = JAXBContext.newInstance(contextPath);
			     Unmarshaller u = jc.createUnmarshaller();

			     SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			     Schema schema = sf.newSchema(new File("schemas/opc-relationships.xsd"));
			     // Validation also applies when reading, so an existing file that breaks the
			     // schema stops the append before anything is written.
			     u.setSchema(schema);

			     JAXBElement<com.fenvonor.opc.relationships.CTRelationships> rels;

			     try (FileInputStream fis = new FileInputStream(path)) {
				     @SuppressWarnings("unchecked")
				     JAXBElement<com.fenvonor.opc.relationships.CTRelationships> o = (JAXBElement<com.fenvonor.opc.relationships.CTRelationships>) u.unmarshal(fis);
				     rels = o;
			     }
			     
			     com.fenvonor.opc.relationships.ObjectFactory objectFactory = new com.fenvonor.opc.relationships.ObjectFactory();
			     com.fenvonor.opc.relationships.CTRelationship relationship = objectFactory.createCTRelationship();
			     relationship.setTarget(target);
			     relationship.setId(id);
			     relationship.setType(type);
			     // The entry is added without checking for an existing id or target, so repeating
			     // a call adds a duplicate relationship.
			     rels.getValue().getRelationship().add(relationship);
			     
			     Marshaller m = jc.createMarshaller();
			     m.setSchema(schema);

			     // The file is reopened for writing only after reading has finished and its stream
			     // is closed, because opening it for output truncates it.
			     try (FileOutputStream fos = new FileOutputStream(path)) {
				     m.marshal(rels, fos);
			     }
	    	} catch (Exception ex) {
	    		throw new IllegalStateException(ex);
	    	}
	}
}
