/*
 * Assorted static helpers: tagging forwarded URLs with the local node's address, resolving paths
 * against the working directory, formatting exception text, reading streams, percent-encoding URLs
 * and sending a request through an HttpURLConnection. The proxy-node value comes from
 * getLocalHostIP by way of getProxyNode, so each tagged URL carries the host address of the
 * machine that added it.
 */
package com.torrerio.services.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.restlet.data.Status;

import com.torrerio.services.components.spi.ServiceRuntimeException;

/**
 * 公共工具方法。
 */
public final class Tool {

    private static final String PROXY_NODE_PARAMETER = "currentProxyNode";

    private Tool() {
    }

    /**
     * 当前节点的标识，随请求转发，用于识别请求经过的节点。
     */
    public static String getProxyNode() {
        return getLocalHostIP();
    }

    /**
     * 为 URL 添加当前节点参数。
     */
    public static String setProxyRequestParameter(String url) {
        return url + (url.contains("?") ? "&" : "?") + PROXY_NODE_PARAMETER + "=" + encodeURLWithUTF8(getProxyNode());
    }

    /**
     * 应用目录（工作目录）下相对路径的绝对路径。
     */
    public static String getApplicationPath(String relativePath) {
        // Paths resolve against the user.dir system property, the process working directory.
        return new File(System.getProperty("user.dir"), relativePath).getAbsolutePath();
    }

    public static String getExceptionMsg(String prefix, Exception e) {
        return prefix + e.getClass().getName() + ": " + e.getMessage();
    }

    public static String getLocalHostIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // When the local host name cannot be resolved, the loopback address is returned
            // instead of failing.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static String getTextFromStream(InputStream inputStream, String charset) throws IOException {
        return IOUtils.toString(inputStream, charset);
    }

    /**
     * 以 UTF-8 编码 URL 中不能出现的字符（空格、非 ASCII 字符等），URL 的语法字符（: / ? & = # % 等）保持不变，
     * 因此对已编码的 URL 再次编码结果不变。
     */
    public static String encodeURLWithUTF8(String url) {
        StringBuilder builder = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Masking maps the signed byte to 0..255, so a UTF-8 byte such as 0xE4 is escaped
            // correctly instead of being treated as negative.
            int c = b & 0xff;
            // Printable ASCII from '!' to '~' is kept except the listed characters; spaces,
            // control bytes and non-ASCII bytes are escaped. Example: "a b" becomes "a%20b".
            if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                builder.append((char) c);
            } else {
                // "%%" emits a literal percent sign, followed by two uppercase hex digits.
                builder.append(String.format("%%%02X", c));
            }
        }
        return builder.toString();
    }

    /**
     * 发送请求，返回 "status"（org.restlet.data.Status）和 "entity"（响应流，状态码不小于 400 时为错误流，由调用者关闭）。
     */
    public static Map<String, Object> sendRequestByHttpURLConnection(HttpURLConnection connection, String method,
            InputStream entity) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            connection.setRequestMethod(method);
            if (entity != null) {
                connection.setDoOutput(true);
                // Any body sent is labelled as UTF-8 JSON, whatever its actual content.
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                // Closing the output stream completes the body before getResponseCode waits for
                // the reply.
                try (OutputStream out = connection.getOutputStream()) {
                    IOUtils.copy(entity, out);
                }
            }
            int code = connection.getResponseCode();
            result.put("status", Status.valueOf(code));
            // For codes of 400 and above the error stream is used, because getInputStream throws
            // for them. The error stream may be null when the server sent no body.
            result.put("entity", code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } catch (IOException e) {
            // I/O failures, including connection errors, surface as the unchecked
            // ServiceRuntimeException.
            throw new ServiceRuntimeException(e);
        }
        return result;
    }
}
