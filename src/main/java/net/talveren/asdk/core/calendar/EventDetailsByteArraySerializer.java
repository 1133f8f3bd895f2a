/*
 * Converts EventDetails to and from bytes by encoding its JSON form as UTF-8 and decoding through
 * EventDetails.fromByteArray. Every exception, including one from a null argument, is rethrown
 * wrapped in ObjectSerializerException.
 */
package net.talveren.asdk.core.calendar;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.util.ObjectSerializerBase;
import net.talveren.asdk.core.util.ObjectSerializerException;

public class EventDetailsByteArraySerializer extends ObjectSerializerBase<EventDetails, byte[]> {
    @Override
    public byte[] serialize(EventDetails object) throws ObjectSerializerException {
        try {
            String json = object.toJson();
            return json.getBytes("UTF-8");
        } catch (Exception e) {
            throw new ObjectSerializerException(e);
        }
    }

    @Override
    public EventDetails deserialize(byte[] serialized) throws ObjectSerializerException {
        try {
            return EventDetails.fromByteArray(serialized);
        } catch (Exception e) {
            throw new ObjectSerializerException(e);
        }
    }
}
