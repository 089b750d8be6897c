/*
 * Holds a network address, printed as is, and lists the transport protocols.
 */
package com.iqiyi.amoeba.player.resource;

public class Endpoint {

    public String address;

    @Override
    public String toString() {
        return address;
    }
    public enum Protocol {
        HTTP,
        KCP,
        BLUETOOTH
    }
}
