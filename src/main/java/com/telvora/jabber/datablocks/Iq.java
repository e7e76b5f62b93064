package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

/**
 * An iq stanza, received or built to be sent.
 */
public class Iq extends JabberDataBlock {
    private static int lastId = 0;

    public Iq() {
        super("iq");
    }

    /**
     * An iq of this type ("get" or "set") with a fresh id.
     */
    public Iq(String type) {
        this();
        setAttribute("type", type);
        setAttribute("id", "mimmo" + nextId());
    }

    /**
     * Adds the query element of this namespace and returns it.
     */
    public JabberDataBlock addQuery(String xmlns) {
        JabberDataBlock query = addChild(new JabberDataBlock("query"));
        query.setAttribute("xmlns", xmlns);
        return query;
    }

    private static synchronized int nextId() {
        return ++lastId;
    }
}
