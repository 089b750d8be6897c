/*
 * Supplies a string on demand; GlobalParams reads a fresh value for each pingback.
 */
package org.velreren.android.pingback.processor;

public interface StringSupplier {
  String getValue();
}
