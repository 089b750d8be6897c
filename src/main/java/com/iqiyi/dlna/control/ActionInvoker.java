/*
 * Runs one UPnP control action on a device for the controllers in this package, and reports every
 * failure before or during the post as an ActionResult with a numeric code instead of throwing. It
 * checks the device, the request and its spec in that order. It then looks up the service by the
 * spec's tag and the action by name, and copies each required argument from the request into the
 * action. Finally it posts the action and builds the result from the spec's result argument when
 * there is one.
 */
package com.iqiyi.dlna.control;

import java.util.HashSet;
import java.util.Hashtable;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

import com.iqiyi.sdk.cast.dlna.control.action.ActionRequest;
import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;
import com.iqiyi.sdk.cast.dlna.control.spec.ArgumentKey;
import com.iqiyi.sdk.cast.dlna.control.spec.UpnpActionSpec;

public class ActionInvoker {

    protected static ActionResult invoke(Device targetDeivce, ActionRequest actionData) {
        if(!DmrUtils.isStdDmrDevice(targetDeivce)) {
            return new ActionResult(200000, targetDeivce == null ? "targetDeivce is null." : "targetDeivce is not StdDmrDevice.");
        }

        if(actionData == null || actionData.getAction() == null) {
            return new ActionResult(500003, actionData == null ? "actionData is null." : "actionData.getAction() is null.");
        }
        UpnpActionSpec action = actionData.getAction();
        String serviceTag = action.getServiceTag();
        //Get the service, if the device is valid
        if (DmrUtils.isEmpty(serviceTag)) {
            return new ActionResult(500002, "serviceTag is null.");
        }
        Service toeService = targetDeivce.getService(serviceTag);
        if (toeService == null) {
            return new ActionResult(400004, "Service unavailable:" + action.getServiceTag());
        }

        // Get the action for invokeaction
        Action toeAction = toeService.getAction(action.getActionName());
        if (toeAction == null) {
            return new ActionResult(400005, "Service action:" + action.getActionName());
        }

        //set set arguments for invokeaction
        HashSet<ArgumentKey> ARGNAMES = action.getArgumentNames();
        // Arguments are copied only when the spec names some, and every named key must be present
        // in the request. A single missing key stops the call with 500012 before anything is
        // posted.
        if (ARGNAMES != null && !ARGNAMES.isEmpty()) {
            Hashtable<ArgumentKey, String> argValues = actionData.getArgumentValues();
            if (argValues == null || argValues.isEmpty()) {
                return new ActionResult(500012, "Need Argument Values but None.");
            }
            for(ArgumentKey ARG: ARGNAMES) {
                if(!argValues.containsKey(ARG)) {
                    return new ActionResult(500012, "Missing Argument:" + ARG.name());
                }
                // The UPnP argument name is the enum constant's name(), so constant names must
                // match the service description exactly.
                toeAction.setArgumentValue(ARG.name(), argValues.get(ARG));
            }
        }

        //post control action
        if (!toeAction.postControlAction()) {
            // When the post fails, the library's own failed result is passed back unchanged.
            return toeAction.getFailedResult();
        }

        //return result for caller
        if(action.getResultArgument() == null) {
            // Actions whose spec has no result argument report the shared SUCCESS result.
            return DmrUtils.SUCCESS;
        }
        return UpnpActionSpec.toResult(action, toeAction.getArgumentValue(action.getResultArgument().name()));
    }
}
