/*
 * Empty abstract base class shared by CloudConfig and DfpResult.
 */
package fingerprint.model;

public abstract class BaseModel {
}
