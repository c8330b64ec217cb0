/*
 * Checks over real HTTP on loopback that the app's file server, started by the base class before
 * each test, answers a media file's absolute path with that file's exact bytes and a PNG content
 * type, and answers a path with no file behind it with 404.
 */
package com.obvorix.dlnaupnp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obvorix.dlnaupnp.CastTestBase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class FileServerTest extends CastTestBase {

    /** Cast URLs: the app's server answers a file's absolute path with its bytes and type, else 404. */
    @Test
    public void servesFilesByAbsolutePath() throws Exception {
        File photo = mediaFile("Camera/a.png");
        HttpURLConnection ok = get(photo.getAbsolutePath());
        assertEquals(200, ok.getResponseCode());
        assertEquals("image/png", ok.getContentType());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ok.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Copies the body in 8 KB chunks until read reports end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        assertArrayEquals(Files.readAllBytes(photo.toPath()), body.toByteArray());
        assertEquals(404, get(photo.getParent() + "/missing.png").getResponseCode());
    }

    private static HttpURLConnection get(String path) throws Exception {
        // The absolute path already starts with a slash, so it is appended to host and port as it
        // is.
        return (HttpURLConnection) new URL("http://127.0.0.1:12345" + path).openConnection();
    }
}
