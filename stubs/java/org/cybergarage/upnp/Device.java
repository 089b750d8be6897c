/*
 * Stand-in for org.cybergarage.upnp.Device of the (modified) CyberLink UPnP library, which no package
 * registry serves. A device is read from its UPnP description document (fetched from its location
 * URL); only the members the app calls are here. The vendor extension fields of the modified library
 * (device kind, vendor version, feature bitmap) are read from optional elements of the description:
 * deviceKind, vendorVersion and featureBitmap. A plain MediaRenderer without them is kind 1 (standard
 * DLNA renderer).
 */
package org.cybergarage.upnp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class Device {
    private final String location;
    private final String baseUrl;
    // read once here: the JDK's (deferred) DOM is not safe to read from several threads
    private final String friendlyName, udn, deviceType, modelDescription, modelName, manufacturer,
            deviceKind, vendorVersion, featureBitmap;
    private final List<Service> services = new ArrayList<>();

    public Device(String location, String descriptionXml) throws IOException {
        this.location = location;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(descriptionXml.getBytes(StandardCharsets.UTF_8)));
            Element root = doc.getDocumentElement();
            Element dev = child(root, "device");
            if (dev == null) {
                throw new IOException("no device element in " + location);
            }
            friendlyName = text(dev, "friendlyName");
            udn = text(dev, "UDN");
            deviceType = text(dev, "deviceType");
            modelDescription = text(dev, "modelDescription");
            modelName = text(dev, "modelName");
            manufacturer = text(dev, "manufacturer");
            deviceKind = text(dev, "deviceKind");
            vendorVersion = text(dev, "vendorVersion");
            featureBitmap = text(dev, "featureBitmap");
            String urlBase = text(root, "URLBase");
            baseUrl = (urlBase != null && urlBase.length() > 0) ? urlBase : location;
            Element list = child(dev, "serviceList");
            if (list != null) {
                NodeList nodes = list.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node n = nodes.item(i);
                    if (n instanceof Element && "service".equals(localName(n))) {
                        Element s = (Element) n;
                        services.add(new Service(this, text(s, "serviceType"), text(s, "serviceId"),
                                absolute(text(s, "controlURL")), absolute(text(s, "eventSubURL")),
                                absolute(text(s, "SCPDURL"))));
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad description at " + location, e);
        }
    }

    /** Fetches and parses the description document at location. */
    public static Device load(String location, int timeoutMillis) throws IOException {
        return new Device(location, HttpUtil.get(location, timeoutMillis));
    }

    static String localName(Node n) {
        String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    static Element child(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && name.equals(localName(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    String absolute(String url) {
        if (url == null) return null;
        try {
            return new URL(new URL(baseUrl), url).toString();
        } catch (Exception e) {
            return url;
        }
    }

    private static int intValue(String v, int def) {
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getLocation() {
        return location;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUDN() {
        return udn;
    }

    /** The UDN without its "uuid:" prefix. */
    public String getUUID() {
        String udn = getUDN();
        if (udn != null && udn.startsWith("uuid:")) {
            return udn.substring(5);
        }
        return udn;
    }

    public String getDeviceType() {
        return deviceType == null ? "" : deviceType;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public String getModelName() {
        return modelName;
    }

    public String getManufacture() {
        return manufacturer;
    }

    /** Kind of device: 1 for a standard renderer, the vendor kind when the description names one. */
    public int getDeviceName() {
        int kind = intValue(deviceKind, -1);
        if (kind >= 0) return kind;
        return getDeviceType().contains("MediaRenderer") ? 1 : 0;
    }

    public int getQiyiDeviceVersion() {
        return intValue(vendorVersion, 0);
    }

    public long getTvguoFeatureBitmap() {
        if (featureBitmap == null) return 0;
        try {
            return Long.decode(featureBitmap);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public List<Service> getServiceList() {
        return services;
    }

    /** Finds a service by its type or id; a short name matches the end of the type. */
    public Service getService(String name) {
        if (name == null) return null;
        for (Service s : services) {
            if (name.equals(s.getServiceType()) || name.equals(s.getServiceID())
                    || (s.getServiceType() != null && s.getServiceType().endsWith(name))) {
                return s;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getFriendlyName() + " (" + location + ")";
    }
}
