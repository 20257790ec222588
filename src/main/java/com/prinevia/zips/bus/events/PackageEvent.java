/*
 * Built only through create, since the constructor is private; the event carries nothing but the
 * package name.
 */
package com.prinevia.zips.bus.events;

/**
 * A package was removed.
 */
public class PackageEvent {
    private final String packageName;

    private PackageEvent(String packageName) {
        this.packageName = packageName;
    }

    public static PackageEvent create(String packageName) {
        return new PackageEvent(packageName);
    }

    public String getPackageName() {
        return packageName;
    }
}
