package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA OAID SDK (not in a public registry): the ids the phone vendor gives.
 */
public interface IdSupplier {
    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();
}
