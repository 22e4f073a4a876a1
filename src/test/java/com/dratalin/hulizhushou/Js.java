/*
 * Acts as the JS side of the bridge in Robolectric tests. The constructor takes the
 * ReactInstanceManager of the real MainApplication and builds a bare ReactApplicationContext. That
 * context gets a proxy CatalystInstance, which only supplies queue threads and records calls to JS
 * modules in calls. Every package's modules are then created against the context. Tests fetch a
 * module by its JS name with module, and wait for its answer with invoke for callbacks or
 * Result.await for promises.
 */
package com.dratalin.hulizhushou;

import static org.junit.Assert.assertTrue;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Plays JavaScript's part: the bridge to the modules that MainApplication's packages create. */
public final class Js {
    /** Calls made to JS modules: {module, method, args}. */
    public final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * Every module in the registry shares this context; tests call onHostResume on it to set the
     * current activity.
     */
    public final ReactApplicationContext context;
    /**
     * Holds the modules, looked up by the names their getName methods return.
     */
    public final NativeModuleRegistry modules;

    public Js() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Only the manager's package list and the manager itself, which goes to the registry
        // builder, are used here.
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        context = new ReactApplicationContext(app);
        // Sets up real queue threads for native modules and JS, so work that modules post to them
        // runs. Any exception on these threads is rethrown as a RuntimeException.
        ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
        ClassLoader loader = getClass().getClassLoader();
        // A dynamic proxy implements every CatalystInstance method. The queue configuration and JS
        // modules get real answers, boolean methods answer false, and all other methods answer
        // null.
        context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(loader,
                new Class<?>[]{CatalystInstance.class}, (p, m, a) -> {
                    if (m.getName().equals("getReactQueueConfiguration")) return queues;
                    if (m.getName().equals("getJSModule")) {
                        // For getJSModule the argument is the JS module interface. Each call on
                        // the proxy returned for it is logged as {simple name, method, args} and
                        // returns null.
                        Class<?> js = (Class<?>) a[0];
                        return Proxy.newProxyInstance(loader, new Class<?>[]{js}, (p2, m2, a2) -> {
                            calls.add(new Object[]{js.getSimpleName(), m2.getName(), a2});
                            return null;
                        });
                    }
                    // Boolean methods must get false rather than null, because a proxy that
                    // returns null for a primitive return type throws when the value is unboxed.
                    return m.getReturnType() == boolean.class ? false : null;
                }));
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, manager);
        // Uses the same packages in the same order as MainApplication's host, so the registry
        // holds the modules the app would have.
        for (ReactPackage reactPackage : manager.getPackages()) {
            builder.processPackage(reactPackage);
        }
        modules = builder.build();
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Unchecked cast: the caller's variable type picks T, and a wrong type fails with
        // ClassCastException at the call site.
        return (T) modules.getModule(name);
    }

    /** Calls a method that answers through a Callback, and waits for the callback's arguments. */
    public static Object[] invoke(Consumer<Callback> method) {
        // A one-element holder lets the lambda store the arguments. Counting down the latch makes
        // them visible to this thread once await returns.
        Object[][] args = new Object[1][];
        CountDownLatch done = new CountDownLatch(1);
        method.accept(a -> { args[0] = a; done.countDown(); });
        try {
            // Fails the test if no callback arrives within 20 seconds; a method that calls back
            // synchronously returns at once.
            assertTrue("callback not invoked", done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return args[0];
    }

    /** Calls a method that answers through a Promise, and waits for it to settle. */
    public static Result call(Consumer<Result> method) {
        // The Result itself is handed to the method, so the method can pass result.promise to
        // whatever it calls.
        Result result = new Result();
        method.accept(result);
        return result.await();
    }

    /** A promise as the bridge makes it; await() waits for it to settle. */
    public static final class Result {
        /**
         * These fields are volatile because the promise may settle on a bridge thread while await
         * polls them on the test thread.
         */
        public volatile Object value;
        public volatile String code;
        public volatile boolean settled;
        /**
         * Resolve keeps the first argument as value, or null if there is none. Reject keeps only
         * the code entry of the error it is given.
         */
        public final Promise promise = new PromiseImpl(
                args -> { value = args.length > 0 ? args[0] : null; settled = true; },
                args -> { code = (String) ((java.util.Map<?, ?>) toMap(args[0])).get("code"); settled = true; });

        public Result await() {
            // Stops waiting after 10 seconds and returns anyway. A promise that never settles then
            // shows up as a null value and code in the assertions, not as a timeout.
            long end = System.currentTimeMillis() + 10000;
            while (!settled && System.currentTimeMillis() < end) {
                // Runs tasks posted to the Robolectric main looper, such as runOnUiThread work,
                // which would not run while this thread waits.
                ShadowLooper.idleMainLooper();
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            return this;
        }

        private static Object toMap(Object value) {
            // Turns a ReadableMap error into a HashMap, so the reject handler can read code the
            // same way whichever form arrives.
            return value instanceof com.facebook.react.bridge.ReadableMap
                    ? ((com.facebook.react.bridge.ReadableMap) value).toHashMap() : value;
        }
    }
}
