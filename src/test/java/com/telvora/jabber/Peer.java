package com.telvora.jabber;

import static org.junit.Assert.fail;

import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Login;
import com.telvora.jabber.datablocks.Presence;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The other party of a test: an account on the test server, driven through the project's own
 * JabberStream, JabberParser and datablocks.
 */
public class Peer implements JabberListener {
    public final JabberParser parser = new JabberParser();
    public final JabberStream stream;
    public final String user;
    private final Vector arrived = new Vector();
    private boolean begun;

    /**
     * Registers a new account user + a unique suffix, with this password.
     */
    public static String newAccount(String user, String password) throws Exception {
        user = user + System.nanoTime() % 100000000;
        Peer peer = new Peer(user);
        Hashtable fields = new Hashtable();
        fields.put("username", user);
        fields.put("password", password);
        peer.stream.send(peer.parser.register(fields, "localhost"));
        peer.await("iq", "result");
        peer.stream.close();
        return user;
    }

    /**
     * Logs in as user and sends an available presence.
     */
    public static Peer login(String user, String password) throws Exception {
        Peer peer = new Peer(user);
        peer.stream.send(new Login(user, password, "peer"));
        peer.await("iq", "result");
        peer.stream.send(new Presence());
        return peer;
    }

    /**
     * Logs in as a new account, user + a unique suffix, password "pw".
     */
    public static Peer loginNewAccount(String user) throws Exception {
        return login(newAccount(user, "pw"), "pw");
    }

    private Peer(String user) throws Exception {
        this.user = user;
        stream = new JabberStream(new meConnector("localhost", 5222));
        stream.setJabberListener(this);
        synchronized (this) {
            for (int i = 0; i < 100 && !begun; i++) wait(100);
        }
    }

    public synchronized void beginConversation() {
        begun = true;
        notifyAll();
    }

    public synchronized void blockArrived(JabberDataBlock data) {
        arrived.addElement(data);
        notifyAll();
    }

    public void connectionTerminated(Exception e) {
    }

    /**
     * @return the server's roster of this account: "jid nick~name subscription|" an item
     */
    public String roster() throws Exception {
        stream.send(parser.rosterRequest());
        Vector items = parser.getRoster((Iq) await("iq", "result"));
        StringBuffer roster = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            JID jid = (JID) items.elementAt(i);
            roster.append(jid.getJID() + ' ' + jid.getNick() + '~' + jid.getName() + ' ' +
                          jid.getSubscription() + '|');
        }
        return roster.toString();
    }

    /**
     * Waits up to ten seconds for a block with this tag and type (null: no type attribute),
     * and takes it and those before it.
     */
    public synchronized JabberDataBlock await(String tag, String type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            while (!arrived.isEmpty()) {
                JabberDataBlock block = (JabberDataBlock) arrived.elementAt(0);
                arrived.removeElementAt(0);
                String blockType = block.getAttribute("type");
                if (block.getTagName().equals(tag) &&
                    (type == null ? blockType == null : type.equals(blockType)))
                    return block;
            }
            wait(100);
        }
        fail("no " + tag + " of type " + type + " came to " + user);
        return null;
    }
}
