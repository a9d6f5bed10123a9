package com.cytelin.tuberlog2.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 *	Class representing back-up agent
 *
 */
public class TuberBackupAgent extends BackupAgentHelper {
	/**
	 * Name of the file, containing preferences  
	 */
	static final String PREFS = "com.cytelin.tuberlog2_preferences";
	/**
	 * Key for back-up preferences data
	 */
	static final String PREFS_BACKUP_KEY = "prefs";
	
	/**
	 * Registers the default preferences file, which holds every setting, with the backup service
	 * under key "prefs"; renaming either stops existing backups from restoring.
	 */
	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper sharedPreferences = new SharedPreferencesBackupHelper(this, PREFS);
		addHelper(PREFS_BACKUP_KEY, sharedPreferences);
	}
}
