// Stand-in written for this project: replaces the Connect SDK's DiscoveryManager with plain SSDP
// discovery of DLNA media renderers. Sends M-SEARCH every 2 s to the system property
// "connectsdk.ssdp.target" ("host:port", default the UPnP multicast group), fetches each answer's
// description and keeps one device per IP; a device missing 3 rounds in a row is removed.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.command.ServiceCommandError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class DiscoveryManager {
    private static final String ST = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final int INTERVAL_MS = 2000, MISSED_ROUNDS = 3;
    private static DiscoveryManager instance;

    private final Map<String, ConnectableDevice> devices = new ConcurrentHashMap<>();
    private final Map<String, Integer> missed = new HashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Thread thread;
    private volatile DatagramSocket socket;

    /** Creates the singleton, stopping the previous one's thread. */
    public static synchronized void init(Context context) {
        if (instance != null) {
            instance.stop();
        }
        instance = new DiscoveryManager();
    }

    /**
     * This stub returns null before init, while the Connect SDK throws an Error.
     */
    public static synchronized DiscoveryManager getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "ssdp-discovery");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    /** Adds the listener once; every call tells it of the devices known so far. */
    public void addListener(final DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    for (ConnectableDevice d : devices.values()) {
                        listener.onDeviceAdded(DiscoveryManager.this, d);
                    }
                }
            }
        });
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * This stub always returns a new empty list. The Connect SDK returns the filters set on the
     * manager.
     */
    public List<String> getCapabilityFilters() {
        return new ArrayList<>();
    }

    public Map<String, ConnectableDevice> getCompatibleDevices() {
        return new HashMap<>(devices);
    }

    private boolean running() {
        return thread == Thread.currentThread();
    }

    private void loop() {
        DatagramSocket socket = null;
        boolean failed = false;
        while (running()) {
            long end = System.currentTimeMillis() + INTERVAL_MS;
            Set<String> seen = new HashSet<>();
            try {
                if (socket == null) {
                    socket = new DatagramSocket();
                    this.socket = socket;
                }
                String[] target = System.getProperty("connectsdk.ssdp.target", "239.255.255.250:1900").split(":");
                byte[] q = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target[0] + ":" + target[1]
                        + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + ST + "\r\n\r\n").getBytes("UTF-8");
                socket.send(new DatagramPacket(q, q.length, InetAddress.getByName(target[0]), Integer.parseInt(target[1])));
                failed = false;
                byte[] buf = new byte[4096];
                for (long left; running() && (left = end - System.currentTimeMillis()) > 0; ) {
                    socket.setSoTimeout((int) left);
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    found(new String(p.getData(), 0, p.getLength(), "UTF-8"), seen);
                }
            } catch (IOException | RuntimeException e) {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                if (!running()) {
                    break;
                }
                if (!failed) {
                    // Listeners drop their lists, so the devices are found afresh once it works.
                    failed = true;
                    devices.clear();
                    missed.clear();
                    post(3, null, new ServiceCommandError(String.valueOf(e)));
                }
                sleep(end - System.currentTimeMillis());
                continue;
            }
            for (String ip : new ArrayList<>(devices.keySet())) {
                if (seen.contains(ip)) {
                    continue;
                }
                Integer n = missed.get(ip);
                n = n == null ? 1 : n + 1;
                missed.put(ip, n);
                if (n >= MISSED_ROUNDS && running()) {
                    missed.remove(ip);
                    post(2, devices.remove(ip), null);
                }
            }
        }
        if (socket != null) {
            socket.close();
        }
    }

    /** Handles one SSDP answer: fetches its description, adds or updates the device. */
    private void found(String answer, Set<String> seen) {
        String location = null;
        for (String line : answer.split("\r?\n")) {
            if (line.toLowerCase().startsWith("location:")) {
                location = line.substring(9).trim();
            }
        }
        try {
            String ip = new URL(location).getHost();
            if (!running() || seen.contains(ip)) {
                return;
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(Util.get(location))));
            String controlUrl = null;
            NodeList services = doc.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element s = (Element) services.item(i);
                String type = text(s, "serviceType");
                if (type != null && type.contains(":AVTransport:")) {
                    controlUrl = new URL(new URL(location), text(s, "controlURL")).toString();
                }
            }
            String name = text(doc.getDocumentElement(), "friendlyName");
            String model = text(doc.getDocumentElement(), "modelName");
            String udn = text(doc.getDocumentElement(), "UDN");
            seen.add(ip);
            missed.put(ip, 0);
            ConnectableDevice device = devices.get(ip);
            if (device == null) {
                device = new ConnectableDevice(ip);
                device.update(location, name, model, udn, controlUrl);
                devices.put(ip, device);
                post(0, device, null);
            } else if (device.update(location, name, model, udn, controlUrl)) {
                post(1, device, null);
            }
        } catch (Exception e) {
            // No LOCATION, an unreachable or unreadable description: the device counts as unseen.
        }
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    /** Tells the listeners on the main thread: what 0 added, 1 updated, 2 removed, 3 failed. */
    private void post(final int what, final ConnectableDevice device, final ServiceCommandError error) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (DiscoveryManagerListener l : listeners) {
                    if (what == 0) {
                        l.onDeviceAdded(DiscoveryManager.this, device);
                    } else if (what == 1) {
                        l.onDeviceUpdated(DiscoveryManager.this, device);
                    } else if (what == 2) {
                        l.onDeviceRemoved(DiscoveryManager.this, device);
                    } else {
                        l.onDiscoveryFailed(DiscoveryManager.this, error);
                    }
                }
            }
        });
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
