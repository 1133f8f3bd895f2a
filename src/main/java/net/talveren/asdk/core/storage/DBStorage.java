package net.talveren.asdk.core.storage;

/**
 * Bound by ComplementModule; nothing in the code reads or writes through it.
 */
public class DBStorage {
}
