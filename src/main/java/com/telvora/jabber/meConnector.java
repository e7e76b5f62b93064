/*
 * Opens a socket to server:port through the MIDP Connector and keeps its input and output streams
 * for JabberStream to read and write. close() shuts the input, the output and then the connection,
 * printing an IOException instead of throwing it.
 */
package com.telvora.jabber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The phone's socket to a Jabber server, opened through the MIDP Connector.
 */
public class meConnector {
    private String server;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;

    /**
     * @throws IOException when the server can't be reached
     */
    public meConnector(String server, int port) throws IOException {
        this.server = server;
        // Any IOException from opening the socket or either stream goes to the constructor's
        // caller.
        connection = (StreamConnection) Connector.open("socket://" + server + ":" + port);
        in = connection.openInputStream();
        out = connection.openOutputStream();
    }

    public String getServer() {
        return server;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        try {
            in.close();
            out.close();
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
