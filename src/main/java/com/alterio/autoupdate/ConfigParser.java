/*
 * A SAX handler that turns element text into Properties keyed by element name; getProps returns
 * them after parsing. When a name repeats, its last value is kept.
 */
package com.alterio.autoupdate;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigParser extends DefaultHandler {

	private StringBuffer currentValue = new StringBuffer();
	private String currentName;
	private String currentSet;
	private Properties props = new Properties();

	public ConfigParser() {
		super();
	}

	public Properties getProps() {
		return props;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clearing at each start tag keeps only the text after the latest opening tag, so
		// <a><b>x</b></a> stores both b=x and a=x.
		currentValue.delete(0, currentValue.length());

		setCurrentName(qName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		currentValue.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {


		// The text is trimmed, so an empty element stores "".
		props.put(qName, currentValue.toString().trim());
	}

	public String getCurrentSet() {
		return currentSet;
	}

	public void setCurrentSet(String currentSet) {
		this.currentSet = currentSet;
	}

	public String getCurrentName() {
		return currentName;
	}

	public void setCurrentName(String currentName) {
		this.currentName = currentName;
	}
}
