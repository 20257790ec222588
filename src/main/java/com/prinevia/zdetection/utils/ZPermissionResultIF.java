/*
 * ZPermissionChecker calls getJustificationIntent only when VPN consent is missing, and a null
 * return skips the justification; onPermissionResult then gets the sorted lists.
 */
package com.prinevia.zdetection.utils;

import android.content.Intent;

import java.util.List;

/**
 * Receives the outcome of a ZPermissionChecker request.
 */
public interface ZPermissionResultIF {
    Intent getJustificationIntent();

    void onPermissionResult(List<String> permissionsGranted,
                            List<String> permissionsDenied,
                            List<String> permissionsDontAsk);
}
