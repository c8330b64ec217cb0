// Stand-in written for this project: plays one or more DLNA TVs (UPnP media renderers) for tests
// and the start. Answers SSDP M-SEARCH on 127.0.0.1:<ssdpPort>, serves each TV's description on
// its own loopback address, accepts the AVTransport actions, fetches each URI it is sent and
// prints one line per action. Plain Java (JDK HTTP server), no Android.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInTv {
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final Map<String, Tv> tvs = new ConcurrentHashMap<>();
    private final int ssdpPort;
    private DatagramSocket socket;

    public StandInTv(int ssdpPort) {
        this.ssdpPort = ssdpPort;
    }

    /** Starts a TV's HTTP server on loopbackIp (e.g. "127.0.0.2"), free port. */
    public void addTv(String friendlyName, String loopbackIp) throws IOException {
        Tv tv = new Tv(friendlyName, loopbackIp);
        tv.server = HttpServer.create(new InetSocketAddress(loopbackIp, 0), 0);
        tv.server.createContext("/", tv::handle);
        tv.server.start();
        tvs.put(friendlyName, tv);
    }

    /** The TV stops answering M-SEARCH and its HTTP server closes; its log stays readable. */
    public void removeTv(String friendlyName) {
        Tv tv = tvs.get(friendlyName);
        if (tv != null && !tv.gone) {
            tv.gone = true;
            tv.server.stop(0);
        }
    }

    /** Opens the SSDP socket on 127.0.0.1:ssdpPort and answers M-SEARCH in a daemon thread. */
    public synchronized void start() throws IOException {
        final DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress("127.0.0.1", ssdpPort));
        socket = s;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    String q = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    if (q.startsWith("M-SEARCH") && (q.contains(RENDERER) || q.contains("ssdp:all"))) {
                        for (Tv tv : tvs.values()) {
                            if (tv.gone) {
                                continue;
                            }
                            // Each answer names MediaRenderer as ST even for ssdp:all, where a
                            // real device answers once per root device, device and service type.
                            byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://"
                                    + tv.ip + ":" + tv.server.getAddress().getPort() + "/description.xml\r\n"
                                    + "SERVER: StandIn/1.0 UPnP/1.0\r\nST: " + RENDERER + "\r\nUSN: " + tv.udn + "::"
                                    + RENDERER + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                            s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                        }
                    }
                } catch (IOException e) {
                    // closed by stop(), or one answer could not be sent
                }
            }
        }, "standin-ssdp");
        t.setDaemon(true);
        t.start();
    }

    /** Closes the SSDP socket and every TV. */
    public synchronized void stop() {
        if (socket != null) {
            socket.close();
        }
        for (String name : tvs.keySet()) {
            removeTv(name);
        }
    }

    /** The lines printed for that TV so far. */
    public List<String> log(String name) {
        Tv tv = tvs.get(name);
        synchronized (tv) {
            return new ArrayList<>(tv.log);
        }
    }

    /** STOPPED, PLAYING or PAUSED. */
    public String state(String name) {
        Tv tv = tvs.get(name);
        synchronized (tv) {
            return tv.state;
        }
    }

    public String currentUri(String name) {
        Tv tv = tvs.get(name);
        synchronized (tv) {
            return tv.uri;
        }
    }

    /** Status of the last URI fetch: 0 while none has finished, -1 if it could not connect. */
    public int lastFetchStatus(String name) {
        Tv tv = tvs.get(name);
        synchronized (tv) {
            return tv.fetchStatus;
        }
    }

    /** The TV's next SOAP actions, this many, answer with this HTTP status (e.g. 500) and change nothing. */
    public void failNext(String name, int status, int times) {
        Tv tv = tvs.get(name);
        synchronized (tv) {
            tv.failNext = status;
            tv.failTimes = times;
        }
    }

    private static class Tv {
        final String name, ip, udn;
        final List<String> log = new ArrayList<>();
        volatile HttpServer server;
        volatile boolean gone;
        String state = "STOPPED", uri;
        int fetchStatus, failNext, failTimes;
        long positionMs, playingSince;

        Tv(String name, String ip) {
            this.name = name;
            this.ip = ip;
            udn = "uuid:" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        synchronized void print(String line) {
            line = "[TV " + name + "] " + line;
            log.add(line);
            System.out.println(line);
        }

        void handle(HttpExchange ex) throws IOException {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            if (path.equals("/description.xml")) {
                // Only AVTransport is listed, where a real MediaRenderer also declares
                // ConnectionManager and RenderingControl; requests for the listed SCPD and event
                // URLs get 404 below.
                reply(ex, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                        + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                        + "<deviceType>" + RENDERER + "</deviceType><friendlyName>" + esc(name) + "</friendlyName>"
                        + "<manufacturer>StandIn</manufacturer><modelName>StandIn Renderer</modelName>"
                        + "<UDN>" + udn + "</UDN><serviceList><service><serviceType>" + AVT + "</serviceType>"
                        + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                        + "<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL>"
                        + "<eventSubURL>/AVTransport/event</eventSubURL></service></serviceList></device></root>");
                return;
            }
            String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION"));
            action = action.substring(action.indexOf('#') + 1).replace("\"", "").trim();
            if (!path.equals("/AVTransport/control") || !ex.getRequestMethod().equals("POST")) {
                reply(ex, 404, "");
                return;
            }
            String out = "";
            int status = 200;
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (failTimes > 0) {
                    status = failNext;
                    failTimes--;
                    print(action + " -> " + status);
                } else if (action.equals("SetAVTransportURI")) {
                    uri = unesc(tag(body, "CurrentURI"));
                    state = "STOPPED";
                    positionMs = 0;
                    fetchStatus = 0;
                    final String u = uri;
                    Thread t = new Thread(() -> fetch(u), "standin-fetch");
                    t.setDaemon(true);
                    t.start();
                } else if (action.equals("Play")) {
                    if (!state.equals("PLAYING")) {
                        playingSince = now;
                    }
                    state = "PLAYING";
                    print(action);
                } else if (action.equals("Pause")) {
                    positionMs = position(now);
                    state = "PAUSED";
                    print(action);
                } else if (action.equals("Stop")) {
                    state = "STOPPED";
                    positionMs = 0;
                    print(action);
                } else if (action.equals("Seek")) {
                    // The Unit argument is ignored and Target is always read as h:mm:ss with
                    // fractions, e.g. 0:01:30.5 gives 0, then 1000, then 1000*60+30500 = 90500 ms.
                    String target = tag(body, "Target");
                    long ms = 0;
                    for (String part : target.trim().split(":")) {
                        ms = ms * 60 + (long) (Double.parseDouble(part) * 1000);
                    }
                    positionMs = ms;
                    playingSince = now;
                    print(action + " " + target);
                } else if (action.equals("GetPositionInfo")) {
                    long s = position(now) / 1000;
                    // TrackDuration is always 0:00:00 and the position keeps rising while PLAYING
                    // with no end, where a real TV reports the media's length.
                    out = "<Track>1</Track><TrackDuration>0:00:00</TrackDuration><TrackURI>" + esc(uri)
                            + "</TrackURI><RelTime>" + String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                            + "</RelTime>";
                    print(action + " " + s + " s");
                } else {
                    // Every other action, including GetTransportInfo and GetMediaInfo that a real
                    // AVTransport must support, gets 500.
                    status = 500;
                    print(action + " unknown -> 500");
                }
            }
            // Failures get an empty body, not the SOAP fault with a UPnP error code that a real
            // device sends.
            reply(ex, status, status != 200 ? "" : "<?xml version=\"1.0\"?><s:Envelope"
                    + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + "Response xmlns:u=\""
                    + AVT + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
        }

        private long position(long now) {
            return positionMs + (state.equals("PLAYING") ? now - playingSince : 0);
        }

        /** GETs the URI as a TV would, then prints the SetAVTransportURI line with the outcome. */
        private void fetch(String u) {
            int status;
            long bytes = 0;
            String result;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(3000);
                c.setReadTimeout(10000);
                status = c.getResponseCode();
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                if (in != null) {
                    bytes = readAll(in).length;
                }
                c.disconnect();
                result = status + ", " + bytes + " bytes";
            } catch (IOException | RuntimeException e) {
                status = -1;
                result = "failed: " + e;
            }
            synchronized (this) {
                if (u.equals(uri)) {
                    fetchStatus = status;
                }
                print("SetAVTransportURI " + u + " -> " + result);
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        OutputStream o = ex.getResponseBody();
        o.write(b);
        o.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String tag(String xml, String name) {
        int a = xml.indexOf("<" + name + ">"), b = xml.indexOf("</" + name + ">");
        return a < 0 || b < a ? "" : xml.substring(a + name.length() + 2, b);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
