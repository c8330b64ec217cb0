// Stand-in written for this project: replaces the Connect SDK's ConnectableDevice with one DLNA
// media renderer found by SSDP (keyed by IP), reached through its AVTransport service.
package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    private final String ipAddress;
    private volatile String location, friendlyName, modelName, id;
    volatile String controlUrl;
    private volatile boolean connected;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final DLNAService service = new DLNAService(this);

    public ConnectableDevice(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /** Called by discovery with the latest description; true if name or model changed. */
    public boolean update(String location, String friendlyName, String modelName, String id, String controlUrl) {
        boolean changed = this.location != null && (!eq(this.friendlyName, friendlyName) || !eq(this.modelName, modelName));
        this.location = location;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.id = id;
        this.controlUrl = controlUrl;
        return changed;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getId() {
        return id;
    }

    /**
     * This stub always returns "DLNA", even when not connected. The Connect SDK builds this name
     * from the device's services.
     */
    public String getConnectedServiceNames() {
        return "DLNA";
    }

    public boolean isConnected() {
        return connected;
    }

    /** Fetches the description on the device's worker; 200 makes the device ready. */
    public void connect() {
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Util.get(location);
                    connected = true;
                    notifyListeners(0, null);
                } catch (IOException | RuntimeException e) {
                    notifyListeners(2, new ServiceCommandError(String.valueOf(e)));
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        notifyListeners(1, null);
    }

    /** what: 0 ready, 1 disconnected, 2 connection failed; runs on the main thread. */
    private void notifyListeners(final int what, final ServiceCommandError error) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener l : listeners) {
                    if (what == 0) {
                        l.onDeviceReady(ConnectableDevice.this);
                    } else if (what == 1) {
                        l.onDeviceDisconnected(ConnectableDevice.this);
                    } else {
                        l.onConnectionFailed(ConnectableDevice.this, error);
                    }
                }
            }
        });
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public MediaPlayer getMediaPlayer() {
        return service;
    }
}
