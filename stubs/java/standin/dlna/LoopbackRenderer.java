/*
 * Stand-in for the TV: a plain UPnP/DLNA media renderer (AVTransport + RenderingControl) on
 * 127.0.0.1. It takes SetAVTransportURI, Play, Pause, Seek, Stop, SetVolume and answers
 * GetTransportInfo, GetPositionInfo, GetMediaInfo and GetVolume; the position runs with the clock
 * while playing. The app finds it through the setting "cast.renderers" (its description URL), not by
 * multicast. Used by the start command and the tests; it never listens beyond loopback.
 */
package standin.dlna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoopbackRenderer {
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

    private final String friendlyName;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;
    private volatile boolean running;

    private String state = "NO_MEDIA_PRESENT";
    private String uri = "";
    private long positionMs;
    private long playingSince;
    private long durationMs;
    private int volume = 50;

    public LoopbackRenderer(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public synchronized LoopbackRenderer start() throws IOException {
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        running = true;
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> handle(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "LoopbackRenderer-" + friendlyName);
        t.setDaemon(true);
        t.start();
        return this;
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
    }

    public String getDescriptionUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/description.xml";
    }

    /** Length of the media the renderer reports, in ms (0 = unknown). */
    public synchronized void setMediaDuration(long ms) {
        durationMs = ms;
    }

    /** Names of the actions received, in order. */
    public List<String> getActions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized String getUri() {
        return uri;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized long getPositionMs() {
        long pos = positionMs + ("PLAYING".equals(state) ? System.currentTimeMillis() - playingSince : 0);
        // The position comes from the wall clock, not from media actually playing; once it reaches
        // durationMs it stays capped there while the state remains PLAYING, whereas a real
        // renderer moves to STOPPED at the end of the media.
        return durationMs > 0 ? Math.min(pos, durationMs) : pos;
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    private static long parseTime(String t) {
        String[] p = t.trim().split("\\.")[0].split(":");
        long s = 0;
        for (String part : p) s = s * 60 + Long.parseLong(part);
        return s * 1000;
    }

    private void handle(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String requestLine = readLine(in);
            Map<String, String> headers = new LinkedHashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
            }
            int len = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = new byte[len];
            int off = 0;
            while (off < len) {
                int n = in.read(body, off, len - off);
                if (n < 0) break;
                off += n;
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2) return;
            String path = parts[1];
            if ("GET".equals(parts[0])) {
                String xml = "/description.xml".equals(path) ? description()
                        : "/avt.xml".equals(path) ? scpd(true) : "/rc.xml".equals(path) ? scpd(false) : null;
                respond(out, xml == null ? 404 : 200, xml == null ? "" : xml);
                return;
            }
            // Only GET serves files; every other method is handled as a SOAP call, so a SUBSCRIBE
            // to the advertised eventSubURL arrives with no SOAPACTION, becomes action "" and gets
            // fault 401, unlike a UPnP renderer, which accepts SUBSCRIBE and sends events.
            String soapAction = headers.getOrDefault("soapaction", "").replace("\"", "");
            String action = soapAction.substring(soapAction.indexOf('#') + 1);
            // The service is picked from the SOAPACTION header alone and the request path is never
            // checked, so a call posted to any path reaches control(), whereas a UPnP device
            // routes calls by the controlURL in its description.
            String service = soapAction.contains("RenderingControl") ? RC : AVT;
            String reply = control(action, new String(body, StandardCharsets.UTF_8));
            if (reply.startsWith("ERR")) {
                String[] err = reply.split(":", 3);
                respond(out, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + err[1] + "</errorCode>"
                        + "<errorDescription>" + err[2] + "</errorDescription></UPnPError></detail></s:Fault>"));
            } else {
                respond(out, 200, envelope("<u:" + action + "Response xmlns:u=\"" + service + "\">" + reply
                        + "</u:" + action + "Response>"));
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : null;
    }

    private synchronized String control(String action, String body) {
        actions.add(action);
        // InstanceID is never read, so every call acts on the one transport, where AVTransport
        // answers an unknown instance with error 718.
        switch (action) {
            case "SetAVTransportURI":
                // The URI is only stored, never fetched, so any non-empty string is accepted.
                String u = arg(body, "CurrentURI");
                if (u == null || u.isEmpty()) return "ERR:402:Invalid Args";
                uri = u;
                positionMs = 0;
                state = "STOPPED";
                return "";
            case "Play":
                if (uri.isEmpty()) return "ERR:701:Transition not available";
                if (!"PLAYING".equals(state)) {
                    playingSince = System.currentTimeMillis();
                    state = "PLAYING";
                }
                return "";
            case "Pause":
                if (!"PLAYING".equals(state)) return "ERR:701:Transition not available";
                positionMs = getPositionMs();
                state = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                positionMs = 0;
                state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
                return "";
            // Unit is ignored and Target is always read as a time, so "00:01:30" gives 90000 ms;
            // AVTransport also defines other seek units, such as track numbers.
            case "Seek":
                String target = arg(body, "Target");
                try {
                    positionMs = parseTime(target);
                } catch (RuntimeException e) {
                    return "ERR:711:Illegal seek target";
                }
                playingSince = System.currentTimeMillis();
                return "";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + state + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                String pos = time(getPositionMs());
                return "<Track>1</Track><TrackDuration>" + time(durationMs) + "</TrackDuration><TrackMetaData></TrackMetaData>"
                        + "<TrackURI>" + escape(uri) + "</TrackURI><RelTime>" + pos + "</RelTime><AbsTime>" + pos + "</AbsTime>"
                        + "<RelCount>0</RelCount><AbsCount>0</AbsCount>";
            case "GetMediaInfo":
                // The duration reported here is whatever setMediaDuration() set, with 0 giving
                // "00:00:00", rather than one read from the media.
                return "<NrTracks>1</NrTracks><MediaDuration>" + time(durationMs) + "</MediaDuration><CurrentURI>" + escape(uri)
                        + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>";
            case "SetVolume":
                try {
                    // Channel is ignored, so one volume stands for every channel.
                    int v = Integer.parseInt(arg(body, "DesiredVolume").trim());
                    if (v < 0 || v > 100) return "ERR:402:Invalid Args";
                    volume = v;
                } catch (RuntimeException e) {
                    return "ERR:402:Invalid Args";
                }
                return "";
            case "GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            default:
                return "ERR:401:Invalid Action";
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner + "</s:Body></s:Envelope>";
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + escape(friendlyName)
                + "</friendlyName><manufacturer>Loopback</manufacturer><modelName>LoopbackRenderer</modelName>"
                + "<modelDescription>Stand-in renderer</modelDescription><UDN>" + udn + "</UDN><serviceList>"
                + "<service><serviceType>" + AVT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<SCPDURL>/avt.xml</SCPDURL><controlURL>/avt/control</controlURL><eventSubURL>/avt/event</eventSubURL></service>"
                + "<service><serviceType>" + RC + "</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>"
                + "<SCPDURL>/rc.xml</SCPDURL><controlURL>/rc/control</controlURL><eventSubURL>/rc/event</eventSubURL></service>"
                + "</serviceList></device></root>";
    }

    private static String action(String name, String[] in, String[] outArgs) {
        StringBuilder sb = new StringBuilder("<action><name>").append(name).append("</name><argumentList>");
        for (String a : in) sb.append("<argument><name>").append(a).append("</name><direction>in</direction></argument>");
        for (String a : outArgs) sb.append("<argument><name>").append(a).append("</name><direction>out</direction></argument>");
        return sb.append("</argumentList></action>").toString();
    }

    private static String scpd(boolean avt) {
        String[] none = new String[0];
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>");
        if (avt) {
            sb.append(action("SetAVTransportURI", new String[]{"InstanceID", "CurrentURI", "CurrentURIMetaData"}, none))
                    .append(action("Play", new String[]{"InstanceID", "Speed"}, none))
                    .append(action("Pause", new String[]{"InstanceID"}, none))
                    .append(action("Stop", new String[]{"InstanceID"}, none))
                    .append(action("Seek", new String[]{"InstanceID", "Unit", "Target"}, none))
                    .append(action("GetTransportInfo", new String[]{"InstanceID"},
                            new String[]{"CurrentTransportState", "CurrentTransportStatus", "CurrentSpeed"}))
                    .append(action("GetPositionInfo", new String[]{"InstanceID"},
                            new String[]{"Track", "TrackDuration", "TrackMetaData", "TrackURI", "RelTime", "AbsTime", "RelCount", "AbsCount"}))
                    .append(action("GetMediaInfo", new String[]{"InstanceID"},
                            new String[]{"NrTracks", "MediaDuration", "CurrentURI", "CurrentURIMetaData"}));
        } else {
            sb.append(action("SetVolume", new String[]{"InstanceID", "Channel", "DesiredVolume"}, none))
                    .append(action("GetVolume", new String[]{"InstanceID", "Channel"}, new String[]{"CurrentVolume"}));
        }
        return sb.append("</actionList></scpd>").toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') buf.write(c);
        }
        if (c < 0 && buf.size() == 0) return null;
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Internal Server Error")
                + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }
}
