/*
 * Persists account details and display settings in two device record stores, each holding a single
 * record that is added on the first save and overwritten afterwards. Values are written with
 * DataOutputStream and must be read back in the same order and types by the matching load method.
 * Account data is cached in fields, and the loadX getters read the store lazily while username is
 * still null. Errors are printed and swallowed, so callers see null fields or an empty settings
 * table rather than exceptions.
 */
package com.telvora.mimmo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores and retrieves Mimmo persistent data
 */
public class MimmoStore {

    //########################################################################
    // FIELDS
    //########################################################################
    private String username;
    private String server;
    private String password;
    /**
     * Account record: username, server, password, autologin flag.
     */
    private RecordStore recordStore;
    /**
     * Settings record: maxMessages, viewNames, viewAll, serverPort.
     */
    private RecordStore settingsStore;

    //########################################################################
    // CONSTRUCTOR
    //########################################################################
    public MimmoStore() {
        username = null;
        server = null;
        password = null;
        recordStore = null;
        settingsStore = null;

        // Open the RecordStores
        try {
            // The true flag creates each store when it does not exist yet.
            recordStore = RecordStore.openRecordStore("mimaccount", true);
            settingsStore = RecordStore.openRecordStore("mimsettings", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    //########################################################################
    // METHODS
    //########################################################################
    public void close() {
        try {
            recordStore.closeRecordStore();
            settingsStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void saveAccountInfo(String username, String server, String pwd, boolean autologin) {
        this.username = new String(username);
        this.server = new String(server);
        this.password = new String(pwd);
        if (!autologin) this.password = null; // as loadAccountInfo() reads it back

        byte[] byteArray = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(username);
            dos.writeUTF(server);
            dos.writeUTF(autologin ? pwd : ""); // the password is stored only for autologin
            // The flag is written last; loadAccountInfo reads it after the password and sets the
            // password to null when the flag is false.
            dos.writeBoolean(autologin);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byteArray = baos.toByteArray();

        try {
            // The store only ever gets one record: it is added when the store is empty, and
            // otherwise the first enumerated record is overwritten.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
                recordStore.setRecord(re.nextRecordId(),byteArray,0,byteArray.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void loadAccountInfo() {
        ByteArrayInputStream bais;
        DataInputStream dis;
        RecordEnumeration re;

        // Return if there is no saved account
        try {
            // With no saved record the fields keep their values, so the loadX getters return null
            // and try the store again on their next call.
            if (recordStore.getNumRecords() == 0) return;
            re = recordStore.enumerateRecords(null, null, false);
            bais = new ByteArrayInputStream(recordStore.getRecord(re.nextRecordId()));
            dis = new DataInputStream(bais);

            username = dis.readUTF();
            server = dis.readUTF();
            password = dis.readUTF();
            boolean autologin = dis.readBoolean();
            // A false flag means the stored password is the empty placeholder, which is reported
            // as null.
            if (!autologin) password = null;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String loadUsername() {
        if (username == null) loadAccountInfo();
        return username;
    }

    public String loadServer() {
        // username is the cache marker for all three account values, because loadAccountInfo fills
        // them together.
        if (username == null) loadAccountInfo();
        return server;
    }

    public String loadPassword() {
        if (username == null) loadAccountInfo();
        return password;
    }

    public void saveSettings(int maxMessages, int viewNames, boolean viewAll, int serverPort) {
        byte[] byteArray = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Layout is int, int, boolean, int, which comes to 4+4+1+4 = 13 bytes; loadSettings
            // reads the same sequence.
            dos.writeInt(maxMessages);
            dos.writeInt(viewNames);
            dos.writeBoolean(viewAll);
            dos.writeInt(serverPort);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byteArray = baos.toByteArray();

        try {
            if (settingsStore.getNumRecords() == 0) {
                settingsStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
                settingsStore.setRecord(re.nextRecordId(),byteArray,0,byteArray.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public Hashtable loadSettings() {
        Hashtable settings = new Hashtable();
        int maxMessages, viewNames, serverPort;
        boolean viewAll;
        ByteArrayInputStream bais;
        DataInputStream dis;
        RecordEnumeration re;

        // Return if there are no saved settings
        try {
            // An empty table means no settings were saved, and callers must supply their own
            // defaults.
            if (settingsStore.getNumRecords() == 0) return settings;
            re = settingsStore.enumerateRecords(null, null, false);
            bais = new ByteArrayInputStream(settingsStore.getRecord(re.nextRecordId()));
            dis = new DataInputStream(bais);

            maxMessages = dis.readInt();
            viewNames = dis.readInt();
            viewAll = dis.readBoolean();
            serverPort = dis.readInt();

            // Entries are put only after all four reads succeed, so a short or unreadable record
            // also yields an empty table.
            settings.put("maxMessages", new Integer(maxMessages));
            settings.put("viewNames", new Integer(viewNames));
            settings.put("viewAll", new Boolean(viewAll));
            settings.put("serverPort", new Integer(serverPort));
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return settings;
    }
}
