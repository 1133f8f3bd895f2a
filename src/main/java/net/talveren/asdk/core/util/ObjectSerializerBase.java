package net.talveren.asdk.core.util;

/**
 * Turns objects of type T into their serialised form S and back.
 */
public abstract class ObjectSerializerBase<T, S> {

    public abstract S serialize(T object) throws ObjectSerializerException;

    public abstract T deserialize(S serialized) throws ObjectSerializerException;

    public T deserializeUnchecked(S serialized) {
        try {
            return deserialize(serialized);
        } catch (ObjectSerializerException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
