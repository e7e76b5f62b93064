package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

/**
 * A message stanza.
 */
public class Message extends JabberDataBlock {
    public Message() {
        super("message");
    }

    /**
     * A chat message to send.
     */
    public Message(String to, String body) {
        this();
        setAttribute("to", to);
        setAttribute("type", "chat");
        addChild("body", body);
    }

    /**
     * @return the text of the body element, null when there is none
     */
    public String getBody() {
        JabberDataBlock body = getChildBlock("body");
        return body == null ? null : body.getText();
    }
}
