package com.telvora.jabber;

/**
 * A Jabber address user@host/resource, with what the roster tells of it: nick, name and
 * subscription, and whether it is online.
 */
public class JID {
    private String user;
    private String host;
    private String resource;
    /**
     * As the roster item's name gave them; the getters fall back to the user part.
     */
    String nick;
    String name;
    /**
     * "none" until a roster item says otherwise; never null.
     */
    String subscription = "none";
    private boolean online;

    /**
     * @param jid user@host/resource; the user and the resource may be left out
     */
    public JID(String jid) {
        resource = getResource(jid);
        String userHost = resource == null ? jid : jid.substring(0, jid.indexOf('/'));
        int at = userHost.indexOf('@');
        user = at == -1 ? null : userHost.substring(0, at);
        host = userHost.substring(at + 1);
    }

    public JID(String jid, boolean online) {
        this(jid);
        this.online = online;
    }

    /**
     * @param nameNick "nick~name" as ContactForm composes it; without '~' it is both
     */
    public JID(String userHost, String nameNick) {
        this(userHost);
        if (nameNick != null) {
            int tilde = nameNick.indexOf('~');
            nick = tilde == -1 ? nameNick : nameNick.substring(0, tilde);
            name = nameNick.substring(tilde + 1);
        }
    }

    /**
     * @return user@host, or the host alone for a server or a transport
     */
    public String getJID() {
        return getUserHost();
    }

    public String getUserHost() {
        return user == null ? host : user + '@' + host;
    }

    /**
     * @return the user part, null for a bare host
     */
    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * @return what follows the first '/', null when there is none
     */
    public static String getResource(String jid) {
        int slash = jid.indexOf('/');
        return slash == -1 ? null : jid.substring(slash + 1);
    }

    /**
     * @return the nick, else the user part
     */
    public String getNick() {
        return nick == null || nick.length() == 0 ? user : nick;
    }

    /**
     * @return the name, else the user part
     */
    public String getName() {
        return name == null || name.length() == 0 ? user : name;
    }

    public String getSubscription() {
        return subscription;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * @return 0 Jabber, 1 ICQ, 2 Yahoo!, 3 MSN, 4 AIM, from the host's first label
     */
    public int getType() {
        if (host.startsWith("icq.")) return 1;
        if (host.startsWith("yahoo.")) return 2;
        if (host.startsWith("msn.")) return 3;
        if (host.startsWith("aim.")) return 4;
        return 0;
    }

    /**
     * @return true for a transport (or server) itself: an address with no user part
     */
    public boolean isGateway() {
        return user == null;
    }

    public static boolean isGateway(String jid) {
        return new JID(jid).isGateway();
    }
}
