/*
 * Gson fills this in through the implicit no-arg constructor, so field initializers act as
 * defaults. Because code starts at -1, a body that lacks the code field does not read as 0.
 */
package com.velreren.security.fingerprint.network;

/**
 * The DFP server's answer to a sign request, as parsed by Gson:
 * {"code":0,"errorCode":"","result":{"dfp":..,"expireAt":..,"ttl":..,"extend":{"smid":..}}}.
 */
public class DfpBean {
    private int code = -1;
    private String errorCode;
    private Result result;

    public int getCode() {
        return code;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String dfp;
        private long expireAt;
        private long ttl;
        private Extend extend;

        public String getDfp() {
            return dfp;
        }

        public long getExpireAt() {
            return expireAt;
        }

        public long getTtl() {
            return ttl;
        }

        /**
         * This never returns null. A missing extend object yields a fresh Extend whose smid is
         * empty, so callers can chain getExtend().getSmid() safely.
         */
        public Extend getExtend() {
            return extend == null ? new Extend() : extend;
        }
    }

    public static class Extend {
        private String smid = "";

        public String getSmid() {
            return smid;
        }
    }
}
