package common.param;

/**
 * One named value that goes into a locally built fingerprint.
 */
public class ParamItem {
    public final String key;
    public final String value;

    public ParamItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
