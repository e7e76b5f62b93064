package com.telvora.jabber;

import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Presence;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the blocks the client sends and reads the ones it gets.
 */
public class JabberParser {

    /**
     * @return a presence with show away
     */
    public JabberDataBlock away() {
        Presence presence = new Presence();
        presence.addChild("show", "away");
        return presence;
    }

    /**
     * @return an unavailable presence
     */
    public JabberDataBlock logout() {
        return presence("unavailable", null);
    }

    public JabberDataBlock rosterRequest() {
        Iq iq = new Iq("get");
        iq.addQuery("jabber:iq:roster");
        return iq;
    }

    /**
     * @return a roster set of jid's user@host, named "nick~name" as the contact form gave them
     */
    public JabberDataBlock rosterSet(JID jid) {
        Iq iq = new Iq("set");
        JabberDataBlock item = iq.addQuery("jabber:iq:roster")
            .addChild(new JabberDataBlock("item"));
        item.setAttribute("jid", jid.getUserHost());
        item.setAttribute("name", jid.nick + '~' + jid.name);
        return iq;
    }

    /**
     * @return a roster set that removes jid's user@host
     */
    public JabberDataBlock rosterRemove(String jid) {
        Iq iq = new Iq("set");
        JabberDataBlock item = iq.addQuery("jabber:iq:roster")
            .addChild(new JabberDataBlock("item"));
        item.setAttribute("jid", new JID(jid).getUserHost());
        item.setAttribute("subscription", "remove");
        return iq;
    }

    public JabberDataBlock subscribe(String to) {
        return presence("subscribe", to);
    }

    public JabberDataBlock subscribed(String to) {
        return presence("subscribed", to);
    }

    public JabberDataBlock unsubscribe(String to) {
        return presence("unsubscribe", to);
    }

    public JabberDataBlock unsubscribed(String to) {
        return presence("unsubscribed", to);
    }

    /**
     * @return the jabber:iq:register get that asks a server or a transport for its fields
     */
    public JabberDataBlock registerRequest(String to) {
        Iq iq = new Iq("get");
        iq.setAttribute("to", to);
        iq.addQuery("jabber:iq:register");
        return iq;
    }

    /**
     * @return the jabber:iq:register set with one element a field
     */
    public JabberDataBlock register(Hashtable fields, String to) {
        Iq iq = new Iq("set");
        iq.setAttribute("to", to);
        JabberDataBlock query = iq.addQuery("jabber:iq:register");
        for (Enumeration e = fields.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            query.addChild(name, (String) fields.get(name));
        }
        return iq;
    }

    /**
     * @return the roster's items as JIDs, with name and subscription
     */
    public Vector getRoster(Iq iq) {
        Vector roster = new Vector();
        JabberDataBlock query = iq.getChildBlock("query");
        Vector items = query == null ? null : query.getChildBlocks();
        for (int i = 0; items != null && i < items.size(); i++) {
            JabberDataBlock item = (JabberDataBlock) items.elementAt(i);
            if (!item.getTagName().equals("item")) continue;
            JID jid = new JID(item.getAttribute("jid"), item.getAttribute("name"));
            if (item.getAttribute("subscription") != null)
                jid.subscription = item.getAttribute("subscription");
            roster.addElement(jid);
        }
        return roster;
    }

    /**
     * @return each child element's name mapped to its text
     */
    public Hashtable registerResponse(JabberDataBlock query) {
        Hashtable fields = new Hashtable();
        Vector children = query.getChildBlocks();
        for (int i = 0; children != null && i < children.size(); i++) {
            JabberDataBlock child = (JabberDataBlock) children.elementAt(i);
            fields.put(child.getTagName(), child.getText());
        }
        return fields;
    }

    /**
     * @return the text of the stanza's error, else its condition, else its code
     */
    public String error(JabberDataBlock stanza) {
        JabberDataBlock error = stanza.getChildBlock("error");
        if (error == null) return "unknown error";
        if (error.getText().trim().length() > 0) return error.getText().trim();
        JabberDataBlock text = error.getChildBlock("text");
        if (text != null) return text.getText();
        Vector conditions = error.getChildBlocks();
        if (conditions != null) return ((JabberDataBlock) conditions.elementAt(0)).getTagName();
        return "error " + error.getAttribute("code");
    }

    private static JabberDataBlock presence(String type, String to) {
        Presence presence = new Presence();
        presence.setAttribute("type", type);
        presence.setAttribute("to", to);
        return presence;
    }
}
