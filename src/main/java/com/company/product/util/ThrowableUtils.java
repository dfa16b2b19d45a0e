package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.function.Consumer;

public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * The innermost cause.
     */
    public static Throwable getReason(Throwable th) {
        Throwable reason = th;
        // Stops at the first throwable with no cause or whose cause is itself. A null th throws
        // NullPointerException.
        while (reason.getCause() != null && reason.getCause() != reason) {
            reason = reason.getCause();
        }
        return reason;
    }

    /**
     * Runs the action; a failure goes to the handler when there is one and is ignored otherwise.
     */
    public static void silentlyContinue(Runnable action, Consumer<Throwable> onError) {
        try {
            action.run();
        } catch (Throwable th) {
            if (onError != null) {
                onError.accept(th);
            } else {
                CommonException.ignore(th);
            }
        }
    }
}
