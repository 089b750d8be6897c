/*
 * Gives processors a fixed entry point: the final process method runs the manager's init checker,
 * reads the application context and the manager's PingbackContext, and only then calls doProcess.
 * If either value is missing, an error is logged and process returns false without calling
 * doProcess. Subclasses put their work in doProcess and can rely on both arguments being non-null.
 */
package org.velreren.android.pingback.processor;

import android.content.Context;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager2;
import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.exception.PingbackException;
import org.velreren.android.pingback.internal.log.PingbackLog;

public abstract class BasePingbackProcessor implements PingbackProcessor {
  @Override
  public final boolean process(Pingback pingback) {
    PingbackManager2.runInitChecker();
    Context context = ContextHolder.getContext();
    if (context == null) {
      String message = "PingbackManager has NOT bean INITIALIZED!";
      PingbackLog.logError("PingbackManager", new PingbackException(message));
      PingbackLog.error("PingbackManager",
              new PingbackException(message));
      return false;
    }
    PingbackContext pingbackContext = pingback.getManager().getConfig();
    if (pingbackContext == null) {
      PingbackLog.logError("PingbackManager",
              new PingbackException("ParameterDelegate is null, PingbackManager may NOT bean INITIALIZED!"));
      return false;
    }
    return doProcess(pingback, context, pingbackContext);
  }


  /**
   * The default reports failure, so a subclass that does not override this method makes every call
   * to process return false.
   */
  protected boolean doProcess(Pingback pingback, Context context, PingbackContext pingbackContext) {
    return false;
  }
}
