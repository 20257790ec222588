/*
 * Serializes a zCommand to its protobuf wire-format bytes.
 */
package com.prinevia.zips.zcloud;

import com.prinevia.zcloud.common.Zcloud.zCommand;

public class ZCommandHelper {

    public static byte[] toByteArray(zCommand command) {
        return command.toByteArray();
    }
}
