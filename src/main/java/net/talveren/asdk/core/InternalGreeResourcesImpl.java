package net.talveren.asdk.core;

/**
 * Entry point to get resources (localize).
 */
public interface InternalGreeResourcesImpl {
    /**
     * Gets the resource identifier by a name and type.
     * @param name The name of resource.
     * @param type The type of resource.
     * @return The resource identifier.
     */
    public int getIdentifier(String name, String type);
}
