/*
 * Stand-in for the DLNA cast SDK's media control point (no source or registry package).
 * - Discovery: instead of SSDP multicast, the renderers' description URLs are read from the setting
 *   "cast.renderers" (system property, comma separated, e.g. http://127.0.0.1:PORT/description.xml);
 *   they are checked every second: a new one is reported added, an unreachable one removed.
 * - Commands: DLNA commands (see DmrFunction) go to com.iqiyi.dlna.control.DlnaRequestHandler for the
 *   current device and the reply is the ActionResult's JSON form. The vendor's private command channel
 *   (JSON and byte commands) is not available: those commands get no reply (null / false).
 * - Events: a subscribed AVTransport service is polled (GetTransportInfo) and a change of its
 *   TransportState is delivered to the event listeners.
 * - resolveControlUri: serves the local file baseUri + controlUri over HTTP on the host address
 *   (org.cybergarage.net.HostInterface) and returns its URL.
 */
package com.iqiyi.dlna.lelink.common.controlpoint;

import com.iqiyi.dlna.control.DlnaRequestHandler;
import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.event.EventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaControlPoint {
    public static final String RENDERERS_SETTING = "cast.renderers";

    private final List<DeviceChangeListener> deviceListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Device> found = new LinkedHashMap<>();
    private final Map<Service, String> subscribed = new ConcurrentHashMap<>();
    private final Map<String, File> served = new ConcurrentHashMap<>();
    private DeviceType findType = DeviceType.ALL;
    private long timeout = 5000L;
    private boolean keepAlive;
    private volatile boolean running;
    private volatile Device currentDevice;
    private volatile boolean connected;
    private String baseUri = "";
    private ServerSocket fileServer;
    private long eventSeq;

    public void setFindDeviceType(DeviceType type) {
        this.findType = type;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void addDeviceChangeListener(DeviceChangeListener l) {
        deviceListeners.add(l);
        synchronized (found) {
            for (Device d : found.values()) l.deviceAdded(d);
        }
    }

    public void addEventListener(EventListener l) {
        eventListeners.add(l);
    }

    public void removeEventListener(EventListener l) {
        eventListeners.remove(l);
    }

    public boolean start() {
        running = true;
        Thread t = new Thread(this::watch, "MediaControlPoint-search");
        t.setDaemon(true);
        t.start();
        return true;
    }

    public void stop() {
        running = false;
        subscribed.clear();
        synchronized (this) {
            if (fileServer != null) {
                try {
                    fileServer.close();
                } catch (IOException ignored) {
                }
                fileServer = null;
            }
        }
    }

    private void watch() {
        while (running) {
            String setting = System.getProperty(RENDERERS_SETTING, "");
            for (String location : setting.split(",")) {
                location = location.trim();
                if (location.isEmpty()) continue;
                Device d;
                try {
                    d = Device.load(location, (int) Math.min(timeout, 3000L));
                } catch (IOException e) {
                    d = null;
                }
                Device old;
                synchronized (found) {
                    old = found.get(location);
                    if (d != null && findType.matches(d.getDeviceType())) found.put(location, d);
                    else found.remove(location);
                }
                if (d != null && findType.matches(d.getDeviceType()) && old == null) {
                    for (DeviceChangeListener l : deviceListeners) l.deviceAdded(d);
                } else if (d == null && old != null) {
                    for (DeviceChangeListener l : deviceListeners) l.deviceRemoved(old);
                }
            }
            pollEvents();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void pollEvents() {
        for (Map.Entry<Service, String> e : subscribed.entrySet()) {
            Action a = e.getKey().getAction("GetTransportInfo");
            if (a == null) continue;
            a.setArgumentValue("InstanceID", "0");
            if (!a.postControlAction()) continue;
            String state = a.getArgumentValue("CurrentTransportState");
            if (state != null && !state.equals(e.getValue())) {
                e.setValue(state);
                String uuid = e.getKey().getDevice().getUUID();
                long seq = eventSeq++;
                for (EventListener l : eventListeners) l.eventNotifyReceived(uuid, seq, "TransportState", state);
            }
        }
    }

    public void setDevice(Device device, boolean reset) {
        if (reset || device != currentDevice) {
            connected = false;
        }
        currentDevice = device;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    public boolean connect() {
        connected = currentDevice != null;
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean subscribe(Service service) {
        if (service == null) return false;
        subscribed.put(service, "");
        return true;
    }

    public boolean isSubscribed(Service service) {
        return service != null && subscribed.containsKey(service);
    }

    public String sendCommand(String command, boolean waitReply) {
        Device device = currentDevice;
        if (device == null) {
            return null;
        }
        if (DlnaRequestHandler.isDlnaRequest(command)) {
            ActionResult result = DlnaRequestHandler.handle(device, command);
            return result == null ? null : result.toString();
        }
        return null;
    }

    public boolean sendByte(byte b) {
        return false;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri == null ? "" : baseUri;
    }

    public String resolveControlUri(String controlUri) {
        String full = baseUri + controlUri;
        if (full.startsWith("http://") || full.startsWith("https://")) {
            return full;
        }
        File file = new File(full);
        try {
            int port = ensureFileServer();
            String key = Integer.toHexString(file.getAbsolutePath().hashCode());
            served.put(key, file);
            return "http://" + HostInterface.getHostAddress(0) + ":" + port + "/" + key + "/"
                    + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return full;
        }
    }

    private synchronized int ensureFileServer() throws IOException {
        if (fileServer == null || fileServer.isClosed()) {
            fileServer = new ServerSocket(0, 16, InetAddress.getByName(HostInterface.getHostAddress(0)));
            ServerSocket server = fileServer;
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        new Thread(() -> serveFile(s)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "MediaControlPoint-files");
            t.setDaemon(true);
            t.start();
        }
        return fileServer.getLocalPort();
    }

    private void serveFile(Socket s) {
        try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) > 0 && c != '\n') line.append((char) c);
            String[] parts = line.toString().trim().split(" ");
            // reads the rest of the request head: closing with it unread resets the connection
            for (int run = 0; (c = in.read()) > 0; ) {
                if (c == '\n') {
                    if (run == 0) break;
                    run = 0;
                } else if (c != '\r') {
                    run++;
                }
            }
            File file = null;
            if (parts.length >= 2) {
                String[] path = parts[1].split("/");
                if (path.length >= 2) file = served.get(URLDecoder.decode(path[1], "UTF-8"));
            }
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String head = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + file.length()
                    + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            if (!"HEAD".equals(parts[0])) {
                try (FileInputStream fin = new FileInputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = fin.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** Devices found so far. */
    public List<Device> getDeviceList() {
        synchronized (found) {
            return new ArrayList<>(found.values());
        }
    }
}
