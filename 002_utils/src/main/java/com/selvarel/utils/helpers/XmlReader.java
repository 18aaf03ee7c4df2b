/*
 * Loads an XML file into a map keyed by element name. readXmlFile reads the whole file through
 * fileToByteArray and parses it with entity expansion and external DTD loading off. It then walks
 * the root's direct child elements, and each one other than Certificates maps its name to its text
 * content. A Certificates child instead adds one nested map per Certificate element, keyed by that
 * element's ID attribute, with each child element name mapped to its text.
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

    public static Map readXmlFile(String fName) throws ParserConfigurationException, SAXException, IOException {
        Map<String,Object> xmlElements = new HashMap<>();
        final ByteArrayInputStream f = new ByteArrayInputStream(fileToByteArray(fName));
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs are resolved while parsing
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        final DocumentBuilder dbl = dbf.newDocumentBuilder();
        final Document doc = dbl.parse(f);
        final Node rootTag = doc.getDocumentElement();
        final NodeList nl = rootTag.getChildNodes();

        for(int i=0; i<nl.getLength(); i++) {
            final Node e = nl.item(i);
            if(e instanceof Element) {
                // Repeated names overwrite earlier entries, so the last one wins. getTextContent
                // joins the text of all nested descendants.
                if(!"Certificates".equals(e.getNodeName())) {
                    xmlElements.put(e.getNodeName(),e.getTextContent());
                } else {
                    // This lookup spans the whole document, not only this Certificates element, so
                    // Certificate elements anywhere are collected.
                    final NodeList nl_cert = doc.getElementsByTagName("Certificate");
                    for(int j=0; j<nl_cert.getLength(); j++) {
                        final Node ec = nl_cert.item(j);
                        if(ec instanceof Element) {
                            final Map certificateElements = new HashMap<>();
                            final NodeList nl_cert_sub = ec.getChildNodes();
                            for(int k=0; k<nl_cert_sub.getLength(); k++) {
                                final Node ecs = nl_cert_sub.item(k);
                                if (ecs instanceof Element) {
                                    certificateElements.put(ecs.getNodeName(),ecs.getTextContent());
                                }
                            }
                            // Certificate maps share the top-level map, so an ID equal to a plain
                            // element name replaces that entry or is replaced by it.
                            xmlElements.put(((Element)ec).getAttribute("ID"),certificateElements);
                        }
                    }
                }
            }
        }
        return xmlElements;
    }

    public static byte[] fileToByteArray(String fName) throws FileNotFoundException, IOException {
        File f = new File(fName);
        FileInputStream fin = new FileInputStream(f);
        try {
            // The buffer is sized from the file length taken before reading, narrowed to int.
            byte[] b = new byte[(int)f.length()] ;
            fin.read(b);
            return b;
        } finally {
            // Closing in finally releases the file handle even when reading throws.
            fin.close();
        }
    }

}
