/*
 * Stand-in for com.squareup.duktape:duktape-android's Duktape class, whose engine is native-only
 * and cannot load here. It offers just the members the ads library calls (create, set, evaluate,
 * close) and runs the scripts in Mozilla Rhino, a JavaScript engine for the JVM.
 */
package com.squareup.duktape;

import java.io.Closeable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A JavaScript engine with one global scope. Results come back as Duktape gives them: a JS string
 * as String, a number as Double, a boolean as Boolean, null or undefined as null. A script error
 * throws a RuntimeException.
 */
public final class Duktape implements Closeable {
    private final ScriptableObject mScope;
    private boolean mClosed;

    public static Duktape create() {
        return new Duktape();
    }

    private Duktape() {
        Context context = enter();
        try {
            mScope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    /**
     * Binds {@code object} as the global {@code name}; scripts call the methods that {@code type}
     * declares.
     */
    public synchronized <T> void set(String name, Class<T> type, T object) {
        checkOpen();
        Context context = enter();
        try {
            ScriptableObject.putProperty(mScope, name, new NativeJavaObject(mScope, object, type));
        } finally {
            Context.exit();
        }
    }

    public synchronized Object evaluate(String script) {
        checkOpen();
        Context context = enter();
        try {
            return toJava(context.evaluateString(mScope, script, "?", 1, null));
        } finally {
            Context.exit();
        }
    }

    @Override
    public synchronized void close() {
        mClosed = true;
    }

    private void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("Duktape has been closed");
        }
    }

    private static Context enter() {
        Context context = Context.enter();
        // Interpreted mode: no bytecode generation, which the Android runtime could not load.
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        // Strings, numbers and booleans returned by bound Java methods become JS primitives.
        context.getWrapFactory().setJavaPrimitiveWrap(false);
        return context;
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return value;
        }
        return Context.toString(value);
    }
}
