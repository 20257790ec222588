/*
 * Two entry points take an already decoded cloud command with its enum name, act on only a few
 * names and log the rest. Results are mostly stored as ZipsStatistics flags, so the lasting effect
 * of a command is a stored flag that is read back later, for instance by
 * VulnerableOsCommand.isVulnerable. Nothing is returned, and most failures are only logged.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud.generic_command_names;
import com.prinevia.zcloud.common.Zcloud.zGeneralCommand;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.zipscmd.NonupgradableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.VulnerableOsCommand;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandPolicy;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;
import com.prinevia.zlog.ZLog;

/**
 * Carries out the commands the cloud sends.
 */
public class CommandInterpreter {

    private static void info(String message) {
        ZLog.i("CommandInterpreter: " + message);
    }

    public void handleGenericCommand(Context context, generic_command_names type, zGeneralCommand command) {
        info("handleGenericCommand: " + type);
        // Only debug-logging commands are acted on; any other generic command is logged above and
        // dropped.
        if (type != generic_command_names.COMMAND_DEBUG_LOGGING) {
            return;
        }
        try {
            // The cloud's level string must match a ZLogLevel constant name exactly, because
            // valueOf throws IllegalArgumentException otherwise.
            ZDetectionInternal.getDebugLogger().setLogLevel(ZLogLevel.valueOf(command.getLogLevel()));
        } catch (IllegalArgumentException e) {
            // An unknown level leaves the logger's current level unchanged, but the
            // extended-logging flag below is still stored.
            info("\tUnknown log level: " + command.getLogLevel());
        }
        ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_EXTENDED_LOGGING, command.getExtendedLogging());
    }

    public void handleZipsCommand(Context context, zips_command_names name, zIPSCommand command, String commandId) {
        info("handleZipsCommand: " + name + " id=" + commandId);
        switch (name) {
            case COMMAND_POLICY:
                zCommandPolicy policy = command.getPolicy();
                ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_PHISHING_FEATURE_ENABLED, policy.getPhishingFeatureEnabled());
                ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_PHISHING_LOCAL_VPN, policy.getPhishingLocalVpn());
                ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_PHISHING_LOCAL_VPN_USER_CONTROL, policy.getPhishingLocalVpnUserControl());
                ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_PHISHING_URL_SHARING, policy.getPhishingUrlSharing());
                // Every known ThreatType gets a flag, and it is set false when the type is absent
                // from the collect list, so each policy fully replaces the last one rather than
                // adding to it. For example, a list holding only one type's value leaves that type
                // true and every other type false.
                for (ThreatType type : ThreatType.values()) {
                    ZipsStatistics.setBooleanStat(ZipsStatistics.THREAT_COLLECTION_ + type.getValue(),
                            policy.getCollectThreatTypesList().contains(type.getValue()));
                }
                // Called only after every policy flag above has been stored.
                VpnUtil.applyPolicy(context);
                break;
            case COMMAND_VULNERABLE_OS:
                // A fresh command object is enough here because the verdict lives in
                // ZipsStatistics, not in the object.
                new VulnerableOsCommand().setVulnerable(context, command.getVulnerableOs().getVulnerable());
                break;
            case COMMAND_NONUPGRADABLE_OS:
                new NonupgradableOsCommand().setNonupgradableAndVulnerable(context,
                        command.getNonupgradableOs().getNonupgradableAndVulnerable());
                break;
            default:
                // Unhandled names are only logged; nothing is reported back to the cloud.
                info("\tNot handled: " + name);
        }
    }
}
