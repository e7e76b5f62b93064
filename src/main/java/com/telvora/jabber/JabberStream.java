package com.telvora.jabber;

import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Message;
import com.telvora.jabber.datablocks.Presence;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * A client stream to a Jabber server. A thread reads the server's stream and tells the listener
 * of each top-level element; send() writes blocks to the server.
 */
public class JabberStream implements Runnable {
    private meConnector connector;
    private OutputStream out;
    private JabberListener listener;
    private volatile boolean closed;

    /**
     * Opens the stream to the connector's server and starts reading the answer.
     */
    public JabberStream(meConnector connector) throws IOException {
        this.connector = connector;
        out = connector.getOutputStream();
        write("<stream:stream to='" + connector.getServer() + "' xmlns='jabber:client' " +
              "xmlns:stream='http://etherx.jabber.org/streams'>");
        new Thread(this).start();
    }

    public synchronized void setJabberListener(JabberListener listener) {
        this.listener = listener;
        notifyAll();
    }

    /**
     * Waits until a listener is set: the reader may start before the caller sets it.
     */
    private synchronized JabberListener getJabberListener() throws InterruptedException {
        while (listener == null) wait();
        return listener;
    }

    public void send(JabberDataBlock block) throws IOException {
        write(block.toString());
    }

    /**
     * Ends the stream and closes the connection.
     */
    public void close() {
        closed = true;
        try {
            write("</stream:stream>");
        } catch (IOException e) {
            e.printStackTrace();
        }
        connector.close();
    }

    private synchronized void write(String xml) throws IOException {
        out.write(xml.getBytes("UTF-8"));
        out.flush();
    }

    public void run() {
        Exception reason = null;
        try {
            XmlPullParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(connector.getInputStream(), "UTF-8"));
            parser.nextTag(); // the server's stream:stream
            getJabberListener().beginConversation();
            for (int event = parser.next(); event != XmlPullParser.END_TAG &&
                     event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                JabberDataBlock block = readBlock(parser);
                if (!closed) getJabberListener().blockArrived(block); // none after close()
            }
        } catch (Exception e) {
            if (!closed) reason = e; // else the socket was closed under the reader on purpose
        }
        try {
            getJabberListener().connectionTerminated(reason);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the element the parser stands on, up to its end tag.
     */
    private static JabberDataBlock readBlock(XmlPullParser parser) throws Exception {
        String name = parser.getName();
        JabberDataBlock block;
        if (name.equals("iq")) block = new Iq();
        else if (name.equals("message")) block = new Message();
        else if (name.equals("presence")) block = new Presence();
        else block = new JabberDataBlock(name);
        for (int i = 0; i < parser.getAttributeCount(); i++)
            block.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) block.addChild(readBlock(parser));
            else if (event == XmlPullParser.TEXT) block.addText(parser.getText());
        }
        return block;
    }
}
