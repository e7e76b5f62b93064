package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

/**
 * A presence stanza; new Presence() is a plain available presence.
 */
public class Presence extends JabberDataBlock {
    public Presence() {
        super("presence");
    }
}
