/*
 * Serves a fixed config document from a local JDK HttpServer on a free port and checks what
 * ParseXML.parse puts into its Properties.
 */
package com.alterio.autoupdate;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class ParseXMLTest {

	@Test
	public void readsTheVersionXmlFromItsUrl() throws Exception {
		final byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><config>"
				+ "<resver> 3 </resver><isopen>1</isopen><dirbase>/xuanqu/lwts/</dirbase>"
				+ "<tips>Mẹo 1\\nMẹo 2</tips><section><sectionname1>S1</sectionname1></section>"
				+ "</config>").getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which getAddress reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ver.xml", exchange -> {
			exchange.sendResponseHeaders(200, xml.length);
			OutputStream out = exchange.getResponseBody();
			out.write(xml);
			out.close();
		});
		server.start();
		try {
			ParseXML parser = new ParseXML();
			parser.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/ver.xml");
			Properties props = parser.getProps();
			// The spaces around 3 are gone, so values come back trimmed.
			assertEquals("3", props.getProperty("resver"));
			assertEquals("1", props.getProperty("isopen"));
			assertEquals("/xuanqu/lwts/", props.getProperty("dirbase"));
			// The backslash-n stays two characters; no escape is turned into a line break.
			assertEquals("Mẹo 1\\nMẹo 2", props.getProperty("tips"));
			// A nested element is stored under its own name, with no section prefix.
			assertEquals("S1", props.getProperty("sectionname1"));
		} finally {
			server.stop(0);
		}
	}
}
