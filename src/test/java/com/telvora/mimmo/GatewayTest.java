/*
 * Registers the phone user with the ICQ transport on icq.localhost through the Gateway screens. It
 * then checks that asking again reports the registration already made. The test logs in a fresh
 * account first and ends on Contacts with Logout.
 */
package com.telvora.mimmo;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Registering with a transport, the stand-in that stubs/ runs for icq.localhost.
 */
public class GatewayTest {

    /**
     * Opens Gateway, picks ICQ and presses New gateway on that form to ask the transport for its
     * fields. It returns the screen that is current right after, which may not yet show them.
     */
    private static Displayable askTransport() throws Exception {
        Phone.press("New gateway");
        Phone.waitFor("Gateway");
        Phone.choose("ICQ");
        Phone.press("New gateway");
        return Phone.current();
    }

    @Test
    public void gatewayRegistrationIsTakenAndKnownTheNextTime() throws Exception {
        Phone.loginNewAccount();
        Displayable form = askTransport();
        Phone.waitForText(form, "Enter your ICQ username and password.|", true);
        // Register with both fields empty brings a registration error and leaves the form open.
        Phone.press("Register");
        assertEquals("Check username and password!",
                     Phone.text(Phone.waitFor("Registration error")));
        Phone.press("OK");
        Phone.waitFor("Gateway");
        Phone.type("username", "1234");
        Phone.type("password", "secret");
        Phone.press("Register");
        assertEquals("You have registered on icq.localhost",
                     Phone.text(Phone.waitFor("Gateway OK")));
        Phone.press("OK");
        Phone.waitFor("Contacts");

        // A second request to the same transport goes straight to Registration OK instead of the
        // form.
        askTransport();
        assertEquals("Gateway already registered", Phone.text(Phone.waitFor("Registration OK")));
        Phone.press("OK");
        Phone.waitFor("Gateway");
        Phone.press("Cancel");
        Phone.waitFor("Contacts");
        Phone.press("Logout");
    }
}
