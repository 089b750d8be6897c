/*
 * Contract for steps that handle a pingback and report success as a boolean.
 */
package org.velreren.android.pingback.processor;

import org.velreren.android.pingback.Pingback;

public interface PingbackProcessor {

  boolean process(Pingback pingback);
}
