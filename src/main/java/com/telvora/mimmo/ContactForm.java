package com.telvora.mimmo;

import com.telvora.jabber.JID;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form to add or modify a contact
 */
public class ContactForm extends Form {
    private TextField usernameTF, serverTF, nameTF, nickTF;
    private int contactType;
    private String server;

    /**
     * GUI constructor for new contact
     * @param type contact type (from JID)
     * @param serverName server whose domain is used for gateway contacts
     */
    public ContactForm(int type, String serverName) {
        super("Contact");
        contactType = type;
        String domain = gatewayDomain(serverName);

        // Create the GUI part depending on contact type
        if (type == 0) {
            setTitle("Jabber contact");
            usernameTF = new TextField("User *", "", 256, TextField.ANY);
            serverTF = new TextField("Server", "", 256, TextField.ANY);
            this.append(usernameTF);
            this.append(serverTF);
        } else if (type == 1) {
            setTitle("ICQ contact");
            // ICQ numbers are digits only, up to 16.
            usernameTF = new TextField("ICQ# *", "", 16, TextField.NUMERIC);
            server = "icq."+domain;
            this.append(usernameTF);
        } else if (type == 2) {
            setTitle("Yahoo! Messenger contact");
            usernameTF = new TextField("User *", "", 256, TextField.ANY);
            server = "yahoo."+domain;
            this.append(usernameTF);
        } else if (type == 3) {
            setTitle("MSN contact");
            usernameTF = new TextField("User *", "", 256, TextField.ANY);
            server = "msn."+domain;
            this.append(usernameTF);
        } else if (type == 4) {
            setTitle("AIM contact");
            usernameTF = new TextField("Screen *", "", 256, TextField.ANY);
            server = "aim."+domain;
            this.append(usernameTF);
        }

        nameTF = new TextField("Name", "", 64, TextField.ANY);
        nickTF = new TextField("Nick", "", 64, TextField.ANY);
        this.append(nameTF);
        this.append(nickTF);
    }

    /**
     * Drops the first label of the server name. For example, "a.jabber.org" gives
     * "jabber.org". For "jabber.org" the rest, "org", has no dot, so the whole name is kept
     * and ICQ gets "icq.jabber.org".
     * @return the domain that gateway hosts (icq., yahoo., msn., aim.) are named under
     */
    static String gatewayDomain(String serverName) {
        String domain = serverName.substring(serverName.indexOf('.')+1);
        if (domain.indexOf('.') == -1) domain = serverName;
        return domain;
    }

    /**
     * GUI contructor for editing existing contact
     * @param jid JID of the existing contact
     */
    public ContactForm(JID jid) {
        super("Contact");
        contactType = jid.getType();

        // Creates GUI component depending on contact type
        if (contactType == 0) {
            setTitle("Jabber contact");
            usernameTF = new TextField("User *", jid.getUser(),
                256, TextField.ANY);
            serverTF = new TextField("Server", jid.getHost(),
                256, TextField.ANY);
            this.append(usernameTF);
            this.append(serverTF);
        } else if (contactType == 1) {
            setTitle("ICQ contact");
            usernameTF = new TextField("ICQ# *", jid.getUser(),
                16, TextField.NUMERIC);
            // When editing, the gateway host is kept from the existing contact.
            server = jid.getHost();
            this.append(usernameTF);
        } else if (contactType == 2) {
            setTitle("Yahoo! contact");
            usernameTF = new TextField("User *", jid.getUser(),
                256, TextField.ANY);
            server = jid.getHost();
            this.append(usernameTF);
        } else if (contactType == 3) {
            setTitle("MSN contact");
            usernameTF  = new TextField("User *", jid.getUser(),
                256, TextField.ANY);
            server = jid.getHost();
            this.append(usernameTF);
        } else if (contactType == 4) {
            setTitle("AIM contact");
            usernameTF  = new TextField("User *", jid.getUser(),
                256, TextField.ANY);
            server = jid.getHost();
            this.append(usernameTF);
        }

        nameTF = new TextField("Name", jid.getName(), 64, TextField.ANY);
        nickTF = new TextField("Nick", jid.getNick(), 64, TextField.ANY);
        this.append(nameTF);
        this.append(nickTF);
    }

    /**
     * @return the form parameters as a JID
     */
    public JID getJID() {
        String userHost, nameNick;

        //if is a Jabber id, get the server name from GUI TextField
        if (contactType == 0) {
            server = serverTF.getString();
            // A server field shorter than 4 characters falls back to jabber.org.
            if (server == null || server.length() < 4)
                server = "jabber.org";
        }

        userHost = usernameTF.getString() +'@'+ server;
        // Nick comes first, then '~', then name, for example "bob~Bob Smith".
        nameNick = nickTF.getString() +'~'+ nameTF.getString();

        return new JID(userHost, nameNick);
    }
}
