/*
 * Exercises the contact list through the phone's screens, with bob as the other party on the local
 * server. A second session of the phone user's own account, opened as a Peer, reads the roster
 * stored on the server after each change, so every add, edit and delete is checked both on screen
 * and in storage. In those roster strings each item is its JID, then the nick and the name joined
 * by '~', then its subscription, ending in '|'.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.Peer;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Contacts and presence; adding, editing, updating and deleting contacts kept on the server;
 * subscriptions.
 */
public class ContactsTest {

    /**
     * Goes through Add contact for one contact type and ends back on Contacts. ICQ forms label the
     * id field 'ICQ# *', and only Jabber forms get a Server field, which is set to localhost.
     */
    private static void addContact(String type, String user, String name, String nick)
        throws Exception {
        Phone.press("Add contact");
        Phone.waitFor("Choose contact type");
        Phone.select(type, true);
        Phone.waitFor(type + " contact");
        Phone.type(type.equals("ICQ") ? "ICQ# *" : "User *", user);
        if (type.equals("Jabber")) Phone.type("Server", "localhost");
        Phone.type("Name", name);
        Phone.type("Nick", nick);
        Phone.press("Add");
        Phone.waitFor("Contacts");
    }

    @Test
    public void contactsAreAddedEditedUpdatedAndDeleted() throws Exception {
        Peer bob = Peer.loginNewAccount("bob");
        List contacts = Phone.loginNewAccount();
        String alice = Phone.user;
        // A second login to the phone user's account, used only to read the roster kept on the
        // server.
        Peer aliceElsewhere = Peer.login(alice, "pw");

        // Add: the name goes out and comes back from the server as typed
        addContact("Jabber", bob.user, "Bob <&'\">", "bobby");
        // Adding a Jabber contact also sends bob a subscribe presence.
        bob.await("presence", "subscribe");
        // With an empty name and nick, the ICQ contact is shown and stored under its number, and
        // its JID takes the icq.localhost domain.
        addContact("ICQ", "12345", "", "");
        Phone.waitForText(contacts, "x bobby|", true);
        Phone.waitForText(contacts, "x 12345|", true);
        String roster = aliceElsewhere.roster();
        assertTrue(roster, roster.contains(bob.user + "@localhost bobby~Bob <&'\"> none|"));
        assertTrue(roster, roster.contains("12345@icq.localhost 12345~12345 none|"));

        // Edit
        Phone.select("bobby", false);
        Phone.press("Edit selected contact");
        Phone.waitFor("Jabber contact");
        Phone.type("Nick", "bob2");
        // The edit form keeps its Add command. The new nick replaces the old one on screen and on
        // the server, while the name is kept.
        Phone.press("Add");
        Phone.waitForText(contacts, "x bob2|", true);
        roster = aliceElsewhere.roster();
        assertTrue(roster, roster.contains(bob.user + "@localhost bob2~Bob <&'\"> none|"));

        // Update: the roster is asked again and shown
        Phone.press("Update contacts");
        Phone.waitForText(contacts, "x bob2|x 12345|", true);
        // After Update the same List object is still the current screen.
        assertEquals(contacts, Phone.current());

        // Delete
        Phone.select("bob2", false);
        // Deleting removes the row and the roster item, leaving only the ICQ contact on the
        // server.
        Phone.press("Delete selected contact");
        Phone.waitForText(contacts, "bob2", false);
        assertEquals("12345@icq.localhost 12345~12345 none|", aliceElsewhere.roster());
        Phone.press("Logout");
    }

    @Test
    public void presenceShowsInTheRowsAsTheViewsAsk() throws Exception {
        Peer bob = Peer.loginNewAccount("bob");
        List contacts = Phone.loginNewAccount();
        String alice = Phone.user;
        addContact("Jabber", bob.user, "Bob", "bobby");
        bob.await("presence", "subscribe");
        // Once bob accepts, his presence reaches the phone and his row shows '* ', the nick and
        // his resource in brackets.
        bob.stream.send(bob.parser.subscribed(alice + "@localhost"));
        Phone.waitForText(contacts, "* bobby (peer)|", true);
        // When bob logs out, his row loses the mark and the resource.
        bob.stream.send(bob.parser.logout());
        Phone.waitForText(contacts, "|bobby|", true);

        Phone.press("Settings");
        Phone.waitFor("Settings");
        // Online contacts with JIDs leaves a single row, the phone user's own session, shown by
        // bare JID.
        Phone.choose("online contacts");
        Phone.choose("JIDs");
        Phone.press("Save");
        Phone.waitFor("Contacts");
        assertEquals("* " + alice + "@localhost (JavaPhone)|", Phone.text(contacts));
        Phone.press("Settings");
        Phone.waitFor("Settings");
        // All contacts with Names shows each name in place of the nick, and bob's row comes back.
        Phone.choose("all contacts");
        Phone.choose("Names");
        Phone.press("Save");
        assertEquals("* " + alice + " (JavaPhone)|Bob|", Phone.text(Phone.waitFor("Contacts")));
        Phone.press("Logout");
    }

    @Test
    public void subscriptionRequestsAreAnswered() throws Exception {
        Peer bob = Peer.loginNewAccount("bob");
        Phone.loginNewAccount();
        String alice = Phone.user;
        bob.stream.send(bob.parser.subscribe(alice + "@localhost"));
        // bob's subscribe request opens a dialog naming his bare JID.
        assertEquals("Do you authorize " + bob.user + "@localhost to insert you in his contact " +
                     "list?|", Phone.text(Phone.waitFor("Subscription request")));
        Phone.press("Yes");
        Phone.waitFor("Contacts");
        // Answering Yes makes the phone ask bob back for a subscription. bob's roster then holds
        // the phone user with subscription 'to'.
        bob.await("presence", "subscribe");
        assertEquals(alice + "@localhost " + alice + '~' + alice + " to|", bob.roster());

        // bob withdraws and asks again at once: the answer to the withdrawal cancels the new ask
        final JabberDataBlock unsubscribe = bob.parser.unsubscribe(alice + "@localhost"),
            subscribe = bob.parser.subscribe(alice + "@localhost");
        // The block's text is the two stanzas one after the other, so both go out in one send
        // before the phone has answered the first.
        bob.stream.send(new JabberDataBlock("both") {
            public String toString() {
                return unsubscribe.toString() + subscribe;
            }
        });
        // The phone answers the withdrawal with unsubscribed and still shows the new request,
        // which is then refused with No.
        bob.await("presence", "unsubscribed");
        Phone.waitFor("Subscription request");
        Phone.press("No");
        Phone.waitFor("Contacts");
        Phone.press("Logout");
    }
}
