package com.sun.identity.session.util;

import java.util.concurrent.Callable;

/**
 * The context that a restricted session token is used in on the current thread, such as the signed
 * request that a proof-of-possession restriction checks.
 */
public final class RestrictedTokenContext {

    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    private RestrictedTokenContext() {
    }

    /**
     * The context set on this thread, or null.
     *
     * @return the context
     */
    public static Object getCurrent() {
        return CURRENT.get();
    }

    /**
     * Runs an action with a context set on this thread, then sets the previous one back.
     *
     * @param context the context
     * @param action the action
     * @param <T> the action's result type
     * @return the action's result
     * @throws Exception what the action throws
     */
    public static <T> T doUsing(Object context, Callable<T> action) throws Exception {
        Object previous = CURRENT.get();
        CURRENT.set(context);
        try {
            return action.call();
        } finally {
            CURRENT.set(previous);
        }
    }
}
