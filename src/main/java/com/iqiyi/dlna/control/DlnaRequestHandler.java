/*
 * Entry point that turns a JSON request string into one DMR controller call. A request qualifies
 * when its "Flavor" field equals "DLNA", ignoring case. Its "Content" object then names the
 * function under "Action" and carries the arguments for it. handle() picks a controller for the
 * device through the factory on each call, maps the action name to a DmrFunction and dispatches to
 * the matching controller method. Parse problems and bad names become ActionResult codes instead
 * of exceptions.
 */
package com.iqiyi.dlna.control;

import java.util.Vector;

import org.cybergarage.upnp.Device;
import org.json.JSONObject;

import com.iqiyi.sdk.cast.dlna.media.MediaType;
import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;
import com.iqiyi.sdk.cast.dlna.control.spec.DmrFunction;

public class DlnaRequestHandler {
    /**
     * Any parse exception is swallowed, so malformed JSON simply counts as not a DLNA request.
     */
    public static boolean isDlnaRequest(String jsonRequestData) {
        if(DmrUtils.isEmpty(jsonRequestData)) {
            return false;
        }
        try {
            JSONObject jRoot = new JSONObject(jsonRequestData);
            String flavour = jRoot.optString("Flavor");
            if("DLNA".equalsIgnoreCase(flavour)){
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static ActionResult handle(Device stdDmrDevice, String jsonRequestData) {
        // This 200015 result with an empty message is returned for an empty string, unparsable
        // JSON, a missing "Content" object or a flavor other than "DLNA".
        ActionResult result = new ActionResult(200015, "");
        if(DmrUtils.isEmpty(jsonRequestData)) {
            return result;
        }
        JSONObject jRootRequest, jContent;
        try {
            jRootRequest = new JSONObject(jsonRequestData);
            // With org.json, getJSONObject throws when the key is missing or is not an object, and
            // the catch below turns that into the 200015 result.
            jContent = jRootRequest.getJSONObject("Content");
            if(jContent == null) {
                return result;
            }
            String flavour = jRootRequest.optString("Flavor");
            if(!"DLNA".equalsIgnoreCase(flavour)) {
                return result;
            }
        } catch (Exception e) {
            return result;
        }

        // A new controller is created for every request, so no state carries over between calls. A
        // null controller means the factory matched no device type, which is reported as 200000.
        StdDmrController dmrController = DmrControllerFactory.create(stdDmrDevice);
        if(dmrController == null) {
            return new ActionResult(200000, "");
        }

        // optString gives "" when "Action" is absent, and valueOf then fails, so the request ends
        // with 200014.
        String functionName = jContent.optString("Action");
        DmrFunction function;
        try {
            // valueOf needs the exact, case-sensitive constant name; "play" fails where "PLAY"
            // succeeds.
            function = DmrFunction.valueOf(functionName);
        } catch (Exception e) {
            return new ActionResult(200014, "Invalid function name:" + functionName);
        }

        Vector<String> params = null;
        switch (function) {
            case PLAYMEDIA:
                // The argument vector is read by position: index 0 is the URL, 1 the title and 2
                // the media type text.
                params = DmrFunction.getArguments(DmrFunction.PLAYMEDIA, jContent);
                if(params == null) {
                    return DmrUtils.missingArgument("Play Media without Arguments.");
                }
                MediaType mediaType = DmrUtils.parseMediaType(params.get(2));
                result = dmrController.playMedia(params.get(0), params.get(1), mediaType);
                break;

            case PUSHURL:
                params = DmrFunction.getArguments(DmrFunction.PUSHURL, jContent);
                if(params == null) {
                    return DmrUtils.missingArgument("Push Url without Arguments.");
                }
                mediaType = DmrUtils.parseMediaType(params.get(2));
                result = dmrController.pushUrl(params.get(0), params.get(1), mediaType);
                break;

            case PLAY:
                result = dmrController.play();
                break;

            case PAUSE:
                result = dmrController.pause();
                break;

            case STOP:
                result = dmrController.stop();
                break;

            case GETTRANSPORTSTATE:
                result = dmrController.getTransportState();
                break;

            case SEEK:
                params = DmrFunction.getArguments(DmrFunction.SEEK, jContent);
                if(params == null) {
                    return DmrUtils.missingArgument("Seek without Arguments.");
                }
                // The raw position text is normalised by formatPosition first, and the controller
                // then rejects it if it is still not a position string.
                result = dmrController.seek(DmrUtils.formatPosition(params.get(0)));
                break;

            case GETPOSITION:
                result = dmrController.getPosition();
                break;

            case GETMEDIAURI:
                result = dmrController.getMediaUri();
                break;

            case SETVOLUME:
                params = DmrFunction.getArguments(DmrFunction.SETVOLUME, jContent);
                if(params == null) {
                    return DmrUtils.missingArgument("Set Volume without Arguments.");
                }
                // The volume text becomes an int here, and the controller enforces the 0 to 100
                // range.
                result = dmrController.setVolume(DmrUtils.parseVolume(params.get(0)));
                break;

            case GETVOLUME:
                result = dmrController.getVolume();
                break;

            case GETMEDIADURATION:
                result = dmrController.getMediaDuration();
                break;

            default:
                // Reached by any DmrFunction constant that has no case above.
                result = new ActionResult(200013, "Unknow function name:" + function.name());
                break;
        }
        return result;
    }
}
