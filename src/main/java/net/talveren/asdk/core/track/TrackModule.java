/*
 * Injection module for tracking: when the injector configures it, it registers a binding for
 * ApplicationInfo.
 */
package net.talveren.asdk.core.track;

import net.talveren.asdk.core.appinfo.ApplicationInfo;
import net.talveren.asdk.core.inject.AbstractModule;

/**
 * Bindings of the tracking part.
 */
public class TrackModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ApplicationInfo.class);
    }
}
