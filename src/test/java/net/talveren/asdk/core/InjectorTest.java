/*
 * Tests the static Injector. A context is set first, and modules bind interfaces to
 * implementations. getInstance then builds and caches one instance per requested type, and a later
 * module can replace a binding. The Injector's state is static and outlives a test, so tearDown
 * resets it after every test to keep bindings and cached instances from leaking into the next one.
 */
package net.talveren.asdk.core;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.core.inject.AbstractModule;
import net.talveren.asdk.core.inject.Inject;
import net.talveren.asdk.core.storage.MapStorage;

@RunWith(RobolectricTestRunner.class)
public class InjectorTest {

    public interface Service {
    }

    public static class ServiceImpl implements Service {
    }

    public static class OtherImpl implements Service {
    }

    public static class Client {
        final Context context;
        final Service service;

        @Inject
        Client(Context context, Service service) {
            this.context = context;
            this.service = service;
        }
    }

    @After
    public void tearDown() {
        Injector.reset();
    }

    @Test
    public void bindingsGiveOneInstancePerTypeAndInjectConstructors() {
        Injector.setContext(RuntimeEnvironment.getApplication());
        // Before any module binds Service, the interface has no implementation to build, so the
        // lookup yields null instead of failing.
        assertNull(Injector.getInstance(Service.class));
        Injector.addModules(new AbstractModule() {
            protected void configure() {
                bind(Service.class, ServiceImpl.class);
            }
        });
        Client client = Injector.getInstance(Client.class);
        // A second lookup returns the cached Client, so the Service injected into it is the same
        // instance getInstance hands out directly.
        assertSame(client, Injector.getInstance(Client.class));
        assertSame(Injector.getInstance(Service.class), client.service);
        assertSame(RuntimeEnvironment.getApplication(), client.context);
        // MapStorage has only a public (Context) constructor and no binding.
        assertSame(Injector.getInstance(MapStorage.class), Injector.getInstance(MapStorage.class));

        Injector.addModules(new AbstractModule() {
            protected void configure() {
                bind(Service.class, OtherImpl.class);
            }
        });
        // Adding a module that rebinds Service makes later lookups return a new OtherImpl. The
        // Client built earlier keeps the ServiceImpl it was given.
        assertNotSame(client.service, Injector.getInstance(Service.class));
        assertSame(OtherImpl.class, Injector.getInstance(Service.class).getClass());
    }
}
