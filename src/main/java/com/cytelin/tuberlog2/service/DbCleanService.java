/*
 * An IntentService that clears old rows from the tables named in the intent's "tables_to_clean"
 * extra, at most about once a month. It keeps the time of the last clean in the default
 * SharedPreferences. The first run only records the current time. Later runs delete once at least
 * 2628000000 ms have passed, then record the new time.
 */
package com.cytelin.tuberlog2.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cytelin.tuberlog2.R;
import com.cytelin.tuberlog2.util.MyDBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbCleanService extends IntentService
{
    private static final String TAG = "DbClean";
    private static final boolean D = true;

    /**
     * Preference key holding the epoch-millis time of the last clean; -1 is read back when it has
     * never been written.
     */
    private static final String DB_CLEAN_DATE_KEY = "cleanDate"; 

    public DbCleanService()
    {
        super("DbCleanService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String[] tablesToClean = intent.getStringArrayExtra("tables_to_clean"); 
        Context con = this.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(con);
        long lastCleaned = sharedPref.getLong(DB_CLEAN_DATE_KEY, -1);
        long now = System.currentTimeMillis();

        // First run deletes nothing, so the first clean happens a month after the service first
        // runs.
        if (lastCleaned == -1) 
        {
            storeCurrentDate(sharedPref, DB_CLEAN_DATE_KEY, now);
        } 
        else if ((now - lastCleaned) >= 2628000000L) // about one month
        {
            // 2628000000 ms is about 30.4 days.
            cleanTables(con, tablesToClean, sharedPref, now);
        } 
    }

    private void cleanTables 
    (
            Context context,
            String[] tablesToClean, 
            SharedPreferences sharedPref, 
            long now
    )
    {
        MyDBHelper saveDBHelper = new MyDBHelper(context);
        String[] insert_add_table = context.getResources().getStringArray(R.array.insert_add_table);
        saveDBHelper.openDB(true);

        SQLiteDatabase db = saveDBHelper.getDB();
        // The zero-padded, most-significant-first format makes text order match time order in the
        // where clause.
        String nowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now));
        for (int i = 0; i < tablesToClean.length; i++) 
        {
            // Deletes every row whose column named at index 2 of insert_add_table sorts before
            // now; rows holds the count removed.
            int rows = db.delete(tablesToClean[i], insert_add_table[2] + "<'" + nowDate + "'", null);

            if (D) Log.i(TAG, "delete entry: " + rows + " from table: " + tablesToClean[i]);
        }
        saveDBHelper.close();
        // The time is stored only after all deletes finish.
        storeCurrentDate(sharedPref, DB_CLEAN_DATE_KEY, now);
    }

    private void storeCurrentDate(SharedPreferences sharedPref, String prefsKey, long now)
    {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(prefsKey, now);
        editor.commit();
    }
}
