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

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

public class ThreatUtil {
    private final static String TAG = "ThreatUtil";

    // Keeps only the newest keepCount mitigated threats of the given type; run through
    // TrimMitigatedTask.
    static void trimMitigated(ThreatType threatType, int keepCount, Context context) {
        List<Threat> list = ThreatUtil.getAllMitigatedThreats(threatType);
        // With no more than keepCount mitigated threats there is nothing to delete. This also
        // keeps the subList range from going negative.
        if (list.size() <= keepCount) {
            return;
        }
        // Ascending by threatTime, so the oldest threats sit at the front and the subList below
        // takes only those. For example, 7 mitigated threats with keepCount 5 removes the 2
        // oldest.
        Collections.sort(list, (Threat threat, Threat threat2) -> Long.compare(threat.threatTime, threat2.threatTime));
        List<Threat> list2 = list.subList(0, list.size() - keepCount);
        String message = "Trimming: " + list2.size() + " threats...";
        Iterator<Threat> iterator = list2.iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            ThreatUtil.printThreat(threat);
            ThreatUtil.deleteThreat(context, threat);
        }
    }

    public static List<Threat> getAllThreats() {
        List<Threat> list = CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext()).query(ZDetectionProvider.getContentUriThreats(ZDetectionInternal.getAppContext()), Threat.class).list();
        return list;
    }

    private static void printThreat(Threat threat) {
        if (threat == null) return;
        String string = "  * Name:\t\t" + threat.getMalwareName();
        String string2 = "  * ThreatType:\t\t" + threat.getThreatType();
        String string3 = "  * isMitigated:\t" + threat.isMitigated();
        if (threat.getThreatCategory() == ThreatCategory.APPLICATION) {
            String string4 = "  * Package:\t\t" + threat.getPackageName();
            String string5 = "  * Malware Path:\t" + threat.getMalwarePath();
            String string6 = "  * Source:\t\t" + threat.getMalwareSource();
            String string7 = "  * Locally Detected:\t" + threat.getDetectedLocally();
        }
        String string8 = "  * Attack Time:\t" + ZipsStatistics.formatDate(ZDetectionInternal.getAppContext(), threat.getAttackTime());
    }

    public static List<Threat> getAllMitigatedThreats() {
        ArrayList<Threat> arrayList = new ArrayList<Threat>();
        Iterator<Threat> iterator = ThreatUtil.getAllThreats().iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) continue;
            arrayList.add(threat);
        }
        return arrayList;
    }

    private static List<Threat> getAllMitigatedThreats(ThreatType threatType) {
        ArrayList<Threat> arrayList = new ArrayList<Threat>();
        Iterator<Threat> iterator = ThreatUtil.getAllThreats(threatType).iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) continue;
            arrayList.add(threat);
        }
        return arrayList;
    }

    public static void deleteThreat(Context context, com.prinevia.zdetection.api.v1.Threat threat) {
        // Only the database model class can be deleted. Any other implementation of the API Threat
        // is ignored without error.
        if (threat instanceof Threat) {
            String message = "deleteThreat: " + threat.getHumanThreatName();
            DatabaseHelper localDatabaseHelper = new DatabaseHelper(context);
            CupboardFactory.cupboard().withDatabase(localDatabaseHelper.getWritableDatabase()).delete(threat);
            // Observers of the app-threat URI are told of the change even when the deleted threat
            // is not an app threat.
            context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);
            try {
                localDatabaseHelper.close();
            }
            catch (Exception exception) {
                String error = "Exception closing DB: " + exception;
            }
        }
    }

    public static List<Threat> getAllNetworkThreats() {
        Cupboard cupboard = CupboardFactory.cupboard();
        List<Threat> list = cupboard.withContext(ZDetectionInternal.getAppContext()).query(ZDetectionProvider.getContentUriThreatsNetwork(ZDetectionInternal.getAppContext()), Threat.class).list();
        return list;
    }

    public static Threat getLatestAppThreat(String string, String malwarePath, ThreatType threatType) {
        String message = "getLatestAppThreat(" + string + "," + malwarePath + "," + threatType + ")";
        HashMap<String, Threat> hashMap = new HashMap<String, Threat>();
        Iterator<Threat> iterator = ThreatUtil.getActiveThreats(Arrays.asList(ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP)).iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            String threatLine = "\tThreat: " + threat.getThreatType() + " package=" + threat.getPackageName() + " path=" + threat.getMalwarePath();
            if (threat.getThreatType() != threatType) continue;
            // The path filter applies only when a path is given. With a null or empty malwarePath,
            // any path for the package matches.
            if (!TextUtils.isEmpty(malwarePath) && !TextUtils.equals(malwarePath, threat.getMalwarePath())) {
                continue;
            }
            if (threat.isMitigated()) continue;
            boolean bl = ThreatUtil.isInstalledMalware(threat);
            boolean bl2 = ThreatUtil.isDownloadedMalware(threat);
            String installedLine = "\tInstalled: " + bl;
            String downloadedLine = "\tDownloaded: " + bl2;
            // A threat counts only while its APK is still installed or its file still exists in a
            // download directory. Stale records are skipped even if unmitigated.
            if (!bl && !bl2) continue;
            Threat threat2 = hashMap.get(threat.getPackageName());
            // The strict comparison keeps the first-seen threat on equal attack times. Only a
            // strictly newer attack replaces the entry for that package.
            if (threat2 != null && !(threat.getAttackTime() > threat2.getAttackTime())) continue;
            hashMap.put(threat.getPackageName(), threat);
        }
        // Each package maps to its newest qualifying threat. Null is returned when the requested
        // package has none.
        return hashMap.get(string);
    }

    public static Threat getThreat(Context context, String string) {
        Threat threat = CupboardFactory.cupboard().withContext(context).get(ZDetectionProvider.getContentUriThreats(context).buildUpon().appendPath("uuid").appendPath(string).build(), Threat.class);
        return threat;
    }

    public static List<Threat> getActiveThreats(List<ThreatType> list) {
        List<Threat> list2 = new ArrayList<>();
        // Results are concatenated in the order of the given types. A type listed twice yields its
        // threats twice.
        Iterator<ThreatType> iterator = list.iterator();
        while (iterator.hasNext()) {
            ThreatType threatType = iterator.next();
            list2.addAll(ThreatUtil.getActiveThreats(threatType));
        }
        return list2;
    }

    public static List<Threat> getAllThreats(ThreatType threatType) {
        List<Threat> list;
        try {
            // The type is selected by its integer value, appended as the last path segment.
            list = CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext()).query(ZDetectionProvider.getContentUriThreatsByType(ZDetectionInternal.getAppContext()).buildUpon().appendPath(Integer.toString(threatType.getValue())).build(), Threat.class).list();
        }
        catch (Exception exception) {
            list = Collections.emptyList();
        }
        return list;
    }

    private static void info(String string, Object ... arrobject) {
        ZLog.i("ThreatUtil: " + string, arrobject);
    }

    public static boolean isDownloadedMalware(Threat threat) {
        return threat != null
                && ApkUtil.isInDownloadDirectory(threat.getMalwarePath())
                && new File(threat.getMalwarePath()).exists();
    }

    public static boolean isInstalledMalware(Threat threat) {
        if (threat == null) {
            return false;
        }
        // Only the two app threat types are ever checked against the package manager.
        if (threat.getThreatType() != ThreatType.APK_SUSPECTED && threat.getThreatType() != ThreatType.SIDELOADED_APP) {
            return false;
        }
        try {
            return ZDetectionInternal.getAppContext().getPackageManager().getApplicationInfo(threat.getPackageName(), 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Threat getActiveAppThreat(String packageName, ThreatType threatType) {
        List<Threat> list = ThreatUtil.getAllAppThreats();
        if (list != null && list.size() > 0) {
            Iterator<Threat> iterator = list.iterator();
            while (iterator.hasNext()) {
                Threat threat = iterator.next();
                if (threat.getThreatType() != threatType) continue;
                if (threat.isMitigated()) continue;
                // This returns the first unmitigated match in query order, and null when there is
                // none.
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
        // Active threats are mitigated one by one before the bulk delete, so each goes through
        // setMitigated first.
        ThreatUtil.mitigateAllThreats(context);
        context.getContentResolver().delete(ZDetectionProvider.getContentUriThreats(context), null, null);
    }

    public static void trimMitigatedThreats(Context context, ThreatType threatType, int keepCount) {
        // The trim runs later on the helper's executor. This method returns before any threat has
        // been deleted.
        ThreadingHelper.getInstance().submit(new TrimMitigatedTask(threatType, keepCount, context), 0L);
    }

    public static List<Threat> getAllActiveThreats() {
        ArrayList<Threat> arrayList = new ArrayList<Threat>();
        Iterator<Threat> iterator = ThreatUtil.getAllThreats().iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) {
                arrayList.add(threat);
            }
        }
        return arrayList;
    }

    public static Threat getLastThreat(Context context, ThreatType threatType) {
        QueryResultIterable<Threat> queryResultIterable = CupboardFactory.cupboard().withContext(context).query(ZDetectionProvider.getContentUriThreats(context), Threat.class).query();
        // The query result is closed on every return path, both on a match and when none is found.
        if (threatType != null) {
            Iterator<Threat> iterator = queryResultIterable.iterator();
            while (iterator.hasNext()) {
                Threat threat = iterator.next();
                if (threat.getThreatType() != threatType) continue;
                queryResultIterable.close();
                return threat;
            }
            queryResultIterable.close();
            return null;
        }
        // With no type filter this returns whatever row the provider yields first, or null when
        // the table is empty.
        Threat threat = queryResultIterable.get();
        queryResultIterable.close();
        return threat;
    }

    public static void printThreatsInstalled() {
        ThreatUtil.printThreatsInstalled(ThreatUtil.getAllAppThreats());
    }

    private static void printThreatsInstalled(List<Threat> list) {
        int count = 0;
        Iterator<Threat> iterator = list.iterator();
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
        return CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext()).query(ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext()), Threat.class).list();
    }

    /**
     * This maps the cursor's row into a Threat. The caller keeps ownership of the cursor.
     */
    public static Threat getCurrentThreat(Cursor cursor) {
        Threat threat = CupboardFactory.cupboard().withCursor(cursor).get(Threat.class);
        return threat;
    }

    private static void mitigateAllThreats(Context context) {
        Iterator<Threat> iterator = ThreatUtil.getAllActiveThreats().iterator();
        while (iterator.hasNext()) {
            iterator.next().setMitigated(context);
        }
    }

    public static List<Threat> getActiveThreats(ThreatType threatType) {
        List<Threat> list = ThreatUtil.getAllThreats(threatType);
        ArrayList<Threat> arrayList = new ArrayList<Threat>();
        Iterator<Threat> iterator = list.iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) {
                arrayList.add(threat);
            }
        }
        return arrayList;
    }

    public static List<Threat> getAllThreats(Cursor cursor) {
        List<Threat> list = CupboardFactory.cupboard().withCursor(cursor).list(Threat.class);
        return list;
    }
}
