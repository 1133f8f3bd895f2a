/*
 * Injector requests for IAuthorizer get AuthorizerCore; OAuthNormalDao is registered through the
 * single-argument bind.
 */
package net.talveren.asdk.core.auth;

import net.talveren.asdk.core.inject.AbstractModule;

public class AuthModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(IAuthorizer.class, AuthorizerCore.class);
        bind(OAuthNormalDao.class);
    }
}
