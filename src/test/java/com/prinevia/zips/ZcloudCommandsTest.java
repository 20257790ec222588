/*
 * Feeds serialized zCommand bytes to Zcloud.cloudCommand and checks the effects through
 * ZipsStatistics, the debug logger, ZVpnService and the OS command classes. It also checks that
 * internal-type commands and a stray byte array leave earlier state alone. A second test installs
 * fake packages in Robolectric's shadow package manager and checks Zcloud's helpers for package
 * path, uid name and system app, which take names as byte arrays.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.prinevia.AppTestBase;
import com.prinevia.zcloud.common.Zcloud.command_type;
import com.prinevia.zcloud.common.Zcloud.generic_command_names;
import com.prinevia.zcloud.common.Zcloud.zCommand;
import com.prinevia.zcloud.common.Zcloud.zCommandHeader;
import com.prinevia.zcloud.common.Zcloud.zGeneralCommand;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.zipscmd.NonupgradableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.VulnerableOsCommand;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandNonupgradableOs;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandPolicy;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandVulnerableOs;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ZcloudCommandsTest extends AppTestBase {

    /**
     * Every command gets the id c1, and the type is a parameter so the same body can also be sent
     * as ZIPS_INTERNAL_COMMAND.
     */
    private static byte[] zips(command_type type, zips_command_names name, zIPSCommand.Builder cmd) {
        return zCommand.newBuilder()
                .setHeader(zCommandHeader.newBuilder().setType(type).setCommandId("c1").setZipsCommand(name))
                .setZipsCmd(cmd).build().toByteArray();
    }

    /**
     * A stat that was never written counts as false here; where a stat must be proved cleared
     * rather than never written, the test reads it with default true instead.
     */
    private static boolean stat(String name) {
        return ZipsStatistics.getBooleanStat(name, false);
    }

    /**
     * Looks for an exact match on the body of any entry the debug logger holds.
     */
    private static boolean logged(String body) {
        return ZDetectionInternal.getDebugLogger().getLogs().stream().map(ZLogEntry::getBody).anyMatch(body::equals);
    }

    @Test
    public void cloudCommandsAreCarriedOutAndOthersDropped() {
        Zcloud.cloudCommand(zCommand.newBuilder()
                .setHeader(zCommandHeader.newBuilder().setType(command_type.GENERIC_COMMAND)
                        .setGenericType(generic_command_names.COMMAND_DEBUG_LOGGING))
                .setGeneralCmd(zGeneralCommand.newBuilder().setLogLevel("ERROR").setExtendedLogging(true))
                .build().toByteArray());
        // With the log level set to ERROR, the WARNING entry is dropped and the ERROR entry kept.
        ZDetectionInternal.logEvent(ZLogLevel.WARNING, "below");
        ZDetectionInternal.logEvent(ZLogLevel.ERROR, "above");
        assertFalse(logged("below"));
        assertTrue(logged("above"));
        assertTrue(stat(ZipsStatistics.STAT_EXTENDED_LOGGING));

        // These are set beforehand so that the policy command's clearing of them can be seen.
        ZipsStatistics.setBooleanStat("COLLECT_2", true);
        ZVpnService.setIsPhishingVpnEnabled(true);
        Zcloud.cloudCommand(zips(command_type.ZIPS_COMMAND, zips_command_names.COMMAND_POLICY, zIPSCommand.newBuilder()
                .setPolicy(zCommandPolicy.newBuilder().setPhishingLocalVpn(true).setPhishingUrlSharing(true)
                        .addCollectThreatTypes(13).addCollectThreatTypes(16))));
        // The feature stat stays false even though the policy asks for the local VPN and URL
        // sharing.
        assertFalse(stat(ZipsStatistics.STAT_PHISHING_FEATURE_ENABLED));
        assertTrue(stat(ZipsStatistics.STAT_PHISHING_LOCAL_VPN));
        // Read with default true, so false proves that user control was written off.
        assertFalse(ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_PHISHING_LOCAL_VPN_USER_CONTROL, true));
        assertTrue(stat(ZipsStatistics.STAT_PHISHING_URL_SHARING));
        assertTrue(stat("COLLECT_13") && stat("COLLECT_16"));
        // The collect list replaces the earlier one: COLLECT_2 is cleared, and COLLECT_1, never
        // set here, reads as stored false.
        assertFalse(ZipsStatistics.getBooleanStat("COLLECT_2", true) || ZipsStatistics.getBooleanStat("COLLECT_1", true));
        // Applying the policy switches off the phishing VPN that was turned on above.
        assertFalse(ZVpnService.isPhishingVpnEnabled());

        Zcloud.cloudCommand(zips(command_type.ZIPS_COMMAND, zips_command_names.COMMAND_VULNERABLE_OS,
                zIPSCommand.newBuilder().setVulnerableOs(zCommandVulnerableOs.newBuilder().setVulnerable(true))));
        Zcloud.cloudCommand(zips(command_type.ZIPS_COMMAND, zips_command_names.COMMAND_NONUPGRADABLE_OS,
                zIPSCommand.newBuilder().setNonupgradableOs(zCommandNonupgradableOs.newBuilder().setNonupgradableAndVulnerable(true))));
        // Both flags are read back through the command classes rather than through Zcloud.
        assertTrue(new VulnerableOsCommand().isVulnerable(app));
        assertTrue(new NonupgradableOsCommand().isNonupgradableAndVulnerable(app));

        // Same command name but internal type, with a body whose vulnerable flag is false; the
        // flag stays true, so cloudCommand ignores this type.
        Zcloud.cloudCommand(zips(command_type.ZIPS_INTERNAL_COMMAND, zips_command_names.COMMAND_VULNERABLE_OS,
                zIPSCommand.newBuilder().setVulnerableOs(zCommandVulnerableOs.getDefaultInstance())));
        // A short byte array, expected to throw nothing and to reset neither the vulnerable flag
        // nor the collect stats.
        Zcloud.cloudCommand(new byte[] {0x0a, 0x05, 0x08});
        assertTrue(new VulnerableOsCommand().isVulnerable(app));
        assertTrue(stat("COLLECT_13"));
    }

    @Test
    public void nativeHelpersResolvePackages() {
        PackageInfo plain = pkg("com.example.plain", 0);
        pkg("com.example.sys", ApplicationInfo.FLAG_SYSTEM);
        assertEquals(plain.applicationInfo.sourceDir, Zcloud.getPkgPath(bytes("com.example.plain")));
        // A component name after a slash still resolves to the package's source path.
        assertEquals(plain.applicationInfo.sourceDir, Zcloud.getPkgPath(bytes("com.example.plain/.Main")));
        assertNull(Zcloud.getPkgPath(bytes("com.example.none")));

        shadowOf(app.getPackageManager()).setNameForUid(10100, "com.example.plain");
        shadowOf(app.getPackageManager()).setNameForUid(1000, "android.uid.system:1000");
        assertEquals("com.example.plain", Zcloud.getPackageNameFromUid(10100));
        // The part after the colon in a shared-uid name is dropped.
        assertEquals("android.uid.system", Zcloud.getPackageNameFromUid(1000));
        // An unknown uid gives an empty string, not null.
        assertEquals("", Zcloud.getPackageNameFromUid(10999));

        // Shared-uid names, this app itself and FLAG_SYSTEM packages count as system apps; an
        // ordinary package or an unknown one does not.
        assertTrue(Zcloud.isSystemApp(bytes("android.uid.system")));
        assertTrue(Zcloud.isSystemApp(bytes("com.google.uid.shared")));
        assertTrue(Zcloud.isSystemApp(bytes(app.getPackageName())));
        assertTrue(Zcloud.isSystemApp(bytes("com.example.sys")));
        assertFalse(Zcloud.isSystemApp(bytes("com.example.plain")));
        assertFalse(Zcloud.isSystemApp(bytes("com.example.none")));
    }

    /**
     * Registers a package whose sourceDir is /data/app/<name>/base.apk, the path that getPkgPath
     * is expected to return.
     */
    private PackageInfo pkg(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
