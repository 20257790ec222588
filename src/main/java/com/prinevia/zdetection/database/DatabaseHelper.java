/*
 * Opens the SQLite file zdetection.db and lets cupboard create or upgrade a table for each
 * registered model class. Entity registration happens once per process, before any table work.
 */
package com.prinevia.zdetection.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * The zdetection database: one cupboard table per registered entity.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "zdetection.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Process-wide guard; because the method is synchronized, two threads cannot both register.
     */
    private static boolean registered = false;

    /** Cupboard converts only registered entities; the library registers them at its start. */
    public static synchronized void registerEntities() {
        if (!registered) {
            CupboardFactory.cupboard().register(Threat.class);
            CupboardFactory.cupboard().register(WifiConnection.class);
            registered = true;
        }
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Registers before returning, so onCreate and onUpgrade, which run later on the first
        // database access, see both classes.
        registerEntities();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CupboardFactory.cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CupboardFactory.cupboard().withDatabase(db).upgradeTables();
    }
}
