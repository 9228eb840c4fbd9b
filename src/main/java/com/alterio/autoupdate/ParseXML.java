package com.alterio.autoupdate;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fetches the version XML and flattens it with ConfigParser (element name to trimmed text).
 */
public class ParseXML {

	private ConfigParser handler = new ConfigParser();

	public ParseXML() {
	}

	public void parse(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		} finally {
			in.close();
		}
	}

	public Properties getProps() {
		return handler.getProps();
	}
}
