/*
 * Keeps one backend server for the whole test run, started on first use, and creates a fresh
 * signed-in account for each test. swap replaces a route's handler in the server's private route
 * table and records how to undo the change. putRoutesBack undoes every change, so a test that
 * alters a route must call it afterwards.
 */
package com.normetix.app;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import backend.Backend;

/** The backend stand-in, started once in-process on the port that Api.BASE names. */
final class TestBackend {
    private static Backend backend;
    private static final AtomicInteger USERS = new AtomicInteger();
    private static final List<Runnable> RESTORE = new ArrayList<>();

    private TestBackend() { }

    static synchronized Backend get() {
        // Synchronized so concurrent first callers start only one server. A failed start leaves
        // the field null, so the next call tries again.
        if (backend == null) {
            try {
                backend = new Backend(URI.create(Api.BASE).getPort());
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
        return backend;
    }

    /** A new account on the stand-in, signed in on the device as the app's login does. */
    static Backend.User signIn(Context c) {
        // A counter plus the nanosecond clock makes each email unique, so registering never
        // collides with an account left by an earlier test on the same server.
        String email = "trader" + USERS.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        Backend.User u = get().register("Test Trader", email, "secret123");
        Api.saveSession(c, get().issueToken(u), u.name, u.email);
        return u;
    }

    /** Wraps the stand-in's route for a path until putRoutesBack (the stand-in keeps its routes private). */
    static void swap(String path, UnaryOperator<Backend.Route> wrap) {
        try {
            Field routes = Backend.class.getDeclaredField("routes");
            routes.setAccessible(true);
            for (Object e : (List<?>) routes.get(get())) {
                Field pattern = e.getClass().getDeclaredField("pattern"), route = e.getClass().getDeclaredField("route");
                pattern.setAccessible(true); route.setAccessible(true);
                // The pattern must match the whole path. Only the first matching entry is wrapped,
                // and later ones are left alone.
                if (!((Pattern) pattern.get(e)).matcher(path).matches()) continue;
                Backend.Route old = (Backend.Route) route.get(e);
                route.set(e, wrap.apply(old));
                // Each restore puts back the handler seen when it was wrapped. Wrapping one path
                // twice therefore stacks, and undoing newest first ends on the first handler.
                RESTORE.add(() -> { try { route.set(e, old); } catch (IllegalAccessException x) { throw new AssertionError(x); } });
                return;
            }
        } catch (ReflectiveOperationException x) { throw new AssertionError(x); }
        throw new AssertionError("no route " + path);
    }

    /** Puts back every route that swap wrapped, newest first. */
    static void putRoutesBack() {
        for (int i = RESTORE.size() - 1; i >= 0; i--) RESTORE.get(i).run();
        RESTORE.clear();
    }
}
