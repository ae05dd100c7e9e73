package com.normetix.app;

import android.content.Context;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

/** The backend stand-in, started once in-process on the port that Api.BASE names. */
final class TestBackend {
    private static Backend backend;
    private static final AtomicInteger USERS = new AtomicInteger();

    private TestBackend() { }

    static synchronized Backend get() {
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
        String email = "trader" + USERS.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        Backend.User u = get().register("Test Trader", email, "secret123");
        Api.saveSession(c, get().issueToken(u), u.name, u.email);
        return u;
    }
}
