/*
 * Lets the MethodBuilder returned by create be replaced. create delegates to whichever instance is
 * current, so a subclass installed with setInstance that overrides internalCreate changes every
 * later result.
 */
package com.privito.sdk.utils;

public class ReflectionMethodBuilderFactory {

    // Replaceable through setInstance
    public static ReflectionMethodBuilderFactory instance = new ReflectionMethodBuilderFactory();

    public static Reflection.MethodBuilder create(Object host, String name) {
        return instance.internalCreate(host, name);
    }

    public static void setInstance(ReflectionMethodBuilderFactory rmbf) {
        instance = rmbf;
    }

    // Default implementation
    public Reflection.MethodBuilder internalCreate(Object host, String name) {
        return new Reflection.MethodBuilder(host, name);
    }
}
