/*
 * Static helpers around the standard DOM API: create an empty Document, parse one from a file, and
 * write one to a file or a Writer. Each call builds a fresh factory and builder or transformer, so
 * calls share no state. Parser and transformer errors reach the caller as the declared checked
 * exceptions.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlOper {

	public static Document newDocument() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.newDocument();
	}

	public static Document getDocument(String fileName) throws SAXException,
			IOException, ParserConfigurationException {
		File file = new File(fileName);
		return getDocument(file);
	}

	/**
	 * Uses default factory settings, so the parser is not namespace-aware. A missing file raises
	 * IOException and malformed XML raises SAXException.
	 */
	public static Document getDocument(File file) throws SAXException,
			IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(file);
	}

	public static void saveDocument(Document document, String fileName)
			throws TransformerConfigurationException, TransformerException {
		File file = new File(fileName);
		saveDocument(document, file);
	}

	/**
	 * A Transformer built without a stylesheet copies the tree as it is, with default output
	 * properties, and creates or overwrites the target file.
	 */
	public static void saveDocument(Document document, File file)
			throws TransformerConfigurationException, TransformerException {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(file);
		transformer.transform(source, result);
	}

	public static void write(Document document, Writer writer)
			throws TransformerConfigurationException, TransformerException {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(writer);
		transformer.transform(source, result);
	}
}
