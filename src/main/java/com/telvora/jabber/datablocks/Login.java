package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

/**
 * The jabber:iq:auth set that logs in with a plain password.
 */
public class Login extends Iq {
    public Login(String username, String password, String resource) {
        super("set");
        JabberDataBlock query = addQuery("jabber:iq:auth");
        query.addChild("username", username);
        query.addChild("password", password);
        query.addChild("resource", resource);
    }
}
