/*
 * Result of a successful sign request: the dfp, its expiry and ttl as strings, and an smid that
 * DfpRetryCallback fills only in SHUMEI mode.
 */
package fingerprint.model;

public class DfpResult extends BaseModel {
    public String dfp;
    public String expireAt;
    public String ttl;
    public String smid;

    public DfpResult() {
    }

    public DfpResult(String dfp, String expireAt, String ttl, String smid) {
        this.dfp = dfp;
        this.expireAt = expireAt;
        this.ttl = ttl;
        this.smid = smid;
    }
}
