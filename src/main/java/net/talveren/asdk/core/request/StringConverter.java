package net.talveren.asdk.core.request;

import java.io.IOException;
import java.io.InputStream;

import net.talveren.asdk.core.util.Util;

/**
 * Reads the whole body as UTF-8 text.
 */
public class StringConverter implements IConverter<String> {
    @Override
    public String convert(InputStream in) throws IOException {
        return new String(Util.readAll(in), "UTF-8");
    }
}
