/*
 * Registers the dependency bindings the dashboard needs. ImageFetcher and IDashboardInternal are
 * mapped to concrete classes, while JSONStorage and SnsApiClient are bound with no separate
 * implementation class.
 */
package net.talveren.asdk.core.dashboard;

import net.talveren.asdk.core.cache.ImageFetcher;
import jp.talveren.android.app.InternalImageFetcher;
import net.talveren.asdk.core.inject.AbstractModule;
import net.talveren.asdk.core.request.SnsApiClient;
import net.talveren.asdk.core.storage.JSONStorage;

/**
 * Defines the bindings for this module.
 */
public class DashboardModule extends AbstractModule {

    /**
     * Version string of this module, exposed as a public constant.
     */
    public static final String DASHBOARD_MODULE_VERSION = "3.9.2";

    @Override
    protected void configure() {
        bind(JSONStorage.class);
        bind(ImageFetcher.class, InternalImageFetcher.class);
        bind(IDashboardInternal.class, DashboardInternalImpl.class);
        bind(SnsApiClient.class);
    }
}
