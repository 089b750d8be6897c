/*
 * Deprecated holder for one static processor, which setProcessor replaces. NoOpProcessor is a
 * legacy processor whose process call always returns false and leaves the pingback untouched.
 */
package org.velreren.android.pingback.processor;

import org.velreren.android.pingback.Pingback;

@Deprecated
public class ProcessorRegistry {
  private static final PingbackProcessor DEFAULT_PROCESSOR = new NoOpProcessor();
  private static PingbackProcessor processor = null;
  public static void setProcessor(PingbackProcessor p) {
    processor = p;
  }

  public static class NoOpProcessor extends LegacyPingbackProcessor {

    @Override
    public boolean process(Pingback pingback) {
      return false;
    }
  }
}
