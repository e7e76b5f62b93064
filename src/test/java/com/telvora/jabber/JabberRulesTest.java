/*
 * Checks, without a server, how JID splits and labels addresses and how JabberParser reads
 * rosters, register answers and errors. Blocks are built by hand, and several results are joined
 * with '|' so that one assertion checks them together.
 */
package com.telvora.jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Message;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the jobs rest on: addresses, and reading rosters, register answers and errors.
 */
public class JabberRulesTest {
    private final JabberParser parser = new JabberParser();

    @Test
    public void addressesArePartedAndTyped() {
        JID full = new JID("bob@localhost/peer");
        assertEquals("bob|localhost|peer|bob@localhost", full.getUser() + '|' + full.getHost() +
                     '|' + full.getResource() + '|' + full.getJID());
        assertNull(JID.getResource("bob@localhost"));

        JID named = new JID("bob@localhost", "bobby~Bob Smith");
        assertEquals("bobby|Bob Smith", named.getNick() + '|' + named.getName());
        // With "~" the nick and the name are both empty strings, so each getter falls back to the
        // user part, and subscription keeps its default.
        JID unnamed = new JID("bob@localhost", "~");
        assertEquals("bob|bob|none", unnamed.getNick() + '|' + unnamed.getName() + '|' +
                     unnamed.getSubscription());

        String[] hosts = { "localhost", "icq.localhost", "yahoo.localhost", "msn.localhost",
                           "aim.localhost" };
        // The index into hosts is the expected type: no known prefix gives 0, icq. gives 1, and so
        // on up to aim., which gives 4.
        for (int type = 0; type < hosts.length; type++)
            assertEquals(type, new JID("1234@" + hosts[type]).getType());
        assertTrue(JID.isGateway("icq.localhost"));
        // A bare host has no user part, so the nick falls back to null.
        assertNull(new JID("icq.localhost").getNick());
        assertFalse(JID.isGateway("1234@icq.localhost/gw"));
    }

    @Test
    public void rostersRegisterAnswersAndErrorsAreRead() {
        Iq iq = new Iq("result");
        JabberDataBlock query = iq.addChild(new JabberDataBlock("query"));
        JabberDataBlock item = query.addChild(new JabberDataBlock("item"));
        item.setAttribute("jid", "bob@localhost");
        item.setAttribute("name", "bobby~Bob");
        item.setAttribute("subscription", "both");
        // getRoster skips this non-item child, and carol's item has no name or subscription
        // attribute.
        query.addChild(new JabberDataBlock("group"));
        query.addChild(new JabberDataBlock("item")).setAttribute("jid", "carol@localhost");
        Vector roster = parser.getRoster(iq);
        assertEquals(2, roster.size());
        JID bob = (JID) roster.elementAt(0), carol = (JID) roster.elementAt(1);
        assertEquals("bobby|Bob|both", bob.getNick() + '|' + bob.getName() + '|' +
                     bob.getSubscription());
        // Carol's name falls back to her user part, and her subscription stays none.
        assertEquals("carol|none", carol.getName() + '|' + carol.getSubscription());

        query = new JabberDataBlock("query");
        query.addChild("instructions", "Choose");
        query.addChild("username", "");
        // An empty element maps to "", so registered is present rather than missing.
        query.addChild(new JabberDataBlock("registered"));
        Hashtable fields = parser.registerResponse(query);
        assertEquals("Choose||", fields.get("instructions") + "|" + fields.get("username") + "|" +
                     fields.get("registered"));

        Message message = new Message();
        // Text directly in the error element wins over its code attribute.
        message.addChild("error", "Recipient unknown").setAttribute("code", "404");
        assertEquals("Recipient unknown", parser.error(message));
        JabberDataBlock error = new JabberDataBlock("error");
        error.addChild(new JabberDataBlock("item-not-found"));
        message = new Message();
        message.addChild(error);
        assertEquals("item-not-found", parser.error(message));
        // A text child outranks the condition's tag name, since error() looks for it first.
        error.addChild("text", "No such user");
        assertEquals("No such user", parser.error(message));
        message = new Message();
        // An error with no text and no children leaves only its code.
        message.addChild(new JabberDataBlock("error")).setAttribute("code", "503");
        assertEquals("error 503", parser.error(message));
    }
}
