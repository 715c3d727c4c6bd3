/* Stands in for the forum's network path: routes the forum's hosts, its image proxy and the feeds to
 * the forum stand-in (a small test server on 127.0.0.1, not the real site), inside this JVM. */
package forumstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.*;
import java.util.*;

/** A URLStreamHandlerFactory installed once per JVM; its flag and the port live in System properties,
 * shared by every Robolectric sandbox. Routed http/https URLs are opened as http through a Proxy to the
 * stand-in (which so sees the whole URL); other hosts go to the JDK's handlers. No android.* types. */
@SuppressWarnings("deprecation") // new URL(context, spec) is what carries the JDK handlers over
public final class HostRouting {
    public static final String INSTALLED = "forumstub.routing.installed", PORT = "forumstub.routing.port";
    public static final List<String> HOSTS = List.of("www.evbetec.org", "news.example", "announcements.example", "203.0.113.5");

    private HostRouting() {}

    /** Points the routed hosts at the stand-in on this port (installs the factory the first time). */
    public static void install(int port) {
        Properties props = System.getProperties();
        synchronized (props) {
            props.setProperty(PORT, String.valueOf(port));
            if (props.getProperty(INSTALLED) == null) {
                try {
                    // URLs made now carry the JDK's handlers; new URL(context, spec) later reuses them
                    URL.setURLStreamHandlerFactory(new Factory(new URL("http://localhost/"), new URL("https://localhost/")));
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                } catch (Error e) { // "factory already defined": fine if it is ours (checked below)
                }
                props.setProperty(INSTALLED, "true");
            }
        }
        try {
            String c = new URL("https://www.evbetec.org/").openConnection().getClass().getName();
            if (!c.equals(Routed.class.getName())) throw new IllegalStateException("another URLStreamHandlerFactory is installed: " + c);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void install(ForumServer server) { install(server.port()); }

    static boolean routed(String host) { return host != null && HOSTS.contains(host.toLowerCase(Locale.ROOT)); }

    static final class Factory implements URLStreamHandlerFactory {
        final URL jdkHttp, jdkHttps;
        Factory(URL jdkHttp, URL jdkHttps) { this.jdkHttp = jdkHttp; this.jdkHttps = jdkHttps; }
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (protocol.equals("http")) return new Handler(jdkHttp, jdkHttp, 80);
            if (protocol.equals("https")) return new Handler(jdkHttps, jdkHttp, 443);
            return null; // the JDK's default
        }
    }

    static final class Handler extends URLStreamHandler {
        final URL jdk, jdkHttp; final int defaultPort;
        Handler(URL jdk, URL jdkHttp, int defaultPort) { this.jdk = jdk; this.jdkHttp = jdkHttp; this.defaultPort = defaultPort; }
        @Override protected int getDefaultPort() { return defaultPort; }
        @Override protected InetAddress getHostAddress(URL u) { return routed(u.getHost()) ? null : super.getHostAddress(u); } // no DNS look-ups
        @Override protected URLConnection openConnection(URL u) throws IOException { return openConnection(u, null); }
        @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            if (!routed(u.getHost())) {
                URL j = new URL(jdk, u.toExternalForm());
                return p == null ? j.openConnection() : j.openConnection(p);
            }
            String port = System.getProperty(PORT);
            if (port == null) throw new ConnectException("forum stand-in not started, refusing " + u);
            URL plain = new URL(jdkHttp, "http://" + u.getAuthority() + u.getFile());
            Proxy stub = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)));
            return new Routed(u, (HttpURLConnection) plain.openConnection(stub));
        }
    }

    /** The JDK connection, but with Android's case-insensitive header map (XWebReq reads get("Set-Cookie")). */
    static final class Routed extends HttpURLConnection {
        final HttpURLConnection c;
        Routed(URL u, HttpURLConnection c) { super(u); this.c = c; }
        @Override public Map<String, List<String>> getHeaderFields() {
            Map<String, List<String>> m = new TreeMap<>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
            m.putAll(c.getHeaderFields());
            return Collections.unmodifiableMap(m);
        }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public String getHeaderField(String n) { return c.getHeaderField(n); }
        @Override public String getHeaderField(int i) { return c.getHeaderField(i); }
        @Override public String getHeaderFieldKey(int i) { return c.getHeaderFieldKey(i); }
        @Override public String getContentType() { return c.getContentType(); }
        @Override public String getContentEncoding() { return c.getContentEncoding(); }
        @Override public int getContentLength() { return c.getContentLength(); }
        @Override public long getContentLengthLong() { return c.getContentLengthLong(); }
        @Override public void setRequestMethod(String m) throws ProtocolException { c.setRequestMethod(m); }
        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
        @Override public void setDoInput(boolean b) { c.setDoInput(b); }
        @Override public void setDoOutput(boolean b) { c.setDoOutput(b); }
        @Override public void setUseCaches(boolean b) { c.setUseCaches(b); }
        @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
        @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
        @Override public void setInstanceFollowRedirects(boolean b) { c.setInstanceFollowRedirects(b); }
        @Override public void setFixedLengthStreamingMode(int n) { c.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { c.setFixedLengthStreamingMode(n); }
        @Override public void setChunkedStreamingMode(int n) { c.setChunkedStreamingMode(n); }
    }
}
