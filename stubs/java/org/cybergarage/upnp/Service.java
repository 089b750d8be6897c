/*
 * Stand-in for org.cybergarage.upnp.Service of the CyberLink UPnP library (no registry package). The
 * service description (SCPD) is fetched on first use to learn its actions and their arguments.
 */
package org.cybergarage.upnp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Holds the URLs of one service. On the first getAction call it fetches the SCPD and maps each
 * action name to its arguments as name and direction. A failed fetch or parse leaves the map
 * unset, so the next call fetches again. A name that is not in the map gives null.
 */
public class Service {
    private final Device device;
    private final String serviceType;
    private final String serviceId;
    private final String controlURL;
    private final String eventSubURL;
    private final String scpdURL;
    /** action name -> its arguments as {name, direction} in document order */
    private Map<String, List<String[]>> actions;

    Service(Device device, String serviceType, String serviceId, String controlURL, String eventSubURL, String scpdURL) {
        this.device = device;
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.controlURL = controlURL;
        this.eventSubURL = eventSubURL;
        this.scpdURL = scpdURL;
    }

    public Device getDevice() {
        return device;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceID() {
        return serviceId;
    }

    public String getControlURL() {
        return controlURL;
    }

    public String getEventSubURL() {
        return eventSubURL;
    }

    private synchronized Map<String, List<String[]>> loadActions() {
        if (actions != null) {
            return actions;
        }
        Map<String, List<String[]>> map = new LinkedHashMap<>();
        try {
            String xml = HttpUtil.get(scpdURL, 5000);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element list = Device.child(doc.getDocumentElement(), "actionList");
            if (list != null) {
                NodeList nodes = list.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node n = nodes.item(i);
                    if (!(n instanceof Element) || !"action".equals(Device.localName(n))) continue;
                    Element action = (Element) n;
                    List<String[]> args = new ArrayList<>();
                    Element argList = Device.child(action, "argumentList");
                    if (argList != null) {
                        NodeList argNodes = argList.getChildNodes();
                        for (int j = 0; j < argNodes.getLength(); j++) {
                            Node a = argNodes.item(j);
                            if (a instanceof Element && "argument".equals(Device.localName(a))) {
                                args.add(new String[]{Device.text((Element) a, "name"), Device.text((Element) a, "direction")});
                            }
                        }
                    }
                    map.put(Device.text(action, "name"), args);
                }
            }
            actions = map;
        } catch (Exception e) {
            // an unreachable description leaves the action list unknown; the next call tries again
            return map;
        }
        return actions;
    }

    /** The named action, or null when the service does not offer it. */
    public Action getAction(String name) {
        List<String[]> args = loadActions().get(name);
        if (args == null) {
            return null;
        }
        return new Action(this, name, args);
    }
}
