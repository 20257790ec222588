/*
 * Serves the zdetection database through a ContentProvider. Each request Uri is parsed into a
 * table plus a where clause and its arguments, which are merged with the caller's selection before
 * the SQLite call. The state path skips the database and reports ZDetectionInternal's engine
 * state. Writes announce a change on one fixed Uri per table rather than on the Uri written to.
 */
package com.prinevia.zdetection.db.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zdetection.database.DatabaseHelper;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Threats and Wi-Fi connections of the zdetection database. Paths: threats, threats/apps,
 * threats/device, threats/network, threats/type/&lt;int&gt;, threats/uuid/&lt;uuid&gt;,
 * threats/&lt;id&gt;, wifi, wifi/bssid/&lt;bssid&gt;, wifi/&lt;id&gt;, and state (this instance's
 * engine state, asked for by the other profile's instance). Threats come newest first unless a
 * sort order is given. Every threat change is announced on the threats/apps Uri, which the app
 * observes.
 */
public class ZDetectionProvider extends ContentProvider {
    private static final String THREATS = "threats";
    private static final String WIFI = "wifi";
    private static final String STATE = "state";

    private DatabaseHelper databaseHelper;

    /**
     * Derived from the host app's package name: a package a.b gives the authority a.b.zdetection.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".zdetection";
    }

    /**
     * Each segment is appended as its own path part, so base(context, "threats", "type") builds
     * the path threats/type under the authority.
     */
    private static Uri base(Context context, String... path) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(getAuthority(context));
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    public static Uri getContentUriThreats(Context context) {
        return base(context, THREATS);
    }

    public static Uri getContentUriThreatsApps(Context context) {
        return base(context, THREATS, "apps");
    }

    public static Uri getContentUriThreatsDevice(Context context) {
        return base(context, THREATS, "device");
    }

    public static Uri getContentUriThreatsNetwork(Context context) {
        return base(context, THREATS, "network");
    }

    /**
     * Callers append the integer type value to this Uri; without it the path has two segments, and
     * target rejects type because it is not a number.
     */
    public static Uri getContentUriThreatsByType(Context context) {
        return base(context, THREATS, "type");
    }

    public static Uri getContentUriWifi(Context context) {
        return base(context, WIFI);
    }

    public static Uri getContentUriState(Context context) {
        return base(context, STATE);
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; SQLiteOpenHelper opens the database file on the first
        // query or write.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** The table, and the where clause with its arguments that the path adds. */
    private static final class Target {
        /**
         * Table names match the cupboard entity class names, Threat and WifiConnection.
         */
        String table;
        String where;
        List<String> args = new ArrayList<>();

        /**
         * The path's condition and the caller's are each wrapped in parentheses, so an OR in the
         * caller's selection cannot widen it: category = ? with a = 1 OR b = 2 becomes (category =
         * ?) AND (a = 1 OR b = 2).
         */
        String where(String selection) {
            if (TextUtils.isEmpty(where)) {
                return selection;
            }
            return TextUtils.isEmpty(selection) ? where : "(" + where + ") AND (" + selection + ")";
        }

        /**
         * Path arguments come first because their placeholder comes first in the merged where
         * clause; with no arguments at all, null is returned.
         */
        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.isEmpty() ? null : all.toArray(new String[0]);
        }
    }

    private static Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        Target target = new Target();
        // The first segment chooses the table; anything other than threats or wifi, including the
        // state path, is rejected here.
        if (path.isEmpty() || !(THREATS.equals(path.get(0)) || WIFI.equals(path.get(0)))) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        boolean threats = THREATS.equals(path.get(0));
        target.table = threats ? "Threat" : "WifiConnection";
        if (path.size() == 2) {
            String segment = path.get(1);
            // Category filters exist only for threats: apps maps to APPLICATION, and device or
            // network are upper-cased to match the stored ThreatCategory names.
            if (threats && (segment.equals("apps") || segment.equals("device") || segment.equals("network"))) {
                target.where = "category = ?";
                target.args.add(segment.equals("apps") ? "APPLICATION" : segment.toUpperCase());
            } else if (TextUtils.isDigitsOnly(segment)) {
                target.where = "_id = ?";
                target.args.add(segment);
            } else {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        } else if (path.size() == 3) {
            // threats allows type and uuid, and wifi allows bssid; for wifi/bssid/x the where
            // clause is bssid = ? and x is compared with the stored column exactly as given.
            String column = threats ? (path.get(1).equals("type") ? "threatType" : path.get(1).equals("uuid") ? "threatUUID" : null)
                    : (path.get(1).equals("bssid") ? "bssid" : null);
            if (column == null) {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
            target.where = column + " = ?";
            target.args.add(path.get(2));
        } else if (path.size() > 3) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // A single-segment path leaves where empty, so the request covers the whole table, limited
        // only by the caller's selection.
        return target;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        // Threat changes are always reported on threats/apps, whatever path was written, and wifi
        // changes on the wifi root; the state path never gets here because target rejects it
        // first.
        Uri changed = THREATS.equals(uri.getPathSegments().get(0)) ? getContentUriThreatsApps(context) : getContentUriWifi(context);
        context.getContentResolver().notifyChange(changed, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Checked before target, which would reject the state path; the cursor holds one row with
        // one column, for example engineState = DETECTING.
        if (uri.getPathSegments().size() == 1 && STATE.equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"engineState"});
            cursor.addRow(new Object[]{ZDetectionInternal.getEngineState().name()});
            return cursor;
        }
        Target target = target(uri);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The default order applies only to threats; wifi rows come back in whatever order SQLite
        // gives when no sort is passed.
        if (TextUtils.isEmpty(sortOrder) && target.table.equals("Threat")) {
            sortOrder = "threatTime DESC";
        }
        Cursor cursor = db.query(target.table, projection, target.where(selection), target.args(selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any path.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = target(uri);
        // With CONFLICT_REPLACE, a row clashing on a unique key such as _id is replaced instead of
        // failing; the id is the new row id, or -1 when the insert fails.
        long id = databaseHelper.getWritableDatabase().insertWithOnConflict(target.table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        // The returned Uri is built from the first segment only, so an insert through threats/apps
        // still gives threats/<id>.
        return ContentUris.withAppendedId(base(getContext(), uri.getPathSegments().get(0)), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri);
        // A path such as threats/5 limits the delete to that row, while the bare threats path with
        // no selection deletes every threat.
        int count = databaseHelper.getWritableDatabase().delete(target.table, target.where(selection), target.args(selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri);
        int count = databaseHelper.getWritableDatabase().update(target.table, values, target.where(selection), target.args(selectionArgs));
        // Listeners are notified even when no row changed, for example after an update whose where
        // clause matches nothing.
        notifyChange(uri);
        return count;
    }
}
