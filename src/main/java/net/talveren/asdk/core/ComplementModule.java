/*
 * Dependency bindings for the API and wallet layers, registered in configure. Two concrete classes
 * are bound on their own, and each of the four wallet interfaces is bound to its Impl class.
 */
package net.talveren.asdk.core;

import android.content.Context;

import net.talveren.asdk.core.appinfo.ApplicationInfo;
import net.talveren.asdk.core.inject.AbstractModule;
import net.talveren.asdk.core.storage.DBStorage;
import net.talveren.asdk.core.wallet.BalanceInternalImpl;
import net.talveren.asdk.core.wallet.DepositInternalImpl;
import net.talveren.asdk.core.wallet.IBalanceInternal;
import net.talveren.asdk.core.wallet.IDepositInternal;
import net.talveren.asdk.core.wallet.IPurchaseInternal;
import net.talveren.asdk.core.wallet.IShopInternal;
import net.talveren.asdk.core.wallet.PurchaseInternalImpl;
import net.talveren.asdk.core.wallet.ShopInternalImpl;

/**
 * DI of asdk-api and asdk-complement-wallet.
 */
public class ComplementModule extends AbstractModule {

    /**
     * The Context argument is not used or stored.
     */
    public ComplementModule(Context ctx) {
    }

    @Override
    protected void configure() {
        bind(DBStorage.class);
        bind(ApplicationInfo.class);
        
        // These four lines pair each wallet interface with the implementation that lookups of that
        // interface should resolve to.
        bind(IShopInternal.class, ShopInternalImpl.class);
        bind(IPurchaseInternal.class, PurchaseInternalImpl.class);
        bind(IBalanceInternal.class, BalanceInternalImpl.class);
        bind(IDepositInternal.class, DepositInternalImpl.class);
    }
}
