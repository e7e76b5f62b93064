/*
 * Drives chat on the emulated phone against a second account, bob, on the local server. Messages
 * the phone sends are checked on bob's stream. Messages bob sends are checked in the rows of the
 * Chat list, which Phone.text joins with a '|' after each row.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;

import com.telvora.jabber.Peer;
import com.telvora.jabber.datablocks.Message;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sending and receiving messages. In name order: Mimmo keeps the last recipient in a static,
 * so the test that starts with none goes first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * Fills the message box opened for this recipient, sends it and returns the Chat list the
     * phone goes back to. The caller must already have opened the box, by opening a contact or a
     * chat row.
     */
    private static List send(String to, String text) throws Exception {
        ((TextBox) Phone.waitFor("Message to " + to)).setString(text);
        Phone.press("Send");
        return (List) Phone.waitFor("Chat");
    }

    @Test
    public void messageNeedsAContactThenReachesIt() throws Exception {
        Peer bob = Peer.loginNewAccount("bob");
        List contacts = Phone.loginNewAccount();
        String alice = Phone.user;
        Phone.press("Chat");
        Phone.waitFor("Chat");
        // With no contact selected and no row to reply to, Send Msg brings an error alert instead
        // of a message box.
        Phone.press("Send Msg");
        assertEquals("Select a contact or a message to reply to!",
                     Phone.text(Phone.waitFor("Error")));
        Phone.press("OK");
        Phone.waitFor("Chat");
        Phone.press("Contacts");
        Phone.waitFor("Contacts");

        // bob asks to subscribe. Answering Yes puts him in the contact list as an 'x ' row.
        bob.stream.send(bob.parser.subscribe(alice + "@localhost"));
        Phone.waitFor("Subscription request");
        Phone.press("Yes");
        Phone.waitFor("Contacts");
        Phone.waitForText(contacts, "x " + bob.user, true);
        Phone.select(bob.user, true);
        Phone.waitFor("Message to " + bob.user);
        // Cancel on the message box goes back to Contacts without sending, and opening bob again
        // reopens the box.
        Phone.press("Cancel");
        Phone.waitFor("Contacts");
        Phone.select(bob.user, true);
        // The body holds XML special characters, so both checks show it travels and is displayed
        // as typed.
        List chat = send(bob.user, "hi <bob> & 'co'");
        assertEquals("hi <bob> & 'co'", ((Message) bob.await("message", "chat")).getBody());
        assertEquals(alice + "> hi <bob> & 'co'|", Phone.text(chat));
        Phone.press("Logout");
    }

    @Test
    public void receivedMessagesStackNewestFirstWithinMaxMsgs() throws Exception {
        Peer bob = Peer.loginNewAccount("bob");
        Phone.loginNewAccount();
        String alice = Phone.user, to = alice + "@localhost";
        Phone.press("Chat");
        List chat = (List) Phone.waitFor("Chat");
        bob.stream.send(new Message(to, "one"));
        bob.stream.send(new Message(to, "two <&'\">"));
        // Rows stack newest first, with 'two' above 'one'.
        Phone.waitForText(chat, bob.user + "> two <&'\">|" + bob.user + "> one|", true);

        // Opening a received row opens a reply box addressed to its sender, here bob.
        Phone.select("one", true);
        send(bob.user, "back");
        assertEquals("back", ((Message) bob.await("message", "chat")).getBody());

        // the limit lowered below the rows shown: the next message leaves just as many rows
        Phone.press("Settings");
        Phone.waitFor("Settings");
        // Before 'three' arrives there are three rows: back, two and one. With Max msgs at 2, the
        // list keeps only 'three' and 'back'.
        Phone.type("Max msgs", "2");
        Phone.press("Save");
        Phone.waitFor("Chat");
        bob.stream.send(new Message(to, "three"));
        Phone.waitForText(chat, bob.user + "> three|" + alice + "> back|", true);
        assertEquals(2, chat.size());

        // Once bob has logged out, 'late' cannot be delivered, and the phone shows a row of its
        // own marked Undelivered.
        bob.stream.send(bob.parser.logout());
        Phone.select("three", true);
        send(bob.user, "late");
        Phone.waitForText(chat, alice + "> Undelivered: ", true);
        // Clear empties the Chat list.
        Phone.press("Clear");
        assertEquals(0, chat.size());
        Phone.press("Logout");
    }
}
