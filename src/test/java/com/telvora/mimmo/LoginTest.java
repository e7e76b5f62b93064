/*
 * Starts the MIDlet in the emulator and checks the ways into and out of a session. These are the
 * expired screen that a plain start shows, a good login and its logout, refused logins, and a port
 * with no server. Every test but the first starts behind the expiry check with nothing stored.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.telvora.jabber.Peer;
import com.telvora.jabber.datablocks.Message;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, login and logout, through Mimmo's screens against the server from stubs/.
 */
public class LoginTest {

    @Test
    public void startShowsTheExpiredScreenAndExitEndsTheMidlet() throws Exception {
        // A plain start stops at the expired screen. Exit ends the MIDlet, so the emulator no
        // longer has it as current.
        Mimmo midlet = Phone.start();
        assertEquals("This demo version has expired! Please download a new version from " +
                     "www.messenger-demo.example|", Phone.text(Phone.current()));
        Phone.press("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void loginReachesContactsAndLogoutEndsTheSession() throws Exception {
        String user = Peer.newAccount("alice", "secret");
        Phone.startBehindCheck();
        List contacts = Phone.login(user, "secret");
        // presence sent: the server echoes it, and it shows as an online row
        Phone.waitForText(contacts, "* " + user + " (JavaPhone)", true);

        // bob logs in before the logout so that afterwards he can test whether the phone's session
        // is gone.
        Peer bob = Peer.loginNewAccount("bob");
        Phone.press("Logout");
        Phone.waitFor("uMessenger");
        // Logout empties the contact list and returns to the intro screen.
        assertEquals(0, contacts.size());
        // the stream is closed: the server has no such session any more
        bob.stream.send(new Message(user + "@localhost/JavaPhone", "still there?"));
        bob.await("message", "error");
    }

    @Test
    public void loginIsRefusedWithoutPasswordAndWithAWrongOne() throws Exception {
        String user = Peer.newAccount("carol", "right");
        Phone.startBehindCheck();
        Phone.press("Login");
        Displayable loginForm = Phone.waitFor("Login");
        Phone.type("Username *", user);
        Phone.press("Login");
        // Without a password the form refuses before connecting.
        assertEquals("Insert username and password!", Phone.text(Phone.waitFor("Error")));
        Phone.press("OK");
        Phone.waitFor("Login");
        Phone.type("Password *", "wrong");
        Phone.type("Server", "localhost");
        Phone.press("Login");
        // A wrong password shows the server's reason, not-authorized, in the alert, and the login
        // form notes the abort.
        assertEquals("not-authorized", Phone.text(Phone.waitFor("Error")));
        Phone.waitForText(loginForm, "Login aborted!", true);
        Phone.press("OK");
        Phone.waitFor("Login");
        Phone.press("Cancel");
        Phone.waitFor("uMessenger");
    }

    @Test
    public void noServerListeningShowsConnectionFailed() throws Exception {
        Phone.startBehindCheck();
        Phone.press("Settings");
        Phone.waitFor("Settings");
        // The saved port is used by the next login. Nothing answers on 5299, so the connect fails
        // and the phone goes back to the intro screen with a notice.
        Phone.type("Server Port:", "5299");
        Phone.press("Save");
        Phone.waitFor("uMessenger");
        Phone.press("Login");
        Phone.waitFor("Login");
        Phone.type("Username *", "nobody");
        Phone.type("Password *", "pw");
        Phone.type("Server", "localhost");
        Phone.press("Login");
        Phone.waitForText(Phone.waitFor("uMessenger"), "Connection failed! Retry later.", true);
    }
}
