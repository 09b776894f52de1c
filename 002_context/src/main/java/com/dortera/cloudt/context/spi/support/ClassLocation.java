/*
 * Tells whether a provider class was found in the application's classes directory or in a
 * dependency jar.
 */
package com.dortera.cloudt.context.spi.support;

enum ClassLocation {

    /**
     * classes目录
     */
    CLASSES,
    /**
     * 依赖jar包
     */
    LIB;


    public static ClassLocation[] copyValues() {
        return values().clone();
    }

    /**
     * Throws IllegalArgumentException for an unknown name.
     */
    public static ClassLocation fromName(String name) {
        return Enum.valueOf(ClassLocation.class, name);
    }
}
