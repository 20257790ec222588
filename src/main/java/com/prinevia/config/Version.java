/*
 * Holds the build flag that tells release builds from other builds.
 */
package com.prinevia.config;

public class Version {
    /**
     * A release build: DebugLogger encrypts rule results and phishing steps before keeping them.
     */
    public static final boolean IS_RELEASE_VER = true;
}
