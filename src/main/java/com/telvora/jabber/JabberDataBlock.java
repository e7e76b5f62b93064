package com.telvora.jabber;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of the Jabber stream: tag name, attributes, text and child blocks.
 */
public class JabberDataBlock {
    private String tagName;
    private Hashtable attributes = new Hashtable();
    private StringBuffer text = new StringBuffer();
    /**
     * null until the first child is added.
     */
    private Vector childBlocks;

    public JabberDataBlock(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * @return the attribute's value, null when absent
     */
    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        if (value != null) attributes.put(name, value);
    }

    public String getText() {
        return text.toString();
    }

    public void addText(String more) {
        text.append(more);
    }

    /**
     * @return the child blocks, null when there are none
     */
    public Vector getChildBlocks() {
        return childBlocks;
    }

    /**
     * @return the first child with this tag name, null when there is none
     */
    public JabberDataBlock getChildBlock(String name) {
        for (int i = 0; childBlocks != null && i < childBlocks.size(); i++) {
            JabberDataBlock child = (JabberDataBlock) childBlocks.elementAt(i);
            if (child.getTagName().equals(name)) return child;
        }
        return null;
    }

    public JabberDataBlock addChild(JabberDataBlock child) {
        if (childBlocks == null) childBlocks = new Vector();
        childBlocks.addElement(child);
        return child;
    }

    /**
     * Adds a child element holding only text, such as &lt;body&gt;text&lt;/body&gt;.
     */
    public JabberDataBlock addChild(String name, String childText) {
        JabberDataBlock child = addChild(new JabberDataBlock(name));
        if (childText != null) child.addText(childText);
        return child;
    }

    /**
     * @return the block as XML, text and attribute values escaped
     */
    public String toString() {
        StringBuffer xml = new StringBuffer("<").append(tagName);
        for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            xml.append(' ').append(name).append("='");
            escape(xml, (String) attributes.get(name));
            xml.append('\'');
        }
        if (childBlocks == null && text.length() == 0) return xml.append("/>").toString();
        xml.append('>');
        escape(xml, text.toString());
        for (int i = 0; childBlocks != null && i < childBlocks.size(); i++)
            xml.append(childBlocks.elementAt(i).toString());
        return xml.append("</").append(tagName).append('>').toString();
    }

    private static void escape(StringBuffer xml, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') xml.append("&lt;");
            else if (c == '>') xml.append("&gt;");
            else if (c == '&') xml.append("&amp;");
            else if (c == '\'') xml.append("&apos;");
            else if (c == '"') xml.append("&quot;");
            else xml.append(c);
        }
    }
}
