/*
 * Reads, filters and deletes stored threat records through the library's content provider, using
 * Cupboard to map rows to Threat objects. Most lookups start from one of a few provider queries
 * (all threats, by type, apps, network) and then filter in memory by mitigation state, package,
 * path or install status. Deletions either remove single model threats through a writable
 * DatabaseHelper or clear the whole table through the content resolver after mitigating active
 * threats. Trimming of old mitigated threats is handed to a background task, which calls back into
 * trimMitigated.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.database.DatabaseHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

public class ThreatUtil {
    private final static String TAG = "ThreatUtil";

    // Keeps only the newest keepCount mitigated threats of the given type; run through
    // TrimMitigatedTask.
    static void trimMitigated(ThreatType threatType, int keepCount, Context context) {
        // Nothing is deleted when the count is already within keepCount. keepCount must be
        // non-negative, because a negative value makes the subList end exceed the list size and
        // throws.
        List<Threat> mitigated = ThreatUtil.getAllMitigatedThreats(threatType);
        if (mitigated.size() <= keepCount) {
            return;
        }
        // Sorting ascending by threatTime puts the oldest first, so the head of the list is what
        // gets removed. For example, with 5 mitigated threats and keepCount 2, subList(0, 3)
        // selects the 3 oldest and the 2 newest survive.
        Collections.sort(mitigated, (Threat threat, Threat other) -> Long.compare(threat.threatTime, other.threatTime));
        List<Threat> oldest = mitigated.subList(0, mitigated.size() - keepCount);
        Iterator<Threat> iterator = oldest.iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            ThreatUtil.printThreat(threat);
            // Each deletion opens and closes its own DatabaseHelper and sends its own change
            // notification.
            ThreatUtil.deleteThreat(context, threat);
        }
    }

    public static List<Threat> getAllThreats() {
        // A single provider query with no exception handling, so query failures reach the caller,
        // unlike getAllThreats(ThreatType).
        return CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext()).query(ZDetectionProvider.getContentUriThreats(ZDetectionInternal.getAppContext()), Threat.class).list();
    }

    private static void printThreat(Threat threat) {
        if (threat == null) return;
        String nameLine = "  * Name:\t\t" + threat.getMalwareName();
        String typeLine = "  * ThreatType:\t\t" + threat.getThreatType();
        String mitigatedLine = "  * isMitigated:\t" + threat.isMitigated();
        // Package, path, source and local-detection fields apply only to application threats.
        if (threat.getThreatCategory() == ThreatCategory.APPLICATION) {
            String packageLine = "  * Package:\t\t" + threat.getPackageName();
            String malwarePathLine = "  * Malware Path:\t" + threat.getMalwarePath();
            String sourceLine = "  * Source:\t\t" + threat.getMalwareSource();
            String detectedLocallyLine = "  * Locally Detected:\t" + threat.getDetectedLocally();
        }
        String attackTimeLine = "  * Attack Time:\t" + ZipsStatistics.formatDate(ZDetectionInternal.getAppContext(), threat.getAttackTime());
    }

    public static List<Threat> getAllMitigatedThreats() {
        ArrayList<Threat> mitigated = new ArrayList<Threat>();
        Iterator<Threat> iterator = ThreatUtil.getAllThreats().iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) continue;
            mitigated.add(threat);
        }
        return mitigated;
    }

    /**
     * Used by trimMitigated; queries by type first, so only that type's rows are scanned for the
     * mitigated flag.
     */
    private static List<Threat> getAllMitigatedThreats(ThreatType threatType) {
        ArrayList<Threat> mitigated = new ArrayList<Threat>();
        Iterator<Threat> iterator = ThreatUtil.getAllThreats(threatType).iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) continue;
            mitigated.add(threat);
        }
        return mitigated;
    }

    public static void deleteThreat(Context context, com.prinevia.zdetection.api.v1.Threat threat) {
        // Only the database model subclass can be deleted through Cupboard; any other api Threat,
        // including null, is ignored without error.
        if (threat instanceof Threat) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            CupboardFactory.cupboard().withDatabase(databaseHelper.getWritableDatabase()).delete(threat);
            // Observers of the apps URI are told about the change even when the deleted threat was
            // not an app threat.
            context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);
            try {
                databaseHelper.close();
            }
            catch (Exception exception) {
                // a failed close leaves nothing to undo
            }
        }
    }

    public static List<Threat> getAllNetworkThreats() {
        return CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext()).query(ZDetectionProvider.getContentUriThreatsNetwork(ZDetectionInternal.getAppContext()), Threat.class).list();
    }

    /**
     * Returns null when no threat qualifies, including when threatType is neither APK_SUSPECTED
     * nor SIDELOADED_APP, since only those two types are fetched.
     */
    public static Threat getLatestAppThreat(String packageName, String malwarePath, ThreatType threatType) {
        HashMap<String, Threat> latestByPackage = new HashMap<String, Threat>();
        Iterator<Threat> iterator = ThreatUtil.getActiveThreats(Arrays.asList(ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP)).iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (threat.getThreatType() != threatType) continue;
            // An empty or null malwarePath disables the path filter, so any path matches.
            if (!TextUtils.isEmpty(malwarePath) && !TextUtils.equals(malwarePath, threat.getMalwarePath())) {
                continue;
            }
            if (threat.isMitigated()) continue;
            boolean installed = ThreatUtil.isInstalledMalware(threat);
            boolean downloaded = ThreatUtil.isDownloadedMalware(threat);
            // A threat counts only while its package is still installed or its file still sits in
            // the download directory.
            if (!installed && !downloaded) continue;
            Threat latest = latestByPackage.get(threat.getPackageName());
            // Keeps the threat with the strictly greatest attack time per package; on equal times
            // the first one seen stays. For example, times 100 then 200 for the same package leave
            // the 200 threat.
            if (latest != null && !(threat.getAttackTime() > latest.getAttackTime())) continue;
            latestByPackage.put(threat.getPackageName(), threat);
        }
        return latestByPackage.get(packageName);
    }

    public static Threat getThreat(Context context, String uuid) {
        // Looks up a single row by the URI path .../uuid/<uuid> appended to the threats URI.
        return CupboardFactory.cupboard().withContext(context).get(ZDetectionProvider.getContentUriThreats(context).buildUpon().appendPath("uuid").appendPath(uuid).build(), Threat.class);
    }

    public static List<Threat> getActiveThreats(List<ThreatType> threatTypes) {
        List<Threat> activeThreats = new ArrayList<>();
        // Issues one provider query per type, and results are concatenated in the order of
        // threatTypes.
        Iterator<ThreatType> iterator = threatTypes.iterator();
        while (iterator.hasNext()) {
            ThreatType threatType = iterator.next();
            activeThreats.addAll(ThreatUtil.getActiveThreats(threatType));
        }
        return activeThreats;
    }

    public static List<Threat> getAllThreats(ThreatType threatType) {
        List<Threat> threats;
        try {
            // The type is sent as its integer value appended as the last path segment of the
            // by-type URI.
            threats = CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext()).query(ZDetectionProvider.getContentUriThreatsByType(ZDetectionInternal.getAppContext()).buildUpon().appendPath(Integer.toString(threatType.getValue())).build(), Threat.class).list();
        }
        catch (Exception exception) {
            // Any query failure yields an empty, immutable list, so callers cannot add to the
            // returned list in that case.
            threats = Collections.emptyList();
        }
        return threats;
    }

    private static void info(String message, Object ... args) {
        ZLog.i("ThreatUtil: " + message, args);
    }

    /**
     * The download-directory check runs before the file-existence check, so the file is only
     * touched for paths inside that directory.
     */
    public static boolean isDownloadedMalware(Threat threat) {
        return threat != null
                && ApkUtil.isInDownloadDirectory(threat.getMalwarePath())
                && new File(threat.getMalwarePath()).exists();
    }

    public static boolean isInstalledMalware(Threat threat) {
        if (threat == null) {
            return false;
        }
        // Only APK_SUSPECTED and SIDELOADED_APP threats refer to packages, so other types are
        // never treated as installed.
        if (threat.getThreatType() != ThreatType.APK_SUSPECTED && threat.getThreatType() != ThreatType.SIDELOADED_APP) {
            return false;
        }
        try {
            // PackageManager throws NameNotFoundException for a package that is not installed,
            // which is mapped to false below.
            return ZDetectionInternal.getAppContext().getPackageManager().getApplicationInfo(threat.getPackageName(), 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the first unmitigated match in the provider's row order, or null when nothing
     * matches or the query returns nothing.
     */
    public static Threat getActiveAppThreat(String packageName, ThreatType threatType) {
        List<Threat> appThreats = ThreatUtil.getAllAppThreats();
        if (appThreats != null && appThreats.size() > 0) {
            Iterator<Threat> iterator = appThreats.iterator();
            while (iterator.hasNext()) {
                Threat threat = iterator.next();
                if (threat.getThreatType() != threatType) continue;
                if (threat.isMitigated()) continue;
                if (TextUtils.equals(threat.getPackageName(), packageName)) {
                    return threat;
                }
            }
        }
        return null;
    }

    public static void deleteAllThreats(Context context) {
        if (context == null) {
            return;
        }
        // Active threats get setMitigated while their rows still exist, before the provider delete
        // removes every threat row.
        ThreatUtil.mitigateAllThreats(context);
        context.getContentResolver().delete(ZDetectionProvider.getContentUriThreats(context), null, null);
    }

    public static void trimMitigatedThreats(Context context, ThreatType threatType, int keepCount) {
        // Returns without waiting: the trim runs later through ThreadingHelper and reports no
        // result to the caller.
        ThreadingHelper.getInstance().submit(new TrimMitigatedTask(threatType, keepCount, context), 0L);
    }

    public static List<Threat> getAllActiveThreats() {
        ArrayList<Threat> active = new ArrayList<Threat>();
        Iterator<Threat> iterator = ThreatUtil.getAllThreats().iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) {
                active.add(threat);
            }
        }
        return active;
    }

    /**
     * With a type given, returns the first matching row in the provider's order; with null,
     * returns the first row of any type, or null on an empty table.
     */
    public static Threat getLastThreat(Context context, ThreatType threatType) {
        QueryResultIterable<Threat> threats = CupboardFactory.cupboard().withContext(context).query(ZDetectionProvider.getContentUriThreats(context), Threat.class).query();
        if (threatType != null) {
            Iterator<Threat> iterator = threats.iterator();
            while (iterator.hasNext()) {
                Threat threat = iterator.next();
                if (threat.getThreatType() != threatType) continue;
                // The cursor is closed on every return path, including the early return on a
                // match.
                threats.close();
                return threat;
            }
            threats.close();
            return null;
        }
        Threat threat = threats.get();
        threats.close();
        return threat;
    }

    public static void printThreatsInstalled() {
        ThreatUtil.printThreatsInstalled(ThreatUtil.getAllAppThreats());
    }

    private static void printThreatsInstalled(List<Threat> threats) {
        // Counts only non-null entries, so null elements in the list are skipped silently.
        int count = 0;
        Iterator<Threat> iterator = threats.iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (threat != null) {
                ThreatUtil.printThreat(threat);
                count++;
            }
        }
        String summary = "  * Threats in log:\t" + count;
    }

    public static List<Threat> getAllAppThreats() {
        // A single query on the apps URI with no exception handling.
        return CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext()).query(ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext()), Threat.class).list();
    }

    public static Threat getCurrentThreat(Cursor cursor) {
        // Reads the row at the cursor's current position; the caller positions the cursor and
        // keeps ownership of it.
        return CupboardFactory.cupboard().withCursor(cursor).get(Threat.class);
    }

    private static void mitigateAllThreats(Context context) {
        // Only unmitigated threats are touched, so already mitigated ones are not passed through
        // setMitigated again.
        Iterator<Threat> iterator = ThreatUtil.getAllActiveThreats().iterator();
        while (iterator.hasNext()) {
            iterator.next().setMitigated(context);
        }
    }

    public static List<Threat> getActiveThreats(ThreatType threatType) {
        ArrayList<Threat> active = new ArrayList<Threat>();
        Iterator<Threat> iterator = ThreatUtil.getAllThreats(threatType).iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) {
                active.add(threat);
            }
        }
        return active;
    }

    public static List<Threat> getAllThreats(Cursor cursor) {
        // Converts every row of a cursor the caller supplies; closing that cursor stays the
        // caller's job.
        return CupboardFactory.cupboard().withCursor(cursor).list(Threat.class);
    }
}
