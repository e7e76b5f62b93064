package com.telvora.mimmo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Two steps, as RegisterForm: the constructor asks which transport to register with. After
 * setFields() stores the transport's reply, confirm() swaps in the fields it asks for.
 */
public class GatewayForm extends Form {
    private static final String[] TRANSPORTS = { "ICQ", "Yahoo!", "MSN", "AIM" };
    private static final String[] HOSTS = { "icq.", "yahoo.", "msn.", "aim." };

    private ChoiceGroup transportCG;
    private String server;
    private String instructions;
    private String key;
    private boolean registered = false;
    private Hashtable fields = new Hashtable();
    /**
     * The TextFields that confirm() shows, one per field the transport asks for.
     */
    private Vector fieldTFs = new Vector();

    /**
     * @param serverName server whose domain names the transports, as ContactForm names them
     */
    public GatewayForm(String title, String serverName) {
        super(title);
        server = ContactForm.gatewayDomain(serverName);
        transportCG = new ChoiceGroup("Transport", ChoiceGroup.EXCLUSIVE, TRANSPORTS, null);
        this.append(transportCG);
    }

    /**
     * @return the JID of the chosen transport, for example "icq.jabber.org"
     */
    public String getTransport() {
        return HOSTS[transportCG.getSelectedIndex()] + server;
    }

    public boolean check() {
        Hashtable fields = getFields();
        String user = (String) fields.get("username");
        String pwd = (String) fields.get("password");
        return user != null && pwd != null && user.length() > 0 && pwd.length() > 0;
    }

    public void confirm() {
        while (this.size() > 0) this.delete(0);
        if (instructions != null) this.append(instructions);
        fieldTFs.removeAllElements();
        for (Enumeration e = fields.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.equals("instructions") || name.equals("key")) continue;
            TextField field = new TextField(name, (String) fields.get(name), 256,
                name.equals("password") ? TextField.PASSWORD : TextField.ANY);
            fieldTFs.addElement(field);
            this.append(field);
        }
    }

    public Hashtable getFields() {
        Hashtable fields = new Hashtable();
        for (int i = 0; i < fieldTFs.size(); i++) {
            TextField field = (TextField) fieldTFs.elementAt(i);
            fields.put(field.getLabel(), field.getString());
        }
        if (key != null)
            fields.put("key", key);
        return fields;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setFields(Hashtable fields) {
        this.fields = fields;
        this.key = (String) fields.get("key");
        this.instructions = (String) fields.get("instructions");
        this.registered = fields.get("registered") != null;
    }
}
