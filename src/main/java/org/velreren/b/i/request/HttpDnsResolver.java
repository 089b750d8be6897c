/*
 * Resolves host names through an HTTP DNS service in two stages: a first GET to the configured
 * host, asking about the configured domain, returns the address of the server that answers
 * lookups, and that address is kept in a field and reused by later lookups. Single names go
 * through resolveDomain and resolveDomainIps as a GET on that server's /d path, and batches go
 * through resolveDomains as a JSON POST on its /md path. Both HTTP helpers send a random
 * Check-Number header and reject a response whose echoed Check-Number or Query-Result header
 * disagrees with what was sent or received. supportsIpv6 decides whether batch queries also ask
 * for IPv6 records.
 */
package org.velreren.b.i.request;

import android.text.TextUtils;

import org.velreren.network.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDnsResolver {
    private Pattern ipPattern;
    private String host;
    private String domain;
    /**
     * Address of the lookup server; null until the first lookup fetches it, then shared by
     * resolveDomain and resolveDomains for the life of the object.
     */
    private String httpDnsServer;
    private Random random;
    private String business;
    private int ttl;

    /**
     * httpdns的主域名域名
     */
    public HttpDnsResolver(String host, String domain) {
        this.host = host;
        this.domain = domain;
        this.httpDnsServer = null;
        this.random = new Random();
        // With the two-argument constructor these defaults still go into the server-discovery
        // query string, as an empty business value and ttl=0.
        this.business = "";
        this.ttl = 0;
        ipPattern = Pattern.compile("(\\d|\\d{2}|\\d{3})(\\.(\\d|\\d{2}|\\d{3})){3}$");
    }

    /**
     * @param host     httpdns的主域名域名
     * @param domain   获取 httpdns 服务器时查询的域名
     * @param business 请求 httpdns 时携带的 business 参数
     * @param ttl      用于获取 httpdns 服务器的 ttl 参数
     */
    public HttpDnsResolver(String host, String domain, String business, int ttl) {
        this(host, domain);
        this.business = business;
        this.ttl = ttl;
    }

    /**
     * Performs a GET and returns the first ';'-separated part of the body after checking that it
     * ends like an IPv4 address; used both to discover the lookup server and for single-name
     * lookups.
     */
    private String queryServer(String url) throws IOException {
        // A fresh random number per call; a server that echoes the Check-Number header must echo
        // this exact value, which ties the response to this request.
        int checkNum = random.nextInt();
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Check-Number", Integer.toString(checkNum));

        // Both limits are 6000 ms; a slower server surfaces as an IOException from the connect or
        // the read.
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);

        // HttpURLConnection throws an IOException here for an HTTP error status, so the header
        // checks below only run on successful responses.
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        try {
            String line;
            // Lines are joined with no separator, so a body spread over several lines becomes one
            // string before it is compared and split.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } finally {
            reader.close();
        }
        Map<String, List<String>> responseMap = conn.getHeaderFields();
        Set<Map.Entry<String, List<String>>> set = responseMap.entrySet();
        // Each check applies only if its header is present: a response with neither header passes,
        // and only the first value of a repeated header is compared.
        for (Map.Entry<String, List<String>> entry : set) {
            // The status line is reported under a null key, which is why both branches test the
            // key for null.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Check-Number")) {
                String header = entry.getValue().get(0);
                // Whitespace around the echoed number is trimmed, while the Query-Result
                // comparison below is exact.
                header = header.trim();
                String number = Integer.toString(checkNum);
                if (!header.equals(number)) {
                    throw new IOException("Check-Number not match.");
                }
            } else if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Query-Result")) {
                String header = entry.getValue().get(0);
                if (!result.toString().equals(header)) {
                    throw new IOException("Query-Result not match");
                }
            }
        }

        String httpdns[] = result.toString().split(";");
        if (httpdns.length <= 0) {
            throw new IOException("failed to get httpdns server");
        }
        // A first part that does not end in an IPv4-shaped address fails the whole call with an
        // IOException instead of returning bad text.
        if (!ipPattern.matcher(httpdns[0]).find()) {
            throw new IOException("error httpdns server " + httpdns[0]);
        }
        return httpdns[0];
    }

    /**
     * Same request and header checks as queryServer, but sends postBody as a POST and returns the
     * whole joined body without splitting or address checks.
     */
    private String postRequest(String url, String postBody) throws IOException {
        int checkNum = random.nextInt();
        StringBuilder result = new StringBuilder();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Check-Number", Integer.toString(checkNum));
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(6000);
        // The body is encoded with the platform default charset.
        conn.getOutputStream().write(postBody.getBytes());
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } finally {
            reader.close();
        }

        Map<String, List<String>> responseMap = conn.getHeaderFields();
        Set<Map.Entry<String, List<String>>> set = responseMap.entrySet();
        for (Map.Entry<String, List<String>> entry : set) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Check-Number")) {
                String header = entry.getValue().get(0);
                header = header.trim();
                String number = Integer.toString(checkNum);
                if (!header.equals(number)) {
                    throw new IOException("Check-Number not match.");
                }
            } else if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Query-Result")) {
                String header = entry.getValue().get(0);
                if (!result.toString().equals(header)) {
                    throw new IOException("Query-Result not match");
                }
            }
        }
        return result.toString();
    }

    /**
     * @param domainName 域名
     * @return 域名对应的ip列表
     * @throws IOException 请求httpdns服务器失败会返回IOException
     */
    public List<InetAddress> resolveDomainIps(String domainName) throws IOException {
        //可能返回 ip1;ip2;ip3
        //只取逗号之前的部分
        String ips = resolveDomain(domainName);
        // Null or empty text from resolveDomain, including the null it returns for an empty name,
        // makes this method return null rather than an empty list.
        if (!TextUtils.isEmpty(ips)) {
            // Keeps only the text before the first comma when that comma is not at position 0,
            // then splits what is left on ';' and skips empty pieces.
            int index = ips.indexOf(",");
            if (index > 0) {
                ips = ips.substring(0, index);
            }
            String[] ipStrIp = ips.split(";");
            List<InetAddress> inetIps = new ArrayList<>();
            for (String ip : ipStrIp) {
                if (!TextUtils.isEmpty(ip)) {
                    // A numeric address is parsed without a DNS query; a malformed entry throws
                    // UnknownHostException, an IOException, which ends the whole call.
                    InetAddress inetIp = InetAddress.getByName(ip);
                    inetIps.add(inetIp);
                }
            }
            return inetIps;
        }
        return null;
    }

    /**
     * Resolves several names with one POST and returns a map from each answered name to its
     * addresses; returns null for a null or empty list, a body that is not JSON, or a code other
     * than 1.
     */
    public Map<String, List<InetAddress>> resolveDomains(List<String> host) throws IOException {
        if (host == null || host.size() == 0)
            return null;
        // Discovers and caches the lookup server on first use, in the same way resolveDomain does.
        if (this.httpDnsServer == null) {
            this.httpDnsServer = queryServer(String.format("http://%s/d?dn=%s&ttl=%s&business=%s", this.host, this.domain, this.ttl, this.business));
            if (DebugLog.isDebug) {
                DebugLog.info("getDomainIp-> %s : %s", this.domain, this.httpDnsServer);
            }
            if (this.httpDnsServer == null)
                throw new IOException("failed to get httpdns server");
        }

        JSONObject jsonRequest = new JSONObject();
        // Checked on every call, so a network change between calls changes which record types are
        // requested.
        boolean supports = supportsIpv6();
        try {
            jsonRequest.put("ttl", 1);
            JSONArray queryList = new JSONArray();
            // Example with IPv6 available and ["a.com"]: the query list is
            // [{dn:a.com,qtype:aaaa},{dn:a.com,qtype:a}]; without IPv6 only the "a" entry is sent.
            for (String s : host) {
                if (supports) {

                    JSONObject jo = new JSONObject();
                    jo.put("dn", s);
                    jo.put("qtype", "aaaa");
                    queryList.put(jo);
                }
                JSONObject jo = new JSONObject();
                jo.put("dn", s);
                jo.put("qtype", "a");
                queryList.put(jo);
            }
            jsonRequest.put("query", queryList);
        } catch (JSONException e) {
            // A failure while building is only printed; the request is still posted with whatever
            // was built so far.
            e.printStackTrace();
        }
        String data = this.postRequest(String.format("http://%s/md?business=%s", this.httpDnsServer, this.business), jsonRequest.toString());
        DebugLog.debug("http dns result = %s", data);

        JSONObject result = null;
        try {
            result = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (result == null) {
            return null;
        }
        // A missing code reads as 0 and is treated as a failure.
        int code = result.optInt("code", 0);
        if (code != 1) {
            DebugLog.warn("Multi Domain HttpDns failed, msg = %s, code = %s",
                    result.optString("msg"), code);
            return null;
        } else {
            JSONArray jo = result.optJSONArray("answer");
            Map<String, List<InetAddress>> inetIpsMap = new HashMap<>();

            for (int i = 0; i < jo.length(); i++) {
                try {
                    JSONObject temp = jo.getJSONObject(i);
                    String ho = temp.optString("dn");
                    int ttl = temp.optInt("ttl");
                    JSONArray v4 = temp.optJSONArray("a");
                    JSONArray v6 = temp.optJSONArray("aaaa");
                    // Answers are grouped by dn, so two entries for the same name merge into one
                    // list.
                    List<InetAddress> allIps = inetIpsMap.get(ho);
                    if (allIps == null) {
                        allIps = new ArrayList<>();
                        inetIpsMap.put(ho, allIps);
                    }
                    // IPv6 addresses are added before IPv4 ones, so a caller that tries addresses
                    // in list order tries IPv6 first.
                    if (v6 != null && v6.length() > 0) {
                        for (int j = 0; j < v6.length(); j++) {
                            InetAddress inetIp = InetAddress.getByName(v6.getString(j));
                            allIps.add(inetIp);
                        }
                    }
                    if (v4 != null && v4.length() > 0) {
                        for (int j = 0; j < v4.length(); j++) {
                            InetAddress inetIp = InetAddress.getByName(v4.getString(j));
                            allIps.add(inetIp);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry is skipped and the remaining entries are still read.
                    e.printStackTrace();
                }
            }
            return inetIpsMap;
        }
    }

    /**
     * Returns the raw text from queryServer for one name, or null for a null or empty name without
     * any network call.
     */
    private String resolveDomain(String domainName) throws IOException {
        if (domainName == null || domainName.length() == 0) {
            return null;
        }

        if (httpDnsServer == null) {
            // Discovery asks the configured host about the configured domain; the answer, not the
            // name being resolved, becomes the lookup server.
            httpDnsServer = queryServer(String.format("http://%s/d?dn=%s&ttl=%s&business=%s", host, this.domain, this.ttl, this.business));
            if (DebugLog.isDebug) {
                DebugLog.info("getDomainIp-> %s: %s", domain, httpDnsServer);
            }
        }

        String returnIps = queryServer(String.format("http://%s/d?dn=%s", httpDnsServer, domainName));
        if (DebugLog.isDebug) {
            DebugLog.info("getDomainIp-> %s: %s", domainName, returnIps);
        }

        return returnIps;
    }


    /**
     * Reports whether the device can route IPv6 traffic: connecting a UDP socket sends no packet
     * but fails when the system has no route to the address, and that failure is read as no IPv6.
     */
    public boolean supportsIpv6() {
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            InetAddress ipv6 = InetAddress.getByName("2000::");
            sock.connect(new InetSocketAddress(ipv6, 0));
            DebugLog.info("current network support IPv6");
            return true;
        } catch (IOException e) {
            DebugLog.info("current network doesn't support IPv6");
            return false;
        } finally {
            // The socket is closed whether the connect succeeded or failed.
            if (sock != null) {
                sock.close();
            }
        }
    }
}
