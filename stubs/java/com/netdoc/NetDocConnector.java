// Stand-in for the NetDoc network-diagnosis SDK connector (com.netdoc, native
// libnetdoctor_safeshield / libqtpclient / libmctocurl), which cannot be had here. It keeps the
// SDK's calls and does the plain part of the job in Java: it opens a TCP connection to each target
// and reports the time each one took. Targets come from the setting "netdoc.targets" (host:port,
// comma separated); by default the loopback address is checked.
package com.netdoc;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;

public class NetDocConnector {
    private static final String VERSION = "1.0.0";
    private static final int CONNECT_TIMEOUT_MS = 2000;

    private final String libPath;
    private final Map<Integer, String> params = new TreeMap<>();
    private NetDocDetectListener listener;
    private boolean initialized;
    private volatile boolean stopped;
    private Thread worker;

    public NetDocConnector() {
        this(null);
    }

    public NetDocConnector(String libPath) {
        this.libPath = libPath;
    }

    public void setNetDoctor(int key, String value) {
        params.put(key, value == null ? "" : value);
    }

    public void setNetDoctor(int key, int value) {
        params.put(key, String.valueOf(value));
    }

    public boolean initNetDoctor(Context context) {
        initialized = context != null;
        return initialized;
    }

    public void setNetDoctorDetectListener(NetDocDetectListener listener) {
        this.listener = listener;
    }

    public synchronized boolean startNetDoctorDetect() {
        if (!initialized || (worker != null && worker.isAlive())) {
            return false;
        }
        stopped = false;
        worker = new Thread(this::runDetect, "netdoc-detect");
        worker.start();
        return true;
    }

    public void stopNetDoctorDetect() {
        stopped = true;
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
    }

    public void uninitNetDoctor() {
        stopNetDoctorDetect();
        initialized = false;
    }

    public String getLibVersion() {
        return VERSION;
    }

    private void runDetect() {
        String[] targets = System.getProperty("netdoc.targets", "127.0.0.1:80").split(",");
        JSONObject report = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            JSONObject info = new JSONObject();
            for (Map.Entry<Integer, String> e : params.entrySet()) {
                info.put(String.valueOf(e.getKey()), e.getValue());
            }
            report.put("params", info);
            report.put("ver", VERSION);
            int done = 0;
            for (String target : targets) {
                if (stopped) {
                    break;
                }
                items.put(probe(target.trim()));
                done++;
                NetDocDetectListener l = listener;
                if (l != null) {
                    l.onProgressChanged((float) done / targets.length);
                }
            }
            report.put("items", items);
            report.put("stopped", stopped);
        } catch (JSONException e) {
            // keys are plain strings; nothing to report
        }
        NetDocDetectListener l = listener;
        if (l != null && !stopped) {
            l.onFinished(report.toString());
        }
    }

    private static JSONObject probe(String target) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("target", target);
        int colon = target.lastIndexOf(':');
        String host = colon > 0 ? target.substring(0, colon) : target;
        int port = colon > 0 ? Integer.parseInt(target.substring(colon + 1)) : 80;
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            item.put("reachable", true);
        } catch (Exception e) {
            item.put("reachable", false);
            item.put("error", String.valueOf(e.getMessage()));
        }
        item.put("ms", (System.nanoTime() - start) / 1000000L);
        return item;
    }
}
