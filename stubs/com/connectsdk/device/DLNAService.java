// Stand-in written for this project: replaces the Connect SDK's DLNA service. Sends UPnP
// AVTransport SOAP actions to the renderer, one at a time in call order on a worker thread.
package com.connectsdk.device;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Unlike the Connect SDK's public DLNAService in com.connectsdk.service, this one is
 * package-private, is built from a ConnectableDevice, posts every AVTransport action to that
 * device's controlUrl, and offers no volume or playlist control. Results reach listeners through
 * the main looper, and a null listener is skipped.
 */
class DLNAService extends DeviceService implements MediaPlayer, MediaControl {
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private final ConnectableDevice device;
    private final ThreadPoolExecutor executor;

    DLNAService(final ConnectableDevice device) {
        this.device = device;
        executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "dlna-" + device.getIpAddress());
                        t.setDaemon(true);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    void execute(Runnable r) {
        executor.execute(r);
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        launch(mediaInfo, listener);
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        launch(mediaInfo, listener);
    }

    private void launch(final MediaInfo info, final LaunchListener listener) {
        String mime = info.getMimeType();
        String kind = mime.startsWith("image") ? "imageItem" : mime.startsWith("audio") ? "audioItem" : "videoItem";
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>" + esc(info.getTitle()) + "</dc:title>"
                + "<dc:description>" + esc(info.getDescription()) + "</dc:description>"
                + "<upnp:class>object.item." + kind + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + esc(mime) + ":*\">" + esc(info.getUrl()) + "</res></item></DIDL-Lite>";
        final String args = "<CurrentURI>" + esc(info.getUrl()) + "</CurrentURI><CurrentURIMetaData>" + esc(didl)
                + "</CurrentURIMetaData>";
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    call("SetAVTransportURI", args);
                    call("Play", "<Speed>1</Speed>");
                    // The launch session here is empty; the Connect SDK's DLNA launch records its
                    // service and a media session type in it.
                    reply(listener, new MediaLaunchObject(new LaunchSession(), DLNAService.this), null);
                } catch (ServiceCommandError e) {
                    reply(listener, null, e);
                }
            }
        });
    }

    @Override
    public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
        send("Stop", "", listener);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        send("Play", "<Speed>1</Speed>", listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        send("Pause", "", listener);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        send("Stop", "", listener);
    }

    @Override
    public void seek(long positionMs, ResponseListener<Object> listener) {
        long s = positionMs / 1000;
        String target = String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        send("Seek", "<Unit>REL_TIME</Unit><Target>" + target + "</Target>", listener);
    }

    @Override
    public void getPosition(final PositionListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = call("GetPositionInfo", "");
                    int a = body.indexOf("<RelTime>"), b = body.indexOf("</RelTime>");
                    long ms = 0;
                    try {
                        for (String part : body.substring(a + 9, b).trim().split(":")) {
                            ms = ms * 60 + (long) (Double.parseDouble(part) * 1000);
                        }
                    } catch (RuntimeException e) {
                        throw new ServiceCommandError("Bad RelTime: " + e);
                    }
                    reply(listener, ms, null);
                } catch (ServiceCommandError e) {
                    reply(listener, null, e);
                }
            }
        });
    }

    private void send(final String action, final String args, final ResponseListener<Object> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    reply(listener, (Object) call(action, args), null);
                } catch (ServiceCommandError e) {
                    reply(listener, null, e);
                }
            }
        });
    }

    /** Posts one SOAP action to the control URL; returns the response body. */
    private String call(String action, String args) throws ServiceCommandError {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + AVT + "\"><InstanceID>0</InstanceID>" + args
                + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(device.controlUrl).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"" + AVT + "#" + action + "\"");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (c.getResponseCode() != 200) {
                throw new ServiceCommandError(c.getResponseMessage());
            }
            return Util.read(c.getInputStream());
        } catch (IOException | RuntimeException e) {
            throw new ServiceCommandError(String.valueOf(e));
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static <T> void reply(final ResponseListener<T> listener, final T value, final ServiceCommandError error) {
        if (listener == null) {
            return;
        }
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onSuccess(value);
                }
            }
        });
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
