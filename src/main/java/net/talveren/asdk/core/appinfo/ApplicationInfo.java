package net.talveren.asdk.core.appinfo;

/**
 * Bound by ComplementModule and TrackModule; nothing in the code reads from it.
 */
public class ApplicationInfo {
}
