/*
 * Keeps the roster as a vector of JID objects and renders it into an implicit List screen. Roster
 * items arrive through updateList and presence changes through setPresence; neither one touches
 * the screen, so update() must be called afterwards to rebuild the rows. update() also rebuilds
 * viewOrder, which maps each row back to its JID in buddies, so the selection getters depend on it
 * having run. Contacts are matched by checking whether an incoming address contains a stored bare
 * user@host, so a full address with a resource still finds its entry.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JID;
import com.telvora.jabber.JIDViewer;
import com.telvora.jabber.datablocks.Presence;

import java.util.Vector;

import javax.microedition.lcdui.List;

public class BuddyList extends List implements JIDViewer {

    //########################################################################
    // FIELDS
    //########################################################################
    private Vector buddies;
    /**
     * Maps row index to buddies index, as Integer objects, filled by update() in the same order
     * the rows are appended.
     */
    private Vector viewOrder;
    /**
     * When false, update() lists only online contacts.
     */
    private boolean viewAll;
    /**
     * Label mode used by update(): 0 shows the nick, 1 the name, and any other value the full JID.
     */
    private int JIDView;

    //########################################################################
    // CONSTRUCTOR
    //########################################################################
    public BuddyList(String title) {
        super(title, List.IMPLICIT);
        buddies = new Vector();
        viewOrder = new Vector();
        viewAll = true;
        JIDView = 0;
    }

    //########################################################################
    // METHODS
    //########################################################################
    public synchronized void deleteAll() {
        while (this.size() > 0) this.delete(0);
        // Empties the roster as well as the visible rows, so later presence updates start from an
        // empty list and add new entries.
        buddies.removeAllElements();
    }

    public JID getSelectedJID() {
        // The selected row is translated through viewOrder because rows are grouped online first
        // and do not follow the order of buddies.
        int index = ((Integer) viewOrder.elementAt(getSelectedIndex())).intValue();
        return (JID) buddies.elementAt(index);
    }

    public String getSelectedJIDString() {
        int index = ((Integer) viewOrder.elementAt(getSelectedIndex())).intValue();
        return ((JID) buddies.elementAt(index)).getJID();
    }

    /**
     * Returns the position in buddies of the first entry whose user@host occurs inside the
     * argument, or -1; for example "bob@host/phone" finds an entry stored as bob@host.
     */
    public int indexOf(String userHost) {
        JID jid;
        for (int i = 0; i < buddies.size(); i++) {
            jid = (JID) buddies.elementAt(i);
            if (userHost.indexOf(jid.getUserHost()) != -1) return i;
        }
        return -1;
    }

    /**
     * Only the first matching entry decides: it counts as subscribed when its subscription is
     * "both" or "to", while a null subscription or no match gives false.
     */
    public boolean isSubscribed(String address) {
        String subscription;
        JID jid;
        for (int i = 0; i < buddies.size(); i++) {
            jid = (JID) buddies.elementAt(i);
            subscription = jid.getSubscription();
            if (address.indexOf(jid.getUserHost()) != -1) {
                if (subscription != null &&
                    (subscription.equals("both") || subscription.equals("to")))
                    return true;
                else return false;
            }
        }
        return false;
    }

    public void populating() {
        while (this.size() > 0) this.delete(0);
        // Placeholder row shown while the roster loads; the next update() clears it with the other
        // rows.
        this.append("Populating list...", null);
    }

    public JID searchJID(String jidString) {
        JID jid;
        for (int i = 0; i < buddies.size(); i++) {
            jid = (JID) buddies.elementAt(i);
            if (jidString.indexOf(jid.getUserHost()) != -1) {
                return jid;
            }
        }

        // An unknown address yields a fresh JID built from the string, which is returned but not
        // added to buddies.
        return new JID(jidString);
    }

    public synchronized void setPresence(Presence presence) {
        JID jid;
        int i;
        String type, jidString;
        boolean status;

        jidString = presence.getAttribute("from");

        // Presence from gateway addresses is dropped before any change is made.
        if (JID.isGateway(jidString)) return;

        boolean exist = false;

        type = presence.getAttribute("type");
        // A missing type counts as available and "unavailable" marks the contact offline; any
        // other type, such as a subscription request, leaves the roster unchanged.
        if (type == null || type.equals("available")) status = true;
        else if (type.equals("unavailable")) status = false;
        else return;

        // Search for buddy and updates it
        for (i = 0; i < buddies.size(); i++) {
                jid = (JID) buddies.elementAt(i);
            if (jidString.indexOf(jid.getUserHost()) != -1) {
                jid.setOnline(status);
                // The resource is taken from the full sender address, so the online label built in
                // update() shows the latest one.
                jid.setResource(JID.getResource(jidString));
                exist = true;
                break;
            }
        }
        // A sender not yet in the roster is added with the presence just received.
        if (!exist) buddies.addElement(new JID(jidString,status));
    }

    public synchronized void update() {
        JID jid;
        String subscription, res = null;
        StringBuffer labelBuffer;

        while (this.size() > 0) this.delete(0);
        if (buddies == null) {
            this.append("Roster empty.\nSelect command Add contact!", null);
            return;
        }

        // Add online buddies to the list
        viewOrder.removeAllElements();
        // First pass: online contacts with a user part, each prefixed "* " and followed by a
        // resource or transport tag.
        for (int i = 0; i < buddies.size(); i++) {
            jid = (JID) buddies.elementAt(i);
            // Don't add null usernames to the online list (TODO to fix)
            if (jid.getUser() != null && jid.isOnline()) {
                // Create the label with nick or jid
                labelBuffer = new StringBuffer("* ");
                if (JIDView == 0)
                    labelBuffer.append(jid.getNick());
                else if (JIDView == 1)
                    labelBuffer.append(jid.getName());
                else
                    labelBuffer.append(jid.getJID());

                // Append the transport label next to ID
                switch (jid.getType()) {
                    case 0:
                        res = jid.getResource();
                        break;
                    case 1:
                        res = "ICQ";
                        break;
                    case 2:
                        res = "Y!";
                        break;
                    case 3:
                        res = "MSN";
                        break;
                    case 4:
                        res = "AIM";
                        break;
                    default:
                        res = null;
                        break;
                }
                // Type 0 shows the contact's resource and types 1 to 4 a fixed tag; the suffix is
                // skipped when res is null, e.g. an online ICQ contact with nick Ann becomes "*
                // Ann (ICQ)".
                if (res != null) {
                    labelBuffer.append(" (");
                    labelBuffer.append(res);
                    labelBuffer.append(')');
                }
                this.append(labelBuffer.toString(), null);
                // Each appended row records the buddies index it came from, keeping viewOrder and
                // the rows the same length.
                viewOrder.addElement(new Integer(i));
            }
        }

        // Adds offline buddies to the list if viewAll is set
        if (viewAll) {
            // First add buddies to whom the user is subscribed
            for (int i = 0; i < buddies.size(); i++) {
                // Second pass: offline contacts with subscription "both" or "to", shown without a
                // prefix.
                jid = (JID) buddies.elementAt(i);
                subscription = jid.getSubscription();
                if (!jid.isOnline() && (subscription.equals("both")
                    || subscription.equals("to"))) {
                    if (JIDView == 0)
                        this.append(jid.getNick(), null);
                    else if (JIDView == 1)
                        this.append(jid.getName(), null);
                    else
                        this.append(jid.getJID(), null);
                    viewOrder.addElement(new Integer(i));
                }
            }
            // Then add buddies to whom the user is not subscribed
            for (int i = 0; i < buddies.size(); i++) {
                // Third pass: the remaining offline contacts, prefixed "x ". Example: buddies [A
                // offline "both", B online ICQ, C offline "none"] gives rows "* B (ICQ)", "A", "x
                // C" and viewOrder [1, 0, 2].
                jid = (JID) buddies.elementAt(i);
                subscription = jid.getSubscription();
                if (!jid.isOnline() && !subscription.equals("both")
                    && !subscription.equals("to")) {
                    if (JIDView == 0)
                        this.append("x "+jid.getNick(), null);
                    else if (JIDView == 1)
                        this.append("x "+jid.getName(), null);
                    else
                        this.append("x "+jid.getJID(), null);
                    viewOrder.addElement(new Integer(i));
                }
            }
        }
        return;
    }

    public synchronized void updateList(Vector ids) {
        JID jid, tmpJid;

        // Return if the ids vector is empty
        if (ids == null || ids.size() < 1) return;

        // Create the vector if did not exist
        if (buddies == null) buddies = new Vector();

        // Cycle for each ID in argument vector
        for (int i = 0; i < ids.size(); i++) {
            // Gateway entries are skipped, so they never enter buddies.
            jid = (JID) ids.elementAt(i);

            // Ignores gateways
            if (jid.isGateway()) {
                //TODO support gateways
                continue;
            }
            // Searches for buddy
            int index = indexOf(jid.getUserHost());

            // An unknown contact is appended whatever its subscription; a known one is removed
            // when its subscription is "remove" and replaced otherwise.
            if (index == -1) {
                // ID not found, add the new one
                buddies.addElement(jid);
            } else if (jid.getSubscription().equals("remove")) {
                buddies.removeElementAt(index);
            } else {
                // Update the ID
                tmpJid = (JID) buddies.elementAt(index);
                // The incoming JID replaces the stored one but first takes over its online flag
                // and resource, so presence received earlier survives a roster update.
                jid.setOnline(tmpJid.isOnline());
                jid.setResource(tmpJid.getResource());
                buddies.setElementAt(jid, index);
            }
        }
    }

    public int getJIDView() {
        return JIDView;
    }

    public void setJIDView(int jIDView) {
        JIDView = jIDView;
    }

    public boolean isViewAll() {
        return viewAll;
    }

    public void setViewAll(boolean viewAll) {
        this.viewAll = viewAll;
    }
}
