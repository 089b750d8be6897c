package com.huawei.hms.nearby.message;

import com.huawei.hms.common.internal.Preconditions;

public final class GetOption {
    /**
     * Built from the Builder defaults: all message types, Policy.DEFAULT and no callback.
     */
    public static final GetOption DEFAULT = new Builder().build();

    public final GetCallback callback;
    public final MessagePicker picker;
    public final Policy policy;

    /**
     * Does no null checks. Only the Builder setters check picker and policy for null.
     */
    public GetOption(Policy policy, MessagePicker picker, GetCallback callback) {
        this.policy = policy;
        this.picker = picker;
        this.callback = callback;
    }

    /**
     * Get the callback of GetOption
     *
     * @return getCallback
     */
    public GetCallback getCallback() {
        return this.callback;
    }

    /**
     * Get the MessagePicker of GetOption
     *
     * @return MessagePicker
     */
    public MessagePicker getPicker() {
        return this.picker;
    }

    /**
     * Get the Policy of GetOption
     *
     * @return Policy
     */
    public Policy getPolicy() {
        return this.policy;
    }

    @Override
    public String toString() {
        String policyStr = String.valueOf(this.policy);
        String pickerStr = String.valueOf(this.picker);
        // The capacity is only a starting size. The labels make the final string longer, and
        // StringBuilder grows as needed.
        return new StringBuilder(policyStr.length() + pickerStr.length()).append("GetOption{policy=").append(policyStr)
                .append(", filter=").append(pickerStr).append('}').toString();
    }

    /**
     * This class is used to build GetOption objects.
     */
    public static class Builder {
        /**
         * Stays null unless setCallback is called, so a built option may carry no callback.
         */
        public GetCallback callback;
        public MessagePicker picker = MessagePicker.INCLUDE_ALL_TYPES;
        public Policy policy = Policy.DEFAULT;

        public GetOption build() {
            return new GetOption(this.policy, this.picker, this.callback);
        }

        /**
         * Set the callback of GetOption.
         *
         * @param getCallback Callback of GetOption.
         * @return this Builder object.
         */
        public Builder setCallback(GetCallback getCallback) {
            this.callback = Preconditions.checkNotNull(getCallback);
            return this;
        }

        /**
         * Set the filter of GetOption.
         *
         * @param messagePicker : MessagePicker.
         * @return this Builder object.
         */
        public Builder setPicker(MessagePicker messagePicker) {
            Preconditions.checkNotNull(messagePicker);
            this.picker = messagePicker;
            return this;
        }

        /**
         * Set the policy of GetOption.
         *
         * @param p : Policy.
         * @return this Builder object.
         */
        public Builder setPolicy(Policy p) {
            Preconditions.checkNotNull(p);
            this.policy = p;
            return this;
        }
    }
}
