package com.squareup.a;

/**
 * Stand-in for the shrunk name of a memory-leak watcher that the application holds. The watcher
 * is disabled in this build: the one instance, a.a, watches nothing.
 */
public final class a {

    public static final a a = new a();

    private a() {
    }
}
