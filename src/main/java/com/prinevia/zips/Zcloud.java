/*
 * Bridges Java to the native zcloud library: the static initializer loads the library and sets the
 * app value before any native method is used, and the class exposes native setup, login and
 * notification calls. Outgoing events and commands are built as messages with a typed header,
 * turned into bytes by ZEventHelper or ZCommandHelper, and passed to native notifyEvent or
 * notifyCommand. Incoming bytes in runnerEvent and cloudCommand are parsed back into helpers and
 * dispatched, with the application context, to one shared EventInterpreter or CommandInterpreter.
 * The helpers at the end take package names or values as UTF-8 bytes or uids and look up paths,
 * names and system status.
 */
package com.prinevia.zips;

import com.prinevia.zcloud.common.Zcloud.command_type;
import com.prinevia.zcloud.common.Zcloud.event_type;
import com.prinevia.zcloud.common.Zcloud.zCommand;
import com.prinevia.zcloud.common.Zcloud.zCommandHeader;
import com.prinevia.zcloud.common.Zcloud.zEvent;
import com.prinevia.zcloud.common.Zcloud.zEventHeader;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.CommandInterpreter;
import com.prinevia.zdetection.internal.EventInterpreter;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.internal.ZipsInternal.zIPSCommand;
import com.prinevia.zips.internal.ZipsInternal.zips_command_names;
import com.prinevia.zips.zcloud.ZCommandHelper;
import com.prinevia.zips.zcloud.ZEventHelper;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSubscriptionEnded;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_event_names;
import com.prinevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class Zcloud {

    /**
     * One interpreter instance per kind is created at class load and reused by every incoming
     * command, so any state it keeps persists across calls.
     */
    private static CommandInterpreter commandInterpreter = new CommandInterpreter();
    private static EventInterpreter eventInterpreter = new EventInterpreter();

    static {
        // The library must be loaded before any native method in this class runs, and setApp on
        // the next lines is itself native; putting both in the static initializer means the first
        // use of the class does this once, in this order.
        System.loadLibrary("zcloud");
        ZLog.i("Zcloud", "loading zcloud");
        setApp(0);
    }

    /** call this to ensure static initializer is called */
    public static void no_op_load() {
        // The log line is incidental: invoking any static method forces class initialization,
        // which runs the library load and setApp(0) above.
        ZLog.d("Loading libzcloud", "class", Zcloud.class.getName());
    }

    public static native void init();

    public static native void terminate();

    public static native void setApp(int app);

    public static native void setAgentType(int type);

    public static native void setLocalPath(String localPath);

    public static native void setSyncRate(int rate);

    public static native void setUniqueDeviceId(String id);

    public static native void setUniqueMdmId(String id);

    public static native void setTrackingIds(String acpId, String bundleId);

    public static native void setCommunicationChannel(String ip);

    public static native void setSecureCommunicationChannel(String ip, String certPath);

    public static native void setVerboseLevel(int level);

    public static native boolean setCert(String certPath);

    public static native String readCerts();

    public static native String[] readPublicKeyHashes();

    public static native void setVersion(
            String phoneType,
            String deviceType,
            String deviceOsVersion,
            String deviceManufacturer);

    public static native void setConnectionState(
            int networkType, String ssid, String bssid);

    public static native void setTenantId(String tenantId);

    public static native void sendSync();

    public static native void logout();

    public static native void updatePhishingDB();

    public static native String getDefaultTRM();

    public static native void clearUserData();

    public static native void checkDefaultTRM();

    public static native String getPhishingDBRevisionNumber();

    public static native long getPhishingDBDate();

    public static native String getStringFromSiteInsightDB();

    public static native boolean isOSVulnerable(String deviceVersion, String patchVersions);

    public static native String login(String username, String password);

    public static native String loginWithSoftbank(
            String username, String password, String groupName, String json);

    public static native String login(String groupName);

    public static native String loginForGood(String groupName);

    public static native String loginWithActivationId(String groupName);

    public static native String loginWithIam(String groupName, String json, String pem_cert, String json2);

    public static native String loginWithInTune(String json, String pem_cert);

    public static native String loginWithJWT(String jwt_token);

    public static native int resetPassword(String groupName);

    public static native void init_context_no_safe(String certPath);

    public static native void init2(String phoneType, String deviceType, String deviceOsVersion);

    public static native void notifyScreenOn();

    public static native void notifyScreenOff();

    public static native void destroy_context_no_safe();

    public static native void notifyCommand(byte[] bytes);

    public static void notifyCommandObj(zCommand command) {
        // Same serialize-then-notify path as sendCommand below; both hand the whole command to the
        // native side as bytes.
        notifyCommand(ZCommandHelper.toByteArray(command));
    }

    public static native boolean isCaptivePortal();

    public static native void notifyEvent(byte[] bytes);

    public static void notifyEventObj(zEvent event) {
        // Same serialize-then-notify path as sendEvent below, used by both notifyZipsEvent
        // overloads.
        notifyEvent(ZEventHelper.toByteArray(event));
    }

    public static void sendEvent(zEvent event) {
        notifyEvent(ZEventHelper.toByteArray(event));
    }

    public static void sendCommand(zCommand command) {
        notifyCommand(ZCommandHelper.toByteArray(command));
    }

    public static void runnerEvent(byte[] serializedEvent) {
        // The length is read before the try block, so a null array throws here instead of being
        // swallowed by the catch below.
        ZLog.i("[*] Received an event", "bytes", serializedEvent.length);
        try {
            // Parsing yields the internal event id and its payload, which go to the shared
            // EventInterpreter together with the application context; an exception from parsing or
            // from the handler ends up in the catch.
            ZEventHelper event = ZEventHelper.getEventHelper(serializedEvent);
            ZLog.i("[*] " + event.getZipsInternalEvent());
            eventInterpreter.handleEvent(ZDetectionInternal.getAppContext(), event.getZipsInternalEvent(),
                    event.getZipsInternalPayload());
        } catch (Exception e) {
            // Malformed events are ignored
        }
    }

    public static void cloudCommand(byte[] serializedCommand) {
        ZLog.i("[*] Received a command from the cloud", "bytes", serializedCommand.length);
        try {

            CommandHelper command = CommandHelper.getCommandHelper(serializedCommand);
            // Only GENERIC_COMMAND and ZIPS_COMMAND are dispatched; any other command type matches
            // no case and is dropped without a log. The ZIPS branch also passes the command id
            // from the header, which the generic branch does not.
            switch (command.getCommandType()) {
                case GENERIC_COMMAND:
                    ZLog.i("Received Generic Command", "type", command.getGenericType());
                    commandInterpreter.handleGenericCommand(ZDetectionInternal.getAppContext(),
                            command.getGenericType(), command.getGeneralCmd());
                    break;
                case ZIPS_COMMAND:
                    ZLog.i("Received Zips Command", "type", command.getZipsCommand());
                    commandInterpreter.handleZipsCommand(ZDetectionInternal.getAppContext(),
                            command.getZipsCommand(), command.getZipsCmd(), command.getCommandId());
                    break;
            }
        } catch (Exception e) {
            // Malformed commands are ignored
        }
    }

    public static void notifyZcloudSubscriptionEnded() {
        // The subscription-ended payload has no fields set; it travels through the ZIPS overload
        // of notifyZipsEvent, and because its id is not EVENT_THREAT_DETECTED it is forwarded to
        // native at once.
        zEventSubscriptionEnded endedEvent = zEventSubscriptionEnded.newBuilder().build();
        zIPSEvent ipsEvent = zIPSEvent.newBuilder().setSubscriptionEnded(endedEvent).build();
        notifyZipsEvent(zips_event_names.EVENT_SUBSCRIPTION_ENDED, ipsEvent);
    }

    // ZIPS Internal notification
    public static void notifyZipsEvent(ZipsInternal.zips_event_names eventId,
                                       ZipsInternal.zIPSEvent payload) {

        // This overload is chosen by the ZipsInternal enum type of eventId; the header type
        // ZIPS_INTERNAL_EVENT must match the payload being placed in the zipsInternalEvent field,
        // so the receiver reads the right part of the message.
        zEventHeader header = zEventHeader.newBuilder()
                .setType(event_type.ZIPS_INTERNAL_EVENT)
                .setZipsInternalEvent(eventId)
                .build();

        notifyEventObj(zEvent.newBuilder()
                .setHeader(header)
                .setZipsInternalEvent(payload)
                .build());
    }

    // ZIPS notification
    public static void notifyZipsEvent(zips_event_names eventId,
                                       zIPSEvent payload) {

        // Every event other than threat-detected is forwarded. A threat-detected event is
        // forwarded only when statistics collection is on for its threat type; e.g. if collection
        // is off for a type, the event is not sent and the else branch runs instead.
        if (eventId != zips_event_names.EVENT_THREAT_DETECTED
                || ZipsStatistics.getInstance(ZDetectionInternal.getAppContext())
                .getCollectStat(ThreatType.getThreatType(payload.getThreatDetected().getType()))) {

            zEventHeader header = zEventHeader.newBuilder()
                    .setType(event_type.ZIPS_EVENT)
                    .setZipsEvent(eventId)
                    .build();

            notifyEventObj(zEvent.newBuilder()
                    .setHeader(header)
                    .setZipsEvent(payload)
                    .build());
        } else {
            // Mitigate all threats that we have of this specific type.
            ThreatType type = ThreatType.getThreatType(payload.getThreatDetected().getType());
            // Each active threat of that type is marked mitigated and then deleted, so nothing of
            // that type is left active once reporting for it is off.
            List<Threat> threats = ThreatUtil.getActiveThreats(type);
            for (Threat threat : threats) {
                threat.setMitigated(ZDetectionInternal.getAppContext());
                ThreatUtil.deleteThreat(ZDetectionInternal.getAppContext(), threat);
            }
        }
    }

    public static void notifyZipsCommand(zips_command_names commandId,
                                         zIPSCommand payload) {

        // Locally built internal commands get an empty command id, unlike cloud commands whose id
        // cloudCommand passes on to handleZipsCommand.
        zCommandHeader header = zCommandHeader.newBuilder()
                .setType(command_type.ZIPS_INTERNAL_COMMAND)
                .setCommandId("")
                .setZipsInternalCommand(commandId)
                .build();

        notifyCommandObj(zCommand.newBuilder()
                .setHeader(header)
                .setZipsInternalCmd(payload)
                .build());
    }

    /**
     * The bytes are decoded as UTF-8 and the resulting string is handed to ApkUtil.getApkPath; if
     * decoding throws, the method logs and returns null, and it also returns whatever null ApkUtil
     * gives.
     */
    public static String getPkgPath(byte[] activity) {
        String pkgPath = null;

        try {
            pkgPath = ApkUtil.getApkPath(new String(activity, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ZLog.e("getPkgName: can't get pkg path=" + e.getMessage());
        }

        ZLog.i("getPkgPath=" + pkgPath);

        return pkgPath;
    }

    /**
     * Gets the name of the android app specified by the given uid.
     * @param uid - uid of the application.
     * @return the package name, or an empty string if none is known.
     */
    public static String getPackageNameFromUid(int uid) {
        // Android's getNameForUid returns null for an unknown uid, which this method turns into an
        // empty string.
        String pkgName = ZDetectionInternal.getAppContext().getPackageManager().getNameForUid(uid);

        if (pkgName == null) {
            return "";
        }

        // For a uid shared by several packages Android returns the shared user name followed by a
        // colon and the uid, e.g. "android.uid.system:1000", so keeping the part before the first
        // colon gives "android.uid.system"; a plain package name has no colon and passes through
        // unchanged.
        pkgName = pkgName.split("\\:")[0];

        return pkgName;
    }

    public static boolean isSystemApp(byte[] pkgName) {
        String pkg = null;
        try {
            pkg = new String(pkgName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ZLog.e("isSystemApp: can't get package name=" + e.getMessage());
        }

        ZLog.i("[*] isSystemApp : checking package name : " + pkg);

        // pkg stays null only when UTF-8 decoding failed; that case is reported as not a system
        // app.
        if (pkg == null) return false;

        // Handling special cases/
        // The issue on these is that these is a key of the "app", but they don't have a package name
        if (pkg.equals("com.google.uid.shared") || pkg.equals("android.uid.system")
                || pkg.equals(ZDetectionInternal.getAppContext().getPackageName())) {
            // Two shared uid names, which have no package of their own for ApkUtil to inspect, and
            // this app's own package count as system without a lookup; these match the names
            // getPackageNameFromUid can return for shared uids.
            return true;
        }

        return ApkUtil.isSystemApp(ZDetectionInternal.getAppContext(), pkg);
    }
}
