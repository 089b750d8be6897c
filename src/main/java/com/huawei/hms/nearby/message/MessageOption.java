package com.huawei.hms.nearby.message;

import com.huawei.hms.api.Api;
import com.huawei.hms.nearby.Preconditions2;

/**
 * Options for the message API. It holds a permissions int, default 0, which the builder sets
 * without validation.
 */
public class MessageOption implements Api.ApiOptions.HasOptions {
    public int permissions;

    /**
     * Obtains the permissions.
     *
     * @return The permissions.
     */
    public int getPermissions() {
        return this.permissions;
    }

    public MessageOption(Builder builder) {
        Preconditions2.checkNotNull(builder);
        // Copied at build time, so later builder changes do not affect this option.
        this.permissions = builder.permissions;
    }

    public static class Builder {
        public int permissions = 0;

        /**
         * Creates a Builder object.
         */
        public Builder() {
        }

        public MessageOption build() {
            return new MessageOption(this);
        }

        /**
         * Set the permissions of Builder.
         *
         * @param operation Permissions.
         * @return this Builder object.
         */
        public Builder setPermissions(int operation) {
            this.permissions = operation;
            return this;
        }
    }
}
