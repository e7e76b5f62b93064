package com.telvora.jabber;

/**
 * A screen that labels JIDs: 0 by nick, 1 by name, any other value by the JID itself.
 */
public interface JIDViewer {
    public int getJIDView();

    public void setJIDView(int jIDView);

    public boolean isViewAll();

    public void setViewAll(boolean viewAll);
}
