/*
 * Gets the work profile's reported ZiapProfile, or the request's exception.
 */
package com.prinevia.zdetection.afw;

public interface ZiapProfileRequestIF {
    void onResult(ZiapProfile ziapProfile);

    void onException(Exception e);
}
