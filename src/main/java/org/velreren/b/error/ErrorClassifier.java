/*
 * Maps an IOException to a numeric error tag and stores it on the request with setErrorTag. The
 * if-chain tests subclasses before their superclasses, and the first match wins. Anything
 * unmatched, including a null exception, gets 1.
 */
package org.velreren.b.error;

import org.velreren.network.Request;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import javax.net.ssl.SSLException;

/**
 * Utility class used to classify network errors into predefined categories.
 */
public class ErrorClassifier {

    /**
     * Classifies the exception and sets the matching error code on the request.
     * @param request Target request
     * @param exception Error to classify
     */
    public static void classifyError(Request request, IOException exception) {
        // The three host exceptions extend UnknownHostException, so they must come before it;
        // otherwise they would all get 3.
        if (exception instanceof HostNotAllowedException) {
            request.setErrorTag(31);
        } else if (exception instanceof HostBlockedException){
            request.setErrorTag(32);
        } else if (exception instanceof HostUnresolvedException) {
            request.setErrorTag(33);
        } else if (exception instanceof UnknownHostException) {
            request.setErrorTag(3);
        } else if (exception instanceof MalformedURLException) {
            request.setErrorTag(2);
        } else if (exception instanceof BindException) {
            // BindException, ConnectException, NoRouteToHostException and PortUnreachableException
            // all extend SocketException. Each must be tested before the generic SocketException
            // check that gives 12. For example, a refused connection gets 5, not 12.
            request.setErrorTag(4);
        } else if (exception instanceof ConnectException) {
            request.setErrorTag(5);
        } else if (exception instanceof SSLException) {
            request.setErrorTag(6);
        } else if (exception instanceof SocketTimeoutException) {
            // SocketTimeoutException is an InterruptedIOException, not a SocketException, so its
            // position relative to the check for 12 does not matter.
            request.setErrorTag(7);
        } else if (exception instanceof HttpRetryException) {
            request.setErrorTag(8);
        } else if (exception instanceof NoRouteToHostException) {
            request.setErrorTag(9);
        } else if (exception instanceof PortUnreachableException) {
            request.setErrorTag(10);
        } else if (exception instanceof ProtocolException) {
            request.setErrorTag(11);
        } else if (exception instanceof SocketException) {
            request.setErrorTag(12);
        } else if (exception instanceof UnknownServiceException) {
            request.setErrorTag(13);
        } else {
            request.setErrorTag(1);
        }
    }
}
