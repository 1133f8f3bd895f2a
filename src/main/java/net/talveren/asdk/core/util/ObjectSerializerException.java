package net.talveren.asdk.core.util;

/**
 * Serialising or deserialising an object failed.
 */
public class ObjectSerializerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectSerializerException(Throwable cause) {
        super(cause);
    }
}
