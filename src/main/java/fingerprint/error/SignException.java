/*
 * Checked exception carrying only a message; FingerPrintHttp catches it when reading the stored
 * dfp.
 */
package fingerprint.error;

public class SignException extends Exception {

    public SignException(String msg) {
        super(msg);
    }
}
