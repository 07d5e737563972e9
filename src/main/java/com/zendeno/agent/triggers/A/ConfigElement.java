package com.zendeno.agent.triggers.A;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An element of the session config: its type (the XML tag), its attributes and its child
 * elements. An element that loads a config holds the config's root element as its child.
 */
public class ConfigElement {

    private String type;
    private Map attributes = new HashMap();
    /**
     * Holds child elements in document order; text and comment nodes never get in.
     */
    private Vector children = new Vector();

    public String getType() {
        return type;
    }

    /**
     * The attribute's value, or null when it is absent.
     */
    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    public Vector getChildren() {
        return children;
    }

    /**
     * True for trueValue, false for falseValue, defaultValue for anything else.
     */
    public boolean getBooleanAttribute(String name, String trueValue, String falseValue, boolean defaultValue) {
        String value = getAttribute(name);
        // Calling equals on trueValue rather than on value lets an absent attribute (null) fall
        // through to the default.
        if (trueValue.equals(value)) {
            return true;
        }
        if (falseValue.equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Parses the XML of the config file.
     */
    public void load(Reader reader) throws IOException {
        try {
            // Each call appends one more root element, so loading twice leaves two children.
            children.add(read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement()));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Parses the inline config data; null holds nothing.
     */
    public void loadDefault(String data) throws IOException {
        if (data != null) {
            load(new StringReader(data));
        }
    }

    /**
     * Copies the DOM subtree recursively, so the depth of recursion follows the nesting depth of
     * the XML.
     */
    private static ConfigElement read(Element element) {
        ConfigElement configElement = new ConfigElement();
        configElement.type = element.getTagName();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            configElement.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Only element nodes become children; whitespace text between tags is skipped.
            if (nodes.item(i) instanceof Element) {
                configElement.children.add(read((Element) nodes.item(i)));
            }
        }
        return configElement;
    }
}
