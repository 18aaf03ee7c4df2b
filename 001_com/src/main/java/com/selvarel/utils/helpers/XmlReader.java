/*
 * Parses an XML file into a flat map keyed by the names of the root's child elements, with their
 * text content as values. A Certificates child is handled differently: each Certificate element
 * becomes an entry keyed by its ID attribute. That entry's value is a nested map from child
 * element names to their text, so map values are either strings or maps. fileToByteArray supplies
 * the raw bytes and is also used by CerHelper.
 */
package com.selvarel.utils.helpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlReader {
	public static Map readXmlFile(String fName) throws ParserConfigurationException,
			SAXException, IOException  { 
		Map xmlElements = new HashMap();
		
		ByteArrayInputStream f = new ByteArrayInputStream(fileToByteArray(fName));		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		DocumentBuilder dbl = dbf.newDocumentBuilder();
		Document doc = dbl.parse(f);
		
		// The root element's direct children are scanned; comments or a doctype before it are skipped.
		Node rootTag = doc.getDocumentElement();		
		NodeList nl = rootTag.getChildNodes();
				
		for (int i = 0; i < nl.getLength(); i++) {
			Node e = nl.item(i);
			if (e instanceof Element) {
				
				if("Certificates".equals(e.getNodeName())) {
					// Certificate elements are searched across the whole document, not only
					// beneath Certificates.
					NodeList nl_cert =doc.getElementsByTagName("Certificate");
					
				    for (int j = 0; j < nl_cert.getLength(); j++) {					    	
						Node ec = nl_cert.item(j);
						if (ec instanceof Element) {
							Map certificateElements = new HashMap();
							
							NodeList nl_cert_sub = ec.getChildNodes();						
							for (int k = 0; k < nl_cert_sub.getLength(); k++) {
								Node ecs = nl_cert_sub.item(k);
								if(ecs instanceof Element) {
									// Repeated names or IDs overwrite earlier entries, so only the
									// last one of each survives.
									certificateElements.put(ecs.getNodeName(), ecs.getTextContent());
								}
							}
							xmlElements.put(((Element)ec).getAttribute("ID"), certificateElements);
						}						
					}					
				}
				else {				
				// getTextContent concatenates all descendant text, so a nested element yields its
				// inner text run together.
				xmlElements.put(e.getNodeName(), e.getTextContent());
				}
			}			
		}
		return xmlElements;		
	}
	
	public static byte[] fileToByteArray(String fName) 
			  throws FileNotFoundException, IOException {
			    File f = new File(fName);
			    FileInputStream fin = new FileInputStream(f);
			    try {
			    // The buffer is sized from the file length at call time and filled by a single
			    // read call.
			    byte [] b= new byte[(int) f.length()];
			    fin.read(b);
			    return b;
			    } finally {
			    	fin.close();
			    }
	}
}
