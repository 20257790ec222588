package com.prinevia.zdetection;

import com.mcafee.mvision.R;

/**
 * The app's resources the library uses.
 */
public class AppResourceIds {
    public static final int app_name = R.string.app_name;
}
