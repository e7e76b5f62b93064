/*
 * Checks the contact list's order and views, and the JIDs the contact form builds, on objects made
 * directly with no server. A roster and presences are fed to a BuddyList and its rows are read
 * back. The phone is started once for the whole class, before any test.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;

import com.telvora.jabber.JabberParser;
import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Presence;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the contact list and the contact form.
 */
public class RulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(); // the screens need the phone's display
    }

    /**
     * Feeds one presence stanza to the list. Presences with no type show as online and
     * 'unavailable' ones do not.
     */
    private static void presence(BuddyList list, String from, String type) {
        Presence presence = new Presence();
        presence.setAttribute("from", from);
        presence.setAttribute("type", type);
        list.setPresence(presence);
    }

    @Test
    public void contactsShowOnlineThenSubscribedThenTheOthers() {
        Iq iq = new Iq("result");
        JabberDataBlock query = iq.addChild(new JabberDataBlock("query"));
        // Pairs of JID and subscription. Every name is '~' plus the upper-cased JID, so the nick
        // is empty and the name part shows in the JID view.
        String[] items = { "ann@localhost", "none", "bob@localhost", "both", "cy@localhost", "to",
                           "1234@icq.localhost", "both", "icq.localhost", "both" };
        for (int i = 0; i < items.length; i += 2) {
            JabberDataBlock item = query.addChild(new JabberDataBlock("item"));
            item.setAttribute("jid", items[i]);
            item.setAttribute("name", "~" + items[i].toUpperCase());
            item.setAttribute("subscription", items[i + 1]);
        }
        BuddyList list = new BuddyList("Contacts");
        list.updateList(new JabberParser().getRoster(iq));
        presence(list, "cy@localhost/home", null);
        presence(list, "1234@icq.localhost", null);
        presence(list, "icq.localhost", null);
        presence(list, "dan@localhost/work", null);
        presence(list, "bob@localhost/work", "unavailable");
        presence(list, "eve@localhost/work", "unavailable");
        // Expected order: cy, 1234 and dan are online and come first. dan is not in the roster and
        // still gets a row. Next comes bob, who has 'both' but is unavailable. Last are ann, with
        // 'none', and eve, unknown and unavailable, both marked 'x '. The transport icq.localhost
        // gets no row.
        list.update();
        assertEquals("* cy (home)|* 1234 (ICQ)|* dan (work)|bob|x ann|x eve|", Phone.text(list));
        // View 1 shows the name after '~', or dan's user part since he has no roster name. Only
        // online rows are kept.
        list.setJIDView(1);
        list.setViewAll(false);
        list.update();
        assertEquals("* CY@LOCALHOST (home)|* 1234@ICQ.LOCALHOST (ICQ)|* dan (work)|",
                     Phone.text(list));
        // View 2 shows each row's bare JID.
        list.setJIDView(2);
        list.update();
        assertEquals("* cy@localhost (home)|* 1234@icq.localhost (ICQ)|* dan@localhost (work)|",
                     Phone.text(list));
    }

    @Test
    public void gatewayContactsAreNamedAfterTheServersDomain() {
        String[] servers = { "jabber.org", "chat.jabber.org" };
        for (int i = 0; i < servers.length; i++) {
            // Contact type 2 builds a Yahoo JID. For both chat.jabber.org and jabber.org its
            // domain comes out as yahoo.jabber.org.
            ContactForm form = new ContactForm(2, servers[i]);
            ((TextField) form.get(0)).setString("1234");
            assertEquals("1234@yahoo.jabber.org", form.getJID().getUserHost());
        }
    }
}
