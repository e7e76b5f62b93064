/*
 * Drives a registration screen in stages. The constructor shows only the server field, connect()
 * appends a progress line, setFields() takes the server's reply (key, instructions, registered
 * flag), and confirm() replaces the screen with those instructions and the account fields. check()
 * and getFields() read the text fields that confirm() creates, so they need confirm() to have run
 * first.
 */
package com.telvora.mimmo;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class RegisterForm extends Form {

    //########################################################################
    // CONSTANTS
    //########################################################################
    public static final String SERVER = "jabber.org";
    public static final String SERVERLABEL = "Jabber server";

    //########################################################################
    // FIELDS
    //########################################################################
    private TextField regHostTF, regUserTF, regPwdTF, regPwd2TF, regEmailTF, regFirstTF, regLastTF, regNickTF;
    /**
     * Text from the server reply, shown at the top of the form by confirm().
     */
    private String instructions;
    /**
     * Included under "key" in getFields() when set.
     */
    private String key;
    private boolean registered = false;
    private Hashtable fields = new Hashtable();

    public RegisterForm(String title) {
        super(title);
        regHostTF = new TextField(SERVERLABEL, "", 256, TextField.ANY);
        this.append(regHostTF);
        this.append(SERVER);
    }

    //########################################################################
    // METHODS
    //########################################################################
    public boolean check() {
        String user = regUserTF.getString();
        String pwd = regPwdTF.getString();
        String pwd2 = regPwd2TF.getString();

        // Passes only when the username and both passwords are non-empty and the two passwords
        // match; "a", "pw", "pw" passes, but "a", "pw", "pW" does not.
        if (user != null && pwd != null && pwd2 != null &&
            user.length() > 0 && pwd.length() > 0 && pwd2.length() > 0 &&
            pwd.equals(pwd2))
            return true;
        else
            return false;
    }

    public void confirm() {

        // Delete the previous items
        while (this.size() > 0) this.delete(0);
        // Append the instructions from the server
        this.append(instructions);

        regUserTF = new TextField("Username *", "", 256, TextField.ANY);
        regPwdTF = new TextField("Password *", "", 64, TextField.ANY | TextField.PASSWORD);
        regPwd2TF = new TextField("Confirm *", "", 64, TextField.ANY | TextField.PASSWORD);
        regEmailTF = new TextField("Email", "", 64, TextField.EMAILADDR);
        regFirstTF = new TextField("First", "", 64, TextField.ANY);
        regLastTF = new TextField("Last", "", 64, TextField.ANY);
        regNickTF = new TextField("Nick", "", 64, TextField.ANY);
        this.append(regUserTF);
        this.append(regPwdTF);
        this.append(regPwd2TF);
        this.append(regEmailTF);
        this.append(regFirstTF);
        this.append(regLastTF);
        this.append(regNickTF);
    }

    public void connect() {
        this.append("\n\nConnecting to "+regHostTF.getString());
    }

    public Hashtable getFields() {
        // A fresh table is built from the text fields; the table stored by setFields() is not
        // consulted.
        Hashtable fields = new Hashtable();
        fields.put("username", regUserTF.getString());
        fields.put("password", regPwdTF.getString());
        fields.put("email", regEmailTF.getString());
        fields.put("first", regFirstTF.getString());
        fields.put("last", regLastTF.getString());
        fields.put("nick", regNickTF.getString());
        if (key != null)
            fields.put("key", key);
        return fields;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getKey() {
        return key;
    }

    public String getServer() {
        String server = regHostTF.getString();
        // Input of four characters or fewer falls back to SERVER, so "a.io" gives "jabber.org"
        // while "ab.io" is kept.
        if (server == null || server.length() <= 4)
            server = SERVER;
        return server;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setFields(Hashtable fields) {
        this.fields = fields;
        this.key = (String) fields.get("key");
        this.instructions = (String) fields.get("instructions");
        // Any value under "registered" counts as registered; only a missing key clears the flag.
        if (fields.get("registered") != null) this.registered = true;
        else this.registered = false;
    }

    public void setInstructions(String instructions) {
        this.instructions = new String(instructions);
    }

    public void setKey(String key) {
        this.key = new String(key);
    }
}
