/*
 * Deprecated abstract base for processors; adds only a protected constructor.
 */
package org.velreren.android.pingback.processor;

@Deprecated
public abstract class LegacyPingbackProcessor implements PingbackProcessor {
  protected LegacyPingbackProcessor() {
  }

}
