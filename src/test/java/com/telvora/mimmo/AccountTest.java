/*
 * Drives the phone client screen by screen, pressing commands, typing into fields and choosing
 * options, while Peer accounts on the local test server act as the other party. Each test checks
 * what a screen shows, what the record store keeps, or which presences a peer receives; expected
 * screen texts list the items separated by '|'.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.Peer;
import com.telvora.jabber.datablocks.Message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Intro and About, the saved account, new accounts, settings, pause and exit.
 */
public class AccountTest {

    @Test
    public void introWelcomesWithTheLogoAndAboutTellsWhoMadeIt() throws Exception {
        Phone.startBehindCheck();
        Form intro = (Form) Phone.current();
        assertEquals("Welcome!\nPlease press login to start or press menu for options|",
                     Phone.text(intro));
        // The intro's second item must be an image item holding the logo.
        assertNotNull(((ImageItem) intro.get(1)).getImage());
        Phone.press("About");
        Alert about = (Alert) Phone.waitFor("uMessenger 1.0");
        assertEquals("www.messenger-demo.example uMessenger\nCopyright (c) 2001, Jane Doe. " +
                     "All rights reserved.\nThis software contains a modified version of " +
                     "KvmJab, Copyright 2000 John Roe.", Phone.text(about));
        assertNotNull(about.getImage());
        Phone.press("OK");
        Phone.waitFor("uMessenger");
    }

    @Test
    public void savedAccountComesBackAtTheNextLoginAndStart() throws Exception {
        Phone.loginNewAccount();
        Phone.press("Logout");
        Phone.nextStartBehindCheck();
        Phone.press("Login");
        // At this login the form comes back with the user, the password, the server and yes, as
        // they were saved at the first login.
        assertEquals(Phone.user + "|pw|localhost|yes|", Phone.text(Phone.waitFor("Login")));
        Phone.choose("no");
        Phone.press("Login");
        Phone.waitFor("Contacts");
        // Opening with false throws when the store is missing, so this also checks that the login
        // created it.
        RecordStore account = RecordStore.openRecordStore("mimaccount", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(
            account.getRecord(account.enumerateRecords(null, null, false).nextRecordId())));
        // After logging in with no chosen, the record holds the user, the server and an empty
        // string.
        assertEquals(Phone.user + "|localhost||", record.readUTF() + "|" + record.readUTF() +
                     "|" + record.readUTF() + "|");
        account.closeRecordStore();
        Phone.press("Logout");
        Phone.waitFor("uMessenger");
        Phone.press("Login");
        // The form now shows an empty password field, still with yes chosen.
        assertEquals(Phone.user + "||localhost|yes|", Phone.text(Phone.waitFor("Login")));
        Phone.press("Cancel");
        Phone.nextStartBehindCheck();
        Phone.press("Login");
        // The same values after the next start show that they are read back from the record store.
        assertEquals(Phone.user + "||localhost|yes|", Phone.text(Phone.waitFor("Login")));
        Phone.press("Cancel");
    }

    @Test
    public void newAccountIsRegisteredAndLogsIn() throws Exception {
        Phone.startBehindCheck();
        Phone.press("New account");
        Form form = (Form) Phone.waitFor("New account");
        Phone.type("Jabber server", "localhost");
        Phone.press("Submit");
        Phone.waitForText(form, "Choose a username and password", true);
        // The nanoTime suffix, at most eight digits, keeps the username new on each run, as
        // Peer.newAccount does.
        String user = "dora" + System.nanoTime() % 100000000;
        Phone.type("Username *", user);
        Phone.type("Password *", "pw");
        // Confirm differs from the password, so this Register must fail and leave the form open
        // for a retry.
        Phone.type("Confirm *", "wp");
        Phone.press("Register");
        assertEquals("Check username and password!", Phone.text(Phone.waitFor("Registration error")));
        Phone.press("OK");
        Phone.waitFor("New account");
        Phone.type("Confirm *", "pw");
        Phone.press("Register");
        assertEquals("You have a new account on localhost",
                     Phone.text(Phone.waitFor("Registration OK")));
        Phone.press("OK");
        Phone.waitFor("uMessenger");
        Phone.press("Exit");
        // Exit must end the MIDlet that the test started.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.nextStartBehindCheck();
        Phone.login(user, "pw");
        Phone.press("Logout");
    }

    @Test
    public void settingsAreAppliedStoredAndLoadedAtTheNextStart() throws Exception {
        Peer bob = Peer.loginNewAccount("bob");
        List contacts = Phone.loginNewAccount();
        Phone.press("Settings");
        Phone.waitFor("Settings");
        Phone.type("Max msgs", "7");
        Phone.choose("online contacts");
        Phone.choose("JIDs");
        Phone.press("Save");
        Phone.waitFor("Contacts");
        // Only the account's own entry is listed, labelled by its JID with the resource in
        // brackets.
        assertEquals("* " + Phone.user + "@localhost (JavaPhone)|", Phone.text(contacts));
        bob.stream.send(new Message(Phone.user + "@localhost", "hi"));
        Phone.press("Chat");
        // Bob's message must show on the chat screen after his address.
        Phone.waitForText(Phone.waitFor("Chat"), bob.user + "@localhost> hi|", true);
        Phone.press("Settings");
        Phone.waitFor("Settings");
        Phone.type("Max msgs", "");
        Phone.press("Save");
        // An empty Max msgs is refused with an Exception alert, and Cancel then leaves the saved
        // settings as they were.
        Phone.waitFor("Exception");
        Phone.press("OK");
        Phone.waitFor("Settings");
        Phone.press("Cancel");
        Phone.waitFor("Chat");
        Phone.press("Logout");

        Phone.nextStartBehindCheck();
        Phone.press("Settings");
        String settings = Phone.text(Phone.waitFor("Settings"));
        // Only the first two items are checked: the stored maximum and the view choice.
        assertTrue(settings, settings.startsWith("7|online contacts|"));
        Phone.press("Cancel");
        Phone.waitFor("uMessenger");
        Phone.waitForText(Phone.login(Phone.user, "pw"), "* " + Phone.user + "@localhost (JavaPhone)|", true);
        Phone.press("Logout");
    }

    @Test
    public void pauseSendsAwayAndExitLogsOut() throws Exception {
        Peer bob = Peer.loginNewAccount("bob");
        Phone.loginNewAccount();
        bob.stream.send(bob.parser.subscribe(Phone.user + "@localhost"));
        Phone.waitFor("Subscription request");
        // The Yes answer is what lets the away presence below reach bob.
        Phone.press("Yes");
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        JabberDataBlock presence;
        // Presences with no show child, such as a plain available one, are passed over; await
        // fails the test if none matches within ten seconds.
        do presence = bob.await("presence", null);
        while (presence.getChildBlock("show") == null);
        assertEquals("away", presence.getChildBlock("show").getText());
        Phone.press("Exit");
        // Exit must send an unavailable presence before the MIDlet ends.
        bob.await("presence", "unavailable");
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
