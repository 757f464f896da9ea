package com.mellelin;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.mellelin.Activity.SettingsActivity;
import com.mellelin.DBLibrary.DBLibrary;

/**
 * The app's start: makes Firebase ready for the Crashlytics reports of DBLibraryError, then runs
 * the app in the language that SettingsActivity stored, else in its default language.
 */
public class MellelinApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// FirebaseApp is static and outlives one Application object, so it is made only once.
		if (FirebaseApp.getApps(this).isEmpty())
		{
			FirebaseApp.initializeApp(this);
		}
		String sLanguage = DBLibrary.getSharedPreference(SettingsActivity.LANGUAGE_PREFERENCE, this);
		DBLibrary.setSystemDefaultLanguage(this, sLanguage != null ? sLanguage : SettingsActivity.DEFAULT_LANGUAGE);
	}
}
