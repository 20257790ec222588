/*
 * Exposes the app's name string resource id to library code.
 */
package com.prinevia.zdetection;

import com.prinevia.zips.R;

/**
 * The app's resources the library uses.
 */
public class AppResourceIds {
    public static final int app_name = R.string.app_name;
}
