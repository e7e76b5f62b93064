/*
 * Shows a bounded log of chat lines, each labelled "sender> text", and keeps senders as a parallel
 * vector so that row i was written by senders element i. append adds at the bottom and insert at
 * the top, and both first trim rows so the total stays within maxMessages.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JID;
import com.telvora.jabber.JIDViewer;

import java.util.Vector;

import javax.microedition.lcdui.List;

/**
 * Extended the mobile List class to support incoming chat messages
 */
public class ChatList extends List implements JIDViewer {
    private int maxMessages;
    private boolean logged;
    private int JIDView;
    /**
     * Same length and order as the rows; every row added or deleted is mirrored here.
     */
    private Vector senders;

    public ChatList(String title) {
        super(title, List.IMPLICIT);
        logged = false;
        senders = new Vector();
        JIDView = 0;
        maxMessages = 5;
    }

    public void logged(boolean logged) {
        this.logged = logged;
        deleteAll();
    }

    public synchronized void append(JID jid, String msg) {
        String label = null;
        if (JIDView == 0)
            label = jid.getNick();
        else if (JIDView == 1)
            label = jid.getName();
        else
            label = jid.getJID();

        // Oldest rows go from the top until the new one fits, also after the limit is lowered.
        while (size() > 0 && size() >= maxMessages) {
            delete(0);
            senders.removeElementAt(0);
        }
        // A JID whose chosen label is null is shown as "admin".
        if (label == null) label = "admin";
        super.append(label+"> "+msg, null);
        senders.addElement(jid);
    }

    public synchronized void insert(JID jid, String msg) {
        String label = null;
        if (JIDView == 0)
            label = jid.getNick();
        else if (JIDView == 1)
            label = jid.getName();
        else
            label = jid.getJID();

        while (size() > 0 && size() >= maxMessages) {
            // Newest goes on top, so the bottom rows are the ones dropped.
            delete(size()-1);
            // After the row is deleted, size() is one less than the sender count, so it is exactly
            // the index of the last sender.
            senders.removeElementAt(size());
        }
        if (label == null) label = "admin";
        super.insert(0, label+"> "+msg, null);
        senders.insertElementAt(jid, 0);
    }

    public synchronized void deleteAll() {
        while (this.size() > 0) this.delete(0);
        senders.removeAllElements();
    }

    public JID getSelectedJID() {
        return (JID) senders.elementAt(getSelectedIndex());
    }

    public String getSelectedJIDString() {
        return ((JID) senders.elementAt(getSelectedIndex())).getJID();
    }

    public int getMaxMessages() {
        return maxMessages;
    }

    public void setMaxMessages(int maxMsgs) {
        // Values above 99 are cut to 99; a value of 0 or less makes the trim loops empty the list,
        // so each new message leaves a single row.
        if (maxMsgs > 99) this.maxMessages = 99;
        else this.maxMessages = maxMsgs;
    }

    public int getJIDView() {
        return JIDView;
    }

    public void setJIDView(int jIDView) {
        JIDView = jIDView;
    }

    //The chatlist can not be changed!
    public boolean isViewAll() {
        return true;
    }

    public void setViewAll(boolean viewAll) {
    }
}
