package okhttp3;

import java.net.Inet4Address;
import java.net.Inet6Address;

/**
 * Stand-in for the vendor build of OkHttp's EventListener, which adds events for failed dual-stack
 * and single-stack connects and for follow-up requests. Stock OkHttp 3.12 never fires these three,
 * so the defaults do nothing; the stock events are inherited unchanged.
 */
public abstract class VendorEventListener extends EventListener {

    public void dualStackFailed(Call call, Inet6Address address6, Inet4Address address4, Exception ex) {
    }

    public void singleStackFailed(Call call, Inet6Address address6, Inet4Address address4, Exception ex) {
    }

    public void followUpRequest(Request request) {
    }
}
