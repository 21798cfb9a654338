/*
 * DOM helpers: evaluating an XPath expression into a node array, and null-tolerant reads of a
 * node's text and of a named attribute.
 */
package com.torrerio.services.util;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLTool {

    private XMLTool() {
    }

    public static Node[] getChildNodes(Node parentNode, String xpath) throws XPathExpressionException {
        // A new XPathFactory and XPath are created, and the expression compiled, on every call.
        NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, parentNode, XPathConstants.NODESET);
        Node[] nodes = new Node[list.getLength()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = list.item(i);
        }
        return nodes;
    }

    public static String getNodeText(Node node) {
        return node == null ? null : node.getTextContent();
    }

    public static String getAttribute(Node node, String attributeName) {
        // Only element nodes have an attribute map; for other node types this returns null. The
        // node itself must not be null.
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? null : attribute.getNodeValue();
    }
}
