package com.prinevia.zips;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Read-only wrapper around one parsed zCommand. Each getter reads a header or body field of that
 * same message.
 */
public class CommandHelper {
  private com.prinevia.zcloud.common.Zcloud.zCommand zCloudCommand;

  private CommandHelper(com.prinevia.zcloud.common.Zcloud.zCommand zCloudCommand) {
    this.zCloudCommand = zCloudCommand;
  }
  /**
   * Data that does not parse throws InvalidProtocolBufferException, so a returned helper is never
   * null.
   */
  public static CommandHelper getCommandHelper(byte[] data) throws
      InvalidProtocolBufferException {
    CommandHelper commandHelper = null;
    commandHelper= new CommandHelper(
        com.prinevia.zcloud.common.Zcloud.zCommand.parseFrom(data)
    );
    return commandHelper;
  }
  public String getCommandId() {
    String commandId = zCloudCommand.getHeader().getCommandId();
    return commandId;
  }
  public com.prinevia.zcloud.common.Zcloud.command_type getCommandType() {
    com.prinevia.zcloud.common.Zcloud.command_type type = zCloudCommand.getHeader().getType();
    return type;
  }
  /**
   * An unset body field yields the protobuf default instance rather than null, so check the
   * command type before relying on it.
   */
  public com.prinevia.zcloud.common.Zcloud.zGeneralCommand getGeneralCmd() {
    com.prinevia.zcloud.common.Zcloud.zGeneralCommand generalCommand = zCloudCommand.getGeneralCmd();
    return generalCommand;
  }
  public com.prinevia.zcloud.common.Zcloud.generic_command_names getGenericType() {
    com.prinevia.zcloud.common.Zcloud.generic_command_names genericType = zCloudCommand.getHeader().getGenericType();
    return genericType;
  }
  public ZipsZcloud.zIPSCommand getZipsCmd() {
    ZipsZcloud.zIPSCommand zipsCommand = zCloudCommand.getZipsCmd();
    return zipsCommand;
  }
  public ZipsZcloud.zips_command_names getZipsCommand() {
    ZipsZcloud.zips_command_names commandName = zCloudCommand.getHeader().getZipsCommand();
    return commandName;
  }
}
