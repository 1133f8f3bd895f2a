/*
 * Delegates to the resources implementation registered with Core. It returns 0 both when none is
 * registered and when Resources.getIdentifier finds no match.
 */
package net.talveren.asdk.core;

/**
 * Resource ids by name; 0 when there is none.
 */
public final class RR {

    private RR() {
    }

    private static int get(String name, String type) {
        InternalGreeResourcesImpl impl = Core.getResourcesImpl();
        return impl == null ? 0 : impl.getIdentifier(name, type);
    }

    public static int drawable(String name) {
        return get(name, "drawable");
    }

    public static int string(String name) {
        return get(name, "string");
    }
}
