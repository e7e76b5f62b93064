package com.telvora.jabber;

/**
 * Told by JabberStream of what the server sends.
 */
public interface JabberListener {
    /**
     * The server's stream header has come: the session can start.
     */
    public void beginConversation();

    /**
     * One top-level element of the server's stream.
     */
    public void blockArrived(JabberDataBlock data);

    /**
     * The stream ended (e is null) or broke (e tells why).
     */
    public void connectionTerminated(Exception e);
}
