package com.android.internal.util;

/**
 * Host shim: a hidden Android interface that ACRA 4.9.1 (IOUtils, LogCatCollector) is compiled against
 * and that android-all 35 no longer has. MainApplication's ACRA.init needs it at run time.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
