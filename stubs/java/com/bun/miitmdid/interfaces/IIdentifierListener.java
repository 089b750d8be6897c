package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA OAID SDK (not in a public registry): the listener that receives the ids.
 */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
