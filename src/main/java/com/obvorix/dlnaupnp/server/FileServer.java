package com.obvorix.dlnaupnp.server;

import android.util.Log;

import com.obvorix.dlnaupnp.utilities.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the phone's files to the TV: every cast URL is this phone's address, port
 * {@link Constants#PORT} and the file's absolute path.
 */
public class FileServer extends NanoHTTPD {
    private static final String LOG = "FILE_SERVER";
    private static FileServer running;

    public FileServer() {
        super(Constants.PORT);
    }

    /**
     * Starts the server once per process; the Application can be created more than once.
     */
    public static synchronized void startOnce() {
        if (running != null) {
            return;
        }
        try {
            FileServer server = new FileServer();
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            running = server;
        } catch (IOException e) {
            Log.e(LOG, "Cannot start the file server", e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(session.getUri());
        if (file.isFile()) {
            try {
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                        new FileInputStream(file), file.length());
            } catch (IOException e) {
                Log.e(LOG, "Cannot read " + file, e);
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
