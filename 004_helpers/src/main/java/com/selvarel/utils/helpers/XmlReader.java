/*
 * Loads simple XML files into a Map and reads whole files into byte arrays. readXmlFile parses the
 * file with external entities and DTD loading turned off. It copies each element directly under
 * the root as name to text. A Certificates element instead makes it collect every Certificate
 * element in the document into a nested name-to-text map keyed by that element's ID attribute.
 * fileToByteArray supplies the raw bytes both for this parser and for CerHelper.readCertFromFile.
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

        Map xmlElements = new HashMap();

        ByteArrayInputStream f = new ByteArrayInputStream(XmlReader.fileToByteArray(fName));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // запретить загрузку внешних сущностей и DTD
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder dbl = dbf.newDocumentBuilder();
        Document doc = dbl.parse(f);

        // Traversal starts at the root element, past any comment or doctype before it;
        // non-element children such as whitespace text are skipped below.
        Node rootTag = doc.getDocumentElement();
        NodeList nl = rootTag.getChildNodes();

        for (int i=0; i<nl.getLength(); i++) {
            Node e = nl.item(i);
            if (e instanceof Element) {
                //Скопировать теги в Мапу
                if(!"Certificates".equals(e.getNodeName())){
                    // Later elements with the same name overwrite earlier ones, and nested markup
                    // collapses into its concatenated text content.
                    xmlElements.put(e.getNodeName(), e.getTextContent());
                }else{
                    //если текущий елемент это тег Certificates значит пытаемся прочитать все теги Certificate
                    NodeList nl_cert = doc.getElementsByTagName("Certificate");
                    // The Certificate search covers the whole document, not just this Certificates
                    // element, so Certificate elements found elsewhere are collected too.
                    for (int j=0; j<nl_cert.getLength(); j++) {
                        Node ec = nl_cert.item(j);
                        if (ec instanceof Element) {
                            //скопировать теги Certificate и значения атрибута ID тега Certificate в мапу
                            Map certificateElements = new HashMap();
                            NodeList nl_cert_sub = ec.getChildNodes();
                            for(int k=0; k<nl_cert_sub.getLength(); k++){
                                Node ecs =  nl_cert_sub.item(k);
                                if(ecs instanceof Element){
                                    certificateElements.put(ecs.getNodeName(), ecs.getTextContent());
                                }
                            }
                            // Certificate maps share the top-level map with the plain tags, so an
                            // ID equal to a tag name replaces that entry.
                            xmlElements.put(((Element) ec).getAttribute("ID"), certificateElements);
                        }
                    }
                }

            }
        }
        return xmlElements;
    }


    /** Получить массив байт из файла
     * Получить массив байт из файла
     * @param fName имя файла
     * @return массив байт
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static byte[] fileToByteArray(String fName) throws FileNotFoundException, IOException{

        File f = new File(fName);
        FileInputStream fin = new FileInputStream(f);
        try {
            // The buffer is sized from File.length and filled by a single read call.
            byte[] b = new byte[(int) f.length()];
            fin.read(b);
            return b;
        } finally {
            fin.close();
        }

    }

}
