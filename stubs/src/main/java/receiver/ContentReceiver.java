/*
 * Stands in for the content receiver and the registration server that the collector talks to
 * (registration, the upload servlet, collection uploads). It also answers as an HTTP proxy.
 */
package receiver;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A small HTTP server that registers collectors, hands out keys, and keeps the collections
 * uploaded with a known key in its store folder.
 */
public class ContentReceiver
{
    private HttpServer m_server;

    private ExecutorService m_executor;

    private File m_store;

    /** Registration keys issued, each with its org id; kept in the store. */
    private Properties m_keys = new Properties();

    /** The Proxy-Authorization value proxied requests must carry, or null. */
    private String m_proxyAuth;

    private SecureRandom m_random = new SecureRandom();

    /**
     * Start a receiver on the port (0 = any free port) keeping what it receives in store.
     */
    public static ContentReceiver start(int port, File store) throws IOException
    {
        return start(port, store, null, null);
    }

    /**
     * Start a receiver; with a proxy user and password, proxied requests without them get 407.
     */
    public static ContentReceiver start(int port, File store, String proxyUser, String proxyPassword)
        throws IOException
    {
        return start(port, store, proxyUser, proxyPassword, null, null);
    }

    /**
     * Start a receiver; with a keystore (PKCS12 or JKS) and its password, it serves https with
     * the keystore's key and certificate.
     */
    public static ContentReceiver start(int port, File store, String proxyUser, String proxyPassword,
                                        File keystore, String keystorePassword) throws IOException
    {
        ContentReceiver r = new ContentReceiver();
        r.m_store = store;
        new File(store, "collections").mkdirs();
        File keys = new File(store, "keys.properties");
        if (keys.exists())
        {
            try (InputStream in = new FileInputStream(keys))
            {
                r.m_keys.load(in);
            }
        }
        if (proxyUser != null)
        {
            r.m_proxyAuth = "Basic " + Base64.getEncoder().encodeToString(
                (proxyUser + ":" + proxyPassword).getBytes(StandardCharsets.UTF_8));
        }
        r.m_server = keystore == null ? HttpServer.create(new InetSocketAddress(port), 0)
            : createHttps(port, keystore, keystorePassword.toCharArray());
        r.handle("/em/upload", r::upload);
        r.handle("/emccr/registerUser", r::register);
        r.handle(DiagnosticHandler.URI, new DiagnosticHandler(r, store));
        r.m_executor = Executors.newCachedThreadPool();
        r.m_server.setExecutor(r.m_executor);
        r.m_server.start();
        return r;
    }

    /** An https server on the port with the key and certificate of the keystore. */
    private static HttpsServer createHttps(int port, File keystore, char[] password) throws IOException
    {
        try
        {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(keystore, password), password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            return server;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Unable to use the keystore " + keystore + ": " + e, e);
        }
    }

    /** Serve path with handler, behind the proxy check. */
    void handle(String path, HttpHandler handler)
    {
        m_server.createContext(path, handler).getFilters().add(new ProxyFilter());
    }

    public int getPort()
    {
        return m_server.getAddress().getPort();
    }

    public HttpServer getServer()
    {
        return m_server;
    }

    public void stop()
    {
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    /**
     * @return the org id registered with key, or null when the key was never issued
     */
    String getOrgId(String key)
    {
        return key == null ? null : m_keys.getProperty(key);
    }

    /**
     * POST /emccr/registerUser: 1001 without customer id or user, 1004 without host or home,
     * else a new key.
     */
    private void register(HttpExchange ex) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                         URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"POST".equals(ex.getRequestMethod()))
        {
            ex.sendResponseHeaders(405, -1);
        }
        else if (isEmpty(form.get("X-ORCL-CUST")) || isEmpty(form.get("X-ORCL-META")))
        {
            ex.sendResponseHeaders(1001, -1);
        }
        else if (isEmpty(form.get("X-ORCL-HOST")) || isEmpty(form.get("X-ORCL-HOME")))
        {
            ex.sendResponseHeaders(1004, -1);
        }
        else
        {
            byte[] b = new byte[16];
            m_random.nextBytes(b);
            StringBuilder key = new StringBuilder();
            for (byte x : b)
            {
                key.append(String.format("%02x", x));
            }
            String orgId;
            synchronized (m_keys)
            {
                orgId = Integer.toString(m_keys.size() + 1);
                m_keys.setProperty(key.toString(), orgId);
                try (OutputStream out = new FileOutputStream(new File(m_store, "keys.properties")))
                {
                    m_keys.store(out, "registration keys issued, with their org ids");
                }
            }
            send(ex, 200, "<ClientKey><Key VALUE=\"" + key + "\"/><Orgid VALUE=\"" + orgId
                 + "\"/></ClientKey>");
        }
        ex.close();
    }

    /**
     * GET /em/upload answers 200; POST keeps a well-formed collection sent with a known key,
     * with its X-ORCL parameters beside it.
     */
    private void upload(HttpExchange ex) throws IOException
    {
        byte[] body = ex.getRequestBody().readAllBytes();
        if ("GET".equals(ex.getRequestMethod()))
        {
            send(ex, 200, "Content receiver");
        }
        else if (!"POST".equals(ex.getRequestMethod()))
        {
            ex.sendResponseHeaders(405, -1);
        }
        else if (getOrgId(ex.getRequestHeaders().getFirst("X-ORCL-EMAK")) == null)
        {
            ex.getResponseHeaders().set("X-ORCL-EMRS", "FAILURE");
            ex.sendResponseHeaders(200, -1);
        }
        else
        {
            ex.getResponseHeaders().set("X-ORCL-EMRS", "SUCCESS");
            String result = "SUCCESS";
            try
            {
                XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                reader.setErrorHandler(new DefaultHandler());
                reader.parse(new InputSource(new ByteArrayInputStream(body)));
                keep(ex, body);
            }
            catch (Exception e)
            {
                result = "FAILURE: " + e.getMessage();
            }
            ex.getResponseHeaders().set("EM_UPLOAD_NOTIF_RESPONSE", result);
            ex.sendResponseHeaders(200, -1);
        }
        ex.close();
    }

    /** Write the collection as collections/N.xml and its X-ORCL headers as N.properties. */
    private void keep(HttpExchange ex, byte[] body) throws IOException
    {
        Properties params = new Properties();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
        {
            if (h.getKey().toUpperCase().startsWith("X-ORCL-"))
            {
                params.setProperty(h.getKey().toUpperCase(), h.getValue().get(0));
            }
        }
        File dir = new File(m_store, "collections");
        synchronized (m_keys)
        {
            int n = 1;
            while (new File(dir, n + ".xml").exists())
            {
                n++;
            }
            try (OutputStream out = new FileOutputStream(new File(dir, n + ".properties")))
            {
                params.store(out, null);
            }
            try (OutputStream out = new FileOutputStream(new File(dir, n + ".xml")))
            {
                out.write(body);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException
    {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * Asks proxied (absolute-URI) requests for the proxy credentials when they are set, and
     * prints each request with its status.
     */
    private class ProxyFilter extends Filter
    {
        public void doFilter(HttpExchange ex, Chain chain) throws IOException
        {
            if (m_proxyAuth != null && ex.getRequestURI().isAbsolute()
                && !m_proxyAuth.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization")))
            {
                ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"ContentReceiver\"");
                ex.sendResponseHeaders(407, -1);
                ex.close();
            }
            else
            {
                chain.doFilter(ex);
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().toString().split("\\?")[0] + " "
                               + ex.getResponseCode());
        }

        public String description()
        {
            return "proxy authorization";
        }
    }

    /**
     * Arguments: port, store folder, and optionally a proxy user and password. Serves https when
     * the javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword system properties are set.
     */
    public static void main(String[] args) throws IOException
    {
        if (args.length != 2 && args.length != 4)
        {
            System.err.println("Usage: ContentReceiver <port> <store folder> [<proxy user> <proxy password>]");
            System.exit(1);
        }
        String keystore = System.getProperty("javax.net.ssl.keyStore");
        ContentReceiver r = start(Integer.parseInt(args[0]), new File(args[1]),
                                  args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null,
                                  keystore != null ? new File(keystore) : null,
                                  System.getProperty("javax.net.ssl.keyStorePassword", ""));
        System.out.println("Content receiver listening (" + (keystore != null ? "https" : "http") + ") on port "
                           + r.getPort() + ", store "
                           + new File(args[1]).getAbsolutePath());
    }
}
