/*
 * Stand-in for org.cybergarage.upnp.Action of the (modified) CyberLink UPnP library (no registry
 * package): holds argument values and posts the action as a SOAP request to the service's control URL.
 * As in the modified library, a failed post is described by an ActionResult of the cast SDK.
 */
package org.cybergarage.upnp;

import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class Action {
    private static final int TIMEOUT = 5000;
    private final Service service;
    private final String name;
    private final List<String[]> arguments;
    private final Map<String, String> values = new HashMap<>();
    private ActionResult failedResult;

    Action(Service service, String name, List<String[]> arguments) {
        this.service = service;
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    /**
     * Any name is stored here, though only arguments the action declares with direction "in" are
     * sent by postControlAction; CyberLink's Action ignores a name the action does not declare.
     */
    public void setArgumentValue(String argName, String value) {
        values.put(argName, value);
    }

    public void setArgumentValue(String argName, int value) {
        values.put(argName, String.valueOf(value));
    }

    /**
     * A name that was never set or received gives null in this stub, unlike CyberLink, which gives
     * an empty string for a name the action does not declare.
     */
    public String getArgumentValue(String argName) {
        return values.get(argName);
    }

    public ActionResult getFailedResult() {
        return failedResult;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Posts the action; true when the device answered with a response, whose out arguments are then read. */
    public boolean postControlAction() {
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
                .append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(name).append(" xmlns:u=\"").append(service.getServiceType()).append("\">");
        for (String[] arg : arguments) {
            if ("in".equalsIgnoreCase(arg[1])) {
                String v = values.get(arg[0]);
                body.append('<').append(arg[0]).append('>').append(v == null ? "" : escape(v))
                        .append("</").append(arg[0]).append('>');
            }
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        try {
            HttpUtil.Reply reply = HttpUtil.exchange("POST", service.getControlURL(),
                    "\"" + service.getServiceType() + "#" + name + "\"", body.toString(), TIMEOUT);
            Document doc = reply.body.isEmpty() ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(reply.body.getBytes(StandardCharsets.UTF_8)));
            if (reply.status != 200) {
                int code = reply.status;
                String desc = "HTTP " + reply.status;
                if (doc != null) {
                    NodeList codes = doc.getElementsByTagNameNS("*", "errorCode");
                    NodeList descs = doc.getElementsByTagNameNS("*", "errorDescription");
                    if (codes.getLength() == 0) codes = doc.getElementsByTagName("errorCode");
                    if (descs.getLength() == 0) descs = doc.getElementsByTagName("errorDescription");
                    if (codes.getLength() > 0) {
                        try {
                            code = Integer.parseInt(codes.item(0).getTextContent().trim());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (descs.getLength() > 0) desc = descs.item(0).getTextContent().trim();
                }
                failedResult = new ActionResult(code, desc);
                return false;
            }
            if (doc != null) {
                NodeList all = doc.getElementsByTagName("*");
                for (int i = 0; i < all.getLength(); i++) {
                    Node n = all.item(i);
                    if (n instanceof Element && (name + "Response").equals(Device.localName(n))) {
                        NodeList outs = n.getChildNodes();
                        for (int j = 0; j < outs.getLength(); j++) {
                            Node o = outs.item(j);
                            if (o instanceof Element) {
                                values.put(Device.localName(o), o.getTextContent());
                            }
                        }
                    }
                }
            }
            failedResult = null;
            return true;
        } catch (Exception e) {
            failedResult = new ActionResult(400001, "post " + name + " failed: " + e.getMessage());
            return false;
        }
    }
}
