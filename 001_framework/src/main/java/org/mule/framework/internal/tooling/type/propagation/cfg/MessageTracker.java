package org.mule.framework.internal.tooling.type.propagation.cfg;

import java.util.ArrayDeque;
import java.util.Deque;

import org.mule.framework.internal.tooling.type.propagation.utils.TypingUtils;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.metadata.message.api.MessageMetadataTypeBuilder;

/**
 * Tracks the payload and attributes as they propagate through the application, maintaining the various types they can have.
 */
public class MessageTracker {

    private final Deque<MetadataType> payload = new ArrayDeque<>();
    private final Deque<MetadataType> attributes = new ArrayDeque<>();
    private boolean hasInitialPayload = false;
    private boolean hasInitialAttributes = false;

    public MessageTracker(MetadataType initialPayloadType, MetadataType initialAttributeType) {
        payload.push(initialPayloadType);
        attributes.push(initialAttributeType);
    }

    public void setInitialMessage(MessageMetadataType type) {
        type.getPayloadType().ifPresent(this::setInitialPayload);
        type.getAttributesType().ifPresent(this::setInitialAttributes);
    }

    public void setInitialMessage(MetadataType payload, MetadataType attributes) {
        setInitialPayload(payload);
        setInitialAttributes(attributes);
    }

    public void setInitialPayload(MetadataType type) {
        if (!hasInitialPayload) {
            hasInitialPayload = true;
            setPayload(type);
        } else {
            setPayload(TypingUtils.toSingleMetadataType(getCurrentPayload(), type));
        }
    }

    public void setInitialAttributes(MetadataType type) {
        if (!hasInitialAttributes) {
            hasInitialAttributes = true;
            setAttributes(type);
        } else {
            setAttributes(TypingUtils.toSingleMetadataType(getCurrentAttributes(), type));
        }
    }

    /**
     * @return the current payload type.
     */
    public MetadataType getCurrentPayload() {
        return payload.peek();
    }

    /**
     * @return the current attributes type.
     */
    public MetadataType getCurrentAttributes() {
        return attributes.peek();
    }

    /**
     * Gets the current Message type.
     *
     * @return the current message type.
     */
    public MessageMetadataType getFullMessageType() {
        return new MessageMetadataTypeBuilder().payload(getCurrentPayload()).attributes(getCurrentAttributes()).build();
    }

    /**
     * Sets the current payload and attribute types.
     *
     * @param payload    the new payload type.
     * @param attributes the new attributes type.
     */
    public void setMessageTypes(MetadataType payload, MetadataType attributes) {
        setPayload(payload);
        setAttributes(attributes);
    }

    /**
     * Sets the the current payload and attribute types.
     *
     * @param type the new payload and attributes types packaged into a MessageMetadataType.
     */
    public void setMessageTypes(MessageMetadataType type) {
        type.getPayloadType().ifPresent(this::setPayload);
        type.getAttributesType().ifPresent(this::setAttributes);
    }

    public void setPayload(MetadataType type) {
        payload.pop();
        payload.push(type);
    }

    public void setAttributes(MetadataType type) {
        if (type == null) {
            type = new BaseTypeBuilder(MetadataFormat.JAVA).voidType().build();
        }

        attributes.pop();
        attributes.push(type);
    }

    /**
     * Preserves the current message types allowing them to be reverted at a later stage with {@link #revertCurrentState()}. Note
     * that the current types can be updated in the meanwhile and all calls to {@link #revertCurrentState()} must be paired with
     * a call to this method.
     *
     * @see #revertCurrentState()
     */
    public void saveCurrentState() {
        payload.push(getCurrentPayload());
        attributes.push(getCurrentAttributes());
    }

    /**
     * Reverts the message types to when {@link #saveCurrentState()} was called the last time.
     *
     * @see #saveCurrentState()
     */
    public void revertCurrentState() {
        payload.pop();
        attributes.pop();
    }
}
