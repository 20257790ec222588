/*
 * Wraps a protobuf zCommand parsed from raw bytes and exposes its header fields and payloads
 * through getters. Instances come only from getCommandHelper, which throws
 * InvalidProtocolBufferException on bytes that fail to parse.
 */
package com.prinevia.zips;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class CommandHelper {
  /**
   * The single parsed message that every getter reads; the header getters go through getHeader().
   */
  private com.prinevia.zcloud.common.Zcloud.zCommand zCloudCommand;

  private CommandHelper(com.prinevia.zcloud.common.Zcloud.zCommand zCloudCommand) {
    this.zCloudCommand = zCloudCommand;
  }
  public static CommandHelper getCommandHelper(byte[] data) throws
      InvalidProtocolBufferException {
    return new CommandHelper(com.prinevia.zcloud.common.Zcloud.zCommand.parseFrom(data));
  }
  public String getCommandId() {
    return zCloudCommand.getHeader().getCommandId();
  }
  public com.prinevia.zcloud.common.Zcloud.command_type getCommandType() {
    return zCloudCommand.getHeader().getType();
  }
  /**
   * In protobuf-java an unset message field reads as its default instance, not null, and the same
   * holds for getZipsCmd.
   */
  public com.prinevia.zcloud.common.Zcloud.zGeneralCommand getGeneralCmd() {
    return zCloudCommand.getGeneralCmd();
  }
  public com.prinevia.zcloud.common.Zcloud.generic_command_names getGenericType() {
    return zCloudCommand.getHeader().getGenericType();
  }
  public ZipsZcloud.zIPSCommand getZipsCmd() {
    return zCloudCommand.getZipsCmd();
  }
  public ZipsZcloud.zips_command_names getZipsCommand() {
    return zCloudCommand.getHeader().getZipsCommand();
  }
}
