package com.huawei.hms.nearby.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.huawei.hms.nearby.Preconditions2;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * A Message represents a message that will be distributed through the Message Engine.
 * This object has a mandatory field <i>content</i> and 2 optional fields <i>namespace</i> and
 * <i>type</i>.
 */
public class Message implements Parcelable {

    /**
     * Maximum length of Type
     */
    public static final int MAX_TYPE_LENGTH = 16;
    /**
     * Maximum length of Content, which is 64 KB.
     */
    public static final int MAX_CONTENT_SIZE = 65536;
    /**
     * Reserved namespace.
     */
    public static final String MESSAGE_NAMESPACE_RESERVED = "_reserved_namespace";
    /**
     * Message type for Eddystone-UID (beacon IDs) messages.
     */
    public static final String MESSAGE_TYPE_EDDYSTONE_UID = "_eddystone_uid";

    /**
     * Message type for IBeacon ID (beacon IDs) messages.
     */
    public static final String MESSAGE_TYPE_IBEACON_ID = "_ibeacon_id";
    /**
     * This is a Creator instance used to create a Message.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        /**
         * Creates a message from a parcel object.
         *
         * @param parcel A parcel that contains message data.
         * @return The newly created instance.
         */
        @Override
        public Message createFromParcel(Parcel parcel) {
            // Reads must follow the order of writeToParcel: type, namespace, length, bytes.
            String type = parcel.readString();
            String namespace = parcel.readString();
            int contentLength = parcel.readInt();
            // The length is bounded before allocating, so a corrupt parcel cannot request a
            // negative size or an array larger than 64 KB.
            Preconditions2.checkArgument(contentLength >= 0 && contentLength <= MAX_CONTENT_SIZE,
                    "Content length %d is out of range", contentLength);
            byte[] content = new byte[contentLength];
            // readByteArray reads the length prefix written by writeByteArray and requires it to
            // match content.length.
            parcel.readByteArray(content);
            // A null namespace read back becomes the reserved namespace. A null type fails the
            // constructor's check.
            return new Message(content, type, namespace);
        }

        /**
         * Creates a message object array.
         *
         * @param size Array length.
         * @return Message array.
         */
        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
    public final byte[] mContent;
    public final String mNamespace;
    public final String mType;

    /**
     * Creates an `Message` with the specified `content`.
     *
     * @param content The contents of the message.
     */
    public Message(byte[] content) {
        // Unlike the two-argument constructor, this passes empty strings rather than the reserved
        // namespace.
        this(content, "", "");
    }

    /**
     * Creates an `Message` with the specified `content` and `type`, in the reserved namespace.
     *
     * @param content The contents of the message.
     * @param type    Type.
     */
    public Message(byte[] content, String type) {
        this(content, type, MESSAGE_NAMESPACE_RESERVED);
    }

    /**
     * Creates an `Message` with the specified `content`, `namespace` and `type`.
     *
     * @param content   The contents of the message.
     * @param namespace Namespace.
     * @param type      Type.
     */
    public Message(byte[] content, String type, String namespace) {
        Preconditions2.checkNotNull(content);
        // Content whose UTF-8 text is only whitespace or control characters is rejected, and so is
        // zero-length content.
        Preconditions2.checkArgument(!"".equalsIgnoreCase(new String(content, StandardCharsets.UTF_8).trim()), "Content cannot be empty");
        Preconditions2.checkArgument(content.length <= MAX_CONTENT_SIZE,
                "Content length %d cannot be greater than 65536", content.length);
        // Copied so later changes to the caller's array do not alter the message. getContent
        // copies again on the way out.
        mContent = Arrays.copyOf(content, content.length);
        Preconditions2.checkNotNull(type);
        // The limit counts chars of the type string, not encoded bytes.
        Preconditions2.checkArgument(type.length() <= MAX_TYPE_LENGTH,
                "Type length %d cannot be greater than 16", type.length());
        mType = type;
        // A null namespace falls back to the reserved namespace, so mNamespace is non-null once
        // construction finishes.
        if (namespace == null) {
            namespace = MESSAGE_NAMESPACE_RESERVED;
        }
        mNamespace = namespace;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Message)) {
            return false;
        }
        Message message = (Message) object;
        // Equality uses type, namespace and content bytes. hashCode hashes the same three, with
        // content hashed by value through Arrays.hashCode.
        return TextUtils.equals(this.mType, message.mType) && TextUtils.equals(this.mNamespace, message.mNamespace)
                && Arrays.equals(this.mContent, message.mContent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Return content of message.
     *
     * @return message content
     */
    public byte[] getContent() {
        return this.mContent == null ? new byte[0] : Arrays.copyOf(this.mContent, this.mContent.length);
    }

    /**
     * Return the namespace of the message.
     *
     * @return namespace of the message
     */
    public String getNamespace() {
        return this.mNamespace;
    }

    /**
     * Return the type of the message.
     *
     * @return the type of the message
     */
    public String getType() {
        return this.mType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.mType, this.mNamespace, Arrays.hashCode(this.mContent));
    }

    @Override
    public String toString() {
        int contentLength = this.mContent == null ? 0 : this.mContent.length;
        // Prints only the content length, not the bytes.
        return "Message{namespace='" + this.mNamespace + "', type='" + this.mType + "', content=[" + contentLength + " bytes]}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mType);
        parcel.writeString(this.mNamespace);
        // createFromParcel reads this explicit length to size its array before calling
        // readByteArray.
        parcel.writeInt(this.mContent.length);
        parcel.writeByteArray(this.mContent);
    }
}
