package net.talveren.asdk.core.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a response body into a value.
 */
public interface IConverter<T> {
    T convert(InputStream in) throws IOException;
}
