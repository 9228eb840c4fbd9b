/*
 * Host adapter for the JVM that plays the phone (not part of the app): the https handler that
 * -Djava.protocol.handler.pkgs=standin puts in front of the JDK's own. Facebook's SDK asks every
 * Graph connection for chunked streaming, also a GET, which Android's HTTP stack ignores and the
 * JDK's turns into a refused request body; so Facebook's GETs (the login's /me) never leave the
 * JVM. Connections to graph.facebook.com (the stand-in server, through stubs/hosts) keep that
 * mode only when they send a body; every other connection is the JDK's, unchanged.
 * Needs --add-exports=java.base/sun.net.www.protocol.https=ALL-UNNAMED.
 */
package standin.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public class Handler extends URLStreamHandler {
    private final URLStreamHandler jdk;

    public Handler() throws ReflectiveOperationException {
        jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                .getDeclaredConstructor().newInstance();
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        URLConnection real = new URL(null, u.toExternalForm(), jdk).openConnection();
        return "graph.facebook.com".equals(u.getHost()) ? new Graph(u, (HttpsURLConnection) real) : real;
    }

    /** A Graph connection: chunked streaming applies to a request body only. */
    private static final class Graph extends HttpsURLConnection {
        private final HttpsURLConnection real;
        private int chunk = -1;

        Graph(URL u, HttpsURLConnection real) {
            super(u);
            this.real = real;
        }

        @Override public void setChunkedStreamingMode(int chunklen) { chunk = chunklen; }
        @Override public void setDoOutput(boolean out) { real.setDoOutput(out); }
        @Override public boolean getDoOutput() { return real.getDoOutput(); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { real.setRequestMethod(method); }
        @Override public String getRequestMethod() { return real.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { real.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return real.getRequestProperty(key); }
        @Override public void setConnectTimeout(int ms) { real.setConnectTimeout(ms); }
        @Override public void setReadTimeout(int ms) { real.setReadTimeout(ms); }
        @Override public void connect() throws IOException { real.connect(); }
        @Override public void disconnect() { real.disconnect(); }
        @Override public boolean usingProxy() { return real.usingProxy(); }
        @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return real.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return real.getHeaderField(name); }
        @Override public String getContentType() { return real.getContentType(); }
        @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
        @Override public InputStream getErrorStream() { return real.getErrorStream(); }
        @Override public String getCipherSuite() { return real.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return real.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            return real.getServerCertificates();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (chunk != -1) {
                real.setChunkedStreamingMode(chunk);
            }
            return real.getOutputStream();
        }
    }
}
