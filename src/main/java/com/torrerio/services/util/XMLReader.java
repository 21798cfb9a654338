/*
 * Fetches XML documents over HTTP, optionally with a username and password, parses them into DOM
 * trees and keeps up to 100 of them in a first-in, first-out cache keyed by URL.
 * getDocumentByPraseUrl holds the class lock for the whole lookup, download, parse and cache step,
 * so callers are served one at a time and the cache queue is only changed under that lock. The
 * remaining helpers read text and attributes from DOM nodes, partly through XMLTool lookups, and
 * do not touch the cache.
 */
package com.torrerio.services.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XMLReader {
    /**
     * Resolves every external entity or DTD reference to empty input, so the parser reads them as
     * empty instead of loading them.
     */
    static class NoOpEntityResovler implements EntityResolver {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    }

    /**
     * Log messages go through a cal10n conveyor built for the JVM's default locale.
     */
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
    static LocLogger logger = loggerFactory.getLocLogger(XMLReader.class);

    private XMLReader() {
    }

    private static final int maxCacheSize = 100;
    /**
     * ArrayBlockingQueue has a fixed capacity of maxCacheSize; offer on a full queue returns false
     * instead of growing, which is why cacheDocument evicts first.
     */
    private static Queue<FeatureTypeCache> documentCache = new ArrayBlockingQueue<FeatureTypeCache>(maxCacheSize);

    public static Document getDocumentByPraseUrl(String getCapabilitiesUrl, String user, String password)
            throws HttpException, IOException {
        // Lookup, download, parse and caching all run under one lock, so even a cache hit waits
        // for any download in progress.
        synchronized (XMLReader.class) {
            Document document = findCachedDocument(getCapabilitiesUrl);
            if (document != null) {
                return document;
            }

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, true);

            HttpConnectionParams.setTcpNoDelay(params, true);
            // Socket buffer of 32768 bytes; connect and read timeouts are each 60 seconds.
            HttpConnectionParams.setSocketBufferSize(params, 8 * 4096);
            HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
            HttpConnectionParams.setSoTimeout(params, 60 * 1000);

            // A new client is built for each download and its connection manager is shut down
            // before returning.
            DefaultHttpClient httpclient = new DefaultHttpClient(params);
            applyCredentials(httpclient, getCapabilitiesUrl, user, password);

            HttpGet httpGet = new HttpGet(getCapabilitiesUrl);
            CloseableHttpResponse response = httpclient.execute(httpGet);
            // Any status other than 200 aborts the request and returns null without caching.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream in = null;
                try {
                    in = response.getEntity().getContent();

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    builder.setEntityResolver(new NoOpEntityResovler());
                    document = builder.parse(in);
                } catch (SAXException e) {
                    // Read and parse failures are logged at info level and leave document null, so
                    // the caller gets null, nothing is cached, and the next call for the same URL
                    // downloads again.
                    logger.info(e.getMessage(), e.getCause());
                } catch (IOException e) {
                    logger.info(e.getMessage(), e.getCause());
                } catch (ParserConfigurationException e) {
                    logger.info(e.getMessage(), e.getCause());
                } finally {
                    // Only a successfully parsed document enters the cache.
                    if (document != null) {
                        cacheDocument(getCapabilitiesUrl, document);
                    }
                    IOUtils.closeQuietly(in);
                }
            } else {
                httpGet.abort();
            }
            httpclient.getConnectionManager().shutdown();

            return document;
        }
    }

    private static Document findCachedDocument(String getCapabilitiesUrl) {
        // Linear scan from oldest to newest entry; URLs match case-insensitively, so URLs
        // differing only in letter case share one entry.
        for (FeatureTypeCache featureTypeCache : documentCache) {
            if (featureTypeCache.url.equalsIgnoreCase(getCapabilitiesUrl)) {
                return featureTypeCache.document;
            }
        }
        return null;
    }

    private static void cacheDocument(String getCapabilitiesUrl, Document document) {
        // evict the oldest entries so the bounded queue has room for the new one
        while (documentCache.size() >= maxCacheSize) {
            // poll removes the head of the queue, which is the oldest entry.
            documentCache.poll();
        }
        documentCache.offer(new FeatureTypeCache(getCapabilitiesUrl, document));
    }

    /**
     * One cache entry: the requested URL string and its parsed document, handed to every caller
     * whose URL matches.
     */
    private static class FeatureTypeCache {
        public String url;
        public Document document;

        public FeatureTypeCache(String getCapabilitiesUrl, Document document) {
            this.url = getCapabilitiesUrl;
            this.document = document;
        }
    }

    /**
     * A URL that cannot be parsed as a URI silently skips credentials. Without an explicit port
     * getPort returns -1, which AuthScope treats as any port. Credentials are set only for a
     * non-empty user; the password may be null.
     */
    private static void applyCredentials(DefaultHttpClient httpclient, String url, String user, String password) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return;
        }
        String hostName = uri.getHost();
        int port = uri.getPort();
        if (user != null && user.length() > 0) {
            httpclient.getCredentialsProvider().setCredentials(new AuthScope(hostName, port, AuthScope.ANY_REALM),
                    new UsernamePasswordCredentials(user, password));
        }
    }

    /**
     * Reads the whole response body into memory without caching; returns null when the status is
     * not 200.
     */
    @Deprecated
    public static byte[] getBytesByURL(String getCapabilitiesUrl, String user, String password)
            throws HttpException, IOException {
        byte[] buffer = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        applyCredentials(httpclient, getCapabilitiesUrl, user, password);

        HttpGet httpGet = new HttpGet(getCapabilitiesUrl);
        CloseableHttpResponse response = httpclient.execute(httpGet);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            response.getEntity().writeTo(byteStream);
            buffer = byteStream.toByteArray();

            try {
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                logger.warn(e.getMessage(), e.getCause());
            }
        }
        httpclient.getConnectionManager().shutdown();
        return buffer;
    }

    /**
     * Returns an empty array, never null, when the node or path is missing or blank, nothing
     * matches, or every match yields null text. Null texts are skipped, so positions in the result
     * need not match positions of the matched nodes.
     */
    public static String[] getChildNodeValues(Node parentNode, String xpath) throws XPathExpressionException {
        if (parentNode == null || xpath == null || xpath.trim().length() == 0) {
            return new String[0];
        }

        Node[] childNodes = XMLTool.getChildNodes(parentNode, xpath);
        if (childNodes == null || childNodes.length == 0) {
            return new String[0];
        }

        ArrayList<String> childNodeValues = new ArrayList<String>();
        for (int i = 0; i < childNodes.length; i++) {
            String nodeValue = XMLTool.getNodeText(childNodes[i]);
            if (nodeValue != null) {
                childNodeValues.add(nodeValue);
            }
        }

        if (childNodeValues.size() == 0) {
            return new String[0];
        }

        return childNodeValues.toArray(new String[childNodeValues.size()]);
    }

    /**
     * Returns null, not an empty map, for a null node or no names. Names whose lookup gives null
     * are left out, so the map may hold fewer entries than names requested, and repeated names
     * collapse to one key.
     */
    public static Map<String, String> getNodeAttributes(Node node, String[] attributesName) throws XPathExpressionException {
        if (node == null || attributesName == null || attributesName.length == 0) {
            return null;
        }
        Map<String, String> attributesValues = new HashMap<String, String>();
        for (int i = 0; i < attributesName.length; i++) {
            String attributeValue = XMLTool.getAttribute(node, attributesName[i]);
            if (attributeValue != null) {
                attributesValues.put(attributesName[i], attributeValue);
            }
        }
        return attributesValues;
    }

    /**
     * @return 注意！该方法目前只使用于有属性表的node节点
     */
    public static String[][] getNodeAttributes(Node node) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        if (node == null) {
            return null;
        }
        // The XPath "@*" selects every attribute of the node.
        NodeList attrNodes = (NodeList) xpath.evaluate("@*", node, XPathConstants.NODESET);
        if (attrNodes.getLength() == 0) {
            return null;
        }
        String[] attributesName = new String[attrNodes.getLength()];
        for (int i = 0; i < attributesName.length; i++) {
            attributesName[i] = attrNodes.item(i).getNodeName();
        }
        String[] attributesValue = new String[attributesName.length];
        Map<String, String> attributesMap = getNodeAttributes(node, attributesName);
        for (int i = 0; i < attributesValue.length; i++) {
            // A name dropped by the other overload for a null value leaves null at its position
            // here.
            attributesValue[i] = attributesMap.get(attributesName[i]);
        }

        // Two parallel rows: row 0 holds attribute names and row 1 the value at the same index,
        // e.g. an element with a="1" and b="2" gives {{a,b},{1,2}} in the order the XPath result
        // lists them.
        String[][] retValue = new String[2][];

        retValue[0] = attributesName;
        retValue[1] = attributesValue;
        return retValue;
    }

    /**
     * Collects the text directly inside a node. Example: <a>x<!--c-->y</a> gives "xy" with the
     * comment skipped, <a></a> gives "", and any child other than text or comment, such as
     * <a>x<b/></a> or a CDATA section, gives null.
     */
    public static String getNodeValue(Node node) {
        if (node == null) {
            return null;
        }

        NodeList nodeList = node.getChildNodes();
        int length = nodeList.getLength();

        // Fast path for the common case of a single text child.
        if (length == 1 && nodeList.item(0).getNodeName().equals("#text")) {
            return nodeList.item(0).getNodeValue();
        }

        if (length == 0) {
            return "";
        }

        StringBuffer retValue = new StringBuffer();

        for (int i = 0; i < length; i++) {
            String nodeName = nodeList.item(i).getNodeName();

            if (nodeName.equals("#comment") || nodeName.equals("#text")) {
                if (nodeName.equals("#text")) {
                    retValue.append(nodeList.item(i).getNodeValue());
                }
            } else {
                return null;
            }
        }
        return retValue.toString();
    }
}
