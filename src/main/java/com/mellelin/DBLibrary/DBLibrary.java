/*
 * Static helpers shared by the app's screens, covering locale switching, the app version, date
 * strings, shared preferences, sleeping, fullscreen mode, the keyboard, connectivity, broadcasts,
 * notifications and small list and letter utilities. The date methods format and parse with one
 * shared pattern, so a string from getCurrentDateAndTime can be passed back to compareDateAndTime.
 * On API 26 and above, createNotificationChannel must run before sendNotification, because the
 * builder posts to the same CHANNEL_ID. getArrayListString relies on getLastEditTextNotEmpty to
 * decide how many fields to read.
 */
package com.mellelin.DBLibrary;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DBLibrary {
	/**
	 * Used both as the channel id and as the channel's visible name.
	 */
	private static String CHANNEL_ID = "NotificationChannel";
	/**
	 * Shared by formatting and parsing, so both sides agree on day, month, year and 24-hour time
	 * to the second.
	 */
	private static String DATE_AND_TIME_PATTERN = "dd/MM/yyyy HH:mm:ss";

	
	/**
	 * Keeps the requested language unless a list is given that lacks it, in which case it uses the
	 * list's first entry. For example, "pt" with [en, fr] gives "en". With an empty list and a
	 * missing language, get(0) throws.
	 */
	public static void setSystemDefaultLanguage(Context c, String sDefaultLanguage, ArrayList<String> alLanguages)
	{
		String sLanguage = sDefaultLanguage;
		if (alLanguages != null && !alLanguages.contains(sLanguage))
		{
			sLanguage = alLanguages.get(0);
		}

		setSystemLanguage(c.getApplicationContext(), sLanguage);
	}

	/**
	 * Mutates the configuration of the given context's resources in place, so later
	 * getSystemDefaultLanguage calls see the new language.
	 */
	private static void setSystemLanguage(Context c, String sLanguage)
	{
		Resources res = c.getResources();
		Configuration conf = res.getConfiguration();
		conf.setLocale(new Locale(sLanguage));
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	public static void setSystemDefaultLanguage(Context c, String sDefaultLanguage)
	{
		setSystemDefaultLanguage(c, sDefaultLanguage, null);
	}
	/**
	 * Uses the language currently held by the app's resources as the preferred one, falling back
	 * to the list's first entry.
	 */
	public static void setSystemDefaultLanguage(Context c, ArrayList<String> alLanguages)
	{
		setSystemDefaultLanguage(c, getSystemDefaultLanguage(c), alLanguages);
	}
	
	public static String getSystemDefaultLanguage(Context c)
	{
        // Reads the application resources' locale, which reflects earlier setSystemLanguage calls
        // as well as the device setting.
        return c.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
	}
	
	public static String getVersion(Context c)
	{
		PackageManager manager = c.getApplicationContext().getPackageManager();
		PackageInfo info = new PackageInfo();
		try
		{
			// If the lookup fails, info stays a fresh PackageInfo and the method returns its
			// versionName, which is null.
			info = manager.getPackageInfo(c.getApplicationContext().getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return info.versionName;
	}

	public static String getSimpleDateFormat(long lTime)
	{
		// Treats lTime as milliseconds since the epoch and formats it in the device's default time
		// zone.
		return new SimpleDateFormat(DATE_AND_TIME_PATTERN, Locale.getDefault()).format(lTime);
	}

    public static String getCurrentDateAndTime()
	{
		return getSimpleDateFormat(Calendar.getInstance().getTime().getTime());
	}

    /**
     * Returns the first time minus the second, in milliseconds. For example, 10:00:10 against
     * 10:00:00 on the same day gives 10000. It returns 0 when either string fails to parse, which
     * looks the same as equal times.
     */
    public static long compareDateAndTime(String sDateAndTime, String sDateAndTimeToCompare)
	{
		long lTimeDifferencesMillis = 0;
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_AND_TIME_PATTERN);
			Date d1 = dateFormat.parse(sDateAndTime);
			Date d2 = dateFormat.parse(sDateAndTimeToCompare);
			if (d1 != null && d2 != null)
			{
				lTimeDifferencesMillis = d1.getTime() - d2.getTime();
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return lTimeDifferencesMillis;
	}

    public static long compareDateAndTimeWithNow(String sDateAndTime)
	{
		// Positive when the stored time lies in the past, negative when it is still ahead.
		return compareDateAndTime(getCurrentDateAndTime(), sDateAndTime);
	}
	
    public static void setSharedPreferences(String sIdPreferences, String sValuePreferences, Context c)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(sIdPreferences, sValuePreferences);
		// apply writes in the background, but a following getSharedPreference on the same
		// preferences already sees the new value.
		editor.apply();
	}

    public static String getSharedPreference(String sIdPreferences, Context c)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		// Returns null when the key has never been set or has been deleted.
		return preferences.getString(sIdPreferences, null);
	}

    public static void deleteSharedPreference(String sIdPreferences, Context c)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(sIdPreferences);
		editor.apply();
	}

	/**
	 * Blocks the calling thread; an interruption is printed and the method returns early.
	 */
	public static void waitMilliseconds(long lMilliseconds)
	{
		try
		{
			Thread.sleep(lMilliseconds);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void waitSeconds(long lSeconds)
	{
		// Converts seconds to milliseconds, so 3 becomes 3000.
		waitMilliseconds(lSeconds * 1000);
	}

	public static void goFullscreen(Activity a, View v)
	{
		// Hide status bar
		a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hide navigation bar, is sticky allows to show then automatically hide it after few seconds
		v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
				| View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	/** Permet de cacher manuellement le clavier. **/
	public static void hideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so the view must belong to the window that currently shows
		// the keyboard.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** Permet de switcher (hide ou show) manuellement clavier. **/
	public static void switchKeyboardVisibility(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the view's context is used, and the keyboard is toggled whatever the view's focus
		// or state.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void quit()
	{
		// Ends the whole process with status 0, bypassing the normal activity lifecycle.
		System.exit(0);
	}

	/** Check if device is connected to the Internet. **/
	public static boolean isDeviceOnline(Context c)
	{
		ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which is handled as
		// offline.
		return (networkInfo != null && networkInfo.isConnected());
	}

	/** Permet d'envoyer un message a un receiver, soit sur la meme activite/service soit sur une autre. **/
	public static void sendBroadcastMessage(String sAction, Context c)
	{
		// if have a context
		if (c != null)
		{
			// create an intent
			Intent intent = new Intent();
			// change action of the intent
			intent.setAction(sAction);
			// send the intent as a global broadcast
			c.sendBroadcast(intent);
			// also send the intent only inside the application
			LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent(sAction));
		}
	}

	/** Permet de recuperer le message d'un broadcast. **/
	public static String getBroadcastMessage(Intent i)
	{
		// The message is carried only as the intent's action, so it comes back as an empty string
		// when the intent or its action is null.
		String sResult = "";
		if (i != null)
		{
			String sAction = i.getAction();
			if (sAction != null)
			{
				sResult = sAction;
			}
		}
		return sResult;
	}

	/** Permet de souscrire a un message broadcasté. **/
	public static void subscribeBroadcast(String sAction, BroadcastReceiver br, Context c)
	{
		if (c != null && br != null)
		{
			// Registers only with the local manager, so the receiver gets the in-app copy sent by
			// sendBroadcastMessage, not the global one.
			LocalBroadcastManager.getInstance(c).registerReceiver(br, new IntentFilter(sAction));
		}
	}

	public static void createNotificationChannel(Context c) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = CHANNEL_ID;
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = Objects.requireNonNull(c.getSystemService(NotificationManager.class));
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static void sendNotification(Context c, String sTitle, String sContent)
	{
		// Always uses id 0, so each call replaces the previous notification posted with that id.
		sendNotification(c, 0, sTitle, sContent, null);
	}
	public static void sendNotification(Context c, int nNotificationId, String sTitle, String sContent, ArrayList<String> alBigContentText)
	{
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
		NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(c, CHANNEL_ID);
		notificationBuilder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(sTitle).setContentText(sContent).setPriority(NotificationCompat.PRIORITY_DEFAULT);

		// When given, each string becomes one line of the expanded notification, under the same
		// title.
		if(alBigContentText != null)
		{
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			style.setBigContentTitle(sTitle);
			for (int nIteration = 0; nIteration < alBigContentText.size(); nIteration++)
			{
				style.addLine(alBigContentText.get(nIteration));
			}
			notificationBuilder.setStyle(style);
		}

		Notification notification = notificationBuilder.build();
		notificationManager.notify(nNotificationId, notification);
	}
	
	/**
	 * Pads every row in place up to nLength and returns the same outer list, leaving longer rows
	 * untouched. For example, [a] with 3 and "" becomes [a, "", ""].
	 */
	public static ArrayList<ArrayList<String>> formatArray(ArrayList<ArrayList<String>> alAlsData, int nLength, String sFiller)
	{
		for (int i = 0; i < alAlsData.size(); i++)
		{
			while(alAlsData.get(i).size() < nLength) alAlsData.get(i).add(sFiller);
		}
		
		return alAlsData;
	}

	/**
	 * Scans row nLineToLookUp for cells equal to the key and collects the cell in the same column
	 * of row nLineToGetValue. For example, rows [[k1, k2, k1], [x, y, z]] with key k1 and rows 0
	 * and 1 give [x, z]. A shorter value row throws, which padding with formatArray first avoids.
	 */
	public static ArrayList<String> lookUpV(ArrayList<ArrayList<String>> alAlsData, int nLineToLookUp, String sKeyToLookUp, int nLineToGetValue)
	{
		ArrayList<String> alsResult = new ArrayList<>();
		for(int i = 0; i < alAlsData.get(nLineToLookUp).size(); i++)
		{
			if(alAlsData.get(nLineToLookUp).get(i).equals(sKeyToLookUp))
			{
				alsResult.add(alAlsData.get(nLineToGetValue).get(i));
			}
		}
		return alsResult;
	}

	/** Returns the number of leading EditTexts that are not empty. **/
	public static int getLastEditTextNotEmpty(ArrayList alEtTable)
	{
		// Stops at the first empty field, so for "a", "", "b" it returns 1 and ignores the later
		// "b".
		int i = 0;
		while(i < alEtTable.size() && !((EditText)alEtTable.get(i)).getText().toString().isEmpty())
		{
			i++;
		}

		return i;
	}

	/**
	 * INVISIBLE hides the fields but keeps their layout space, so the other fields do not move.
	 */
	public static void refreshVisibilityOfEditText(ArrayList alEtVisible, int nNumberOfVisibleEditText)
	{
		for(int i = 0; i < alEtVisible.size(); i++)
		{
			if(i < nNumberOfVisibleEditText)
			{
				((EditText) alEtVisible.get(i)).setVisibility(View.VISIBLE);
			}
			else
			{
				((EditText) alEtVisible.get(i)).setVisibility(View.INVISIBLE);
			}
		}
	}

	public static ArrayList<String> getArrayListString(ArrayList<EditText> alEtTable)
	{
		ArrayList<String> alResult = new ArrayList<String>();
		// Only the leading run of filled fields is copied; text after the first empty field is
		// dropped.
		int nLastEditTextNotEmpty = getLastEditTextNotEmpty(alEtTable);
		for(int i = 0; i < nLastEditTextNotEmpty; i++)
		{
			alResult.add(alEtTable.get(i).getText().toString());
		}
		return alResult;
	}

	public static List<String> formatToList(ArrayList<String> alKeyMap)
	{
		// Returns the same list object typed as List, not a copy.
		return alKeyMap;
	}

	public static boolean isSerializable(Object obj)
	{
		return obj instanceof Serializable;
	}


	public static Integer getRandom(Integer nMin, Integer nMax)
	{
		// Both bounds are inclusive. For example, with 1 and 6, Math.random() times 6 truncates to
		// 0 through 5, and adding 1 gives 1 through 6.
		return (nMin + (int)(Math.random() * ((nMax - nMin) + 1)));
	}

	/**
	 * Converts a 1-based number to spreadsheet-style column letters: 1 gives A, 26 gives Z, 27
	 * gives AA. For 28, (27)/26 = 1 gives A and (27%26)+1 = 2 gives B, so the result is AB. An
	 * input of 0 or below indexes alphabet[-1] and throws.
	 */
	public static String numberToLetter(int nIteration)
	{
		String s = "";
		char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		if(nIteration > 26)
		{
			s = numberToLetter((nIteration - 1) / 26) + numberToLetter(((nIteration - 1) % 26) + 1);
		}
		else
		{
			s += alphabet[nIteration - 1];
		}
		return s;
	}


	public static String getPreviousLetter(String sLetter)
	{
		// Wraps A round to Z; any other input shifts its first character back by one, so "C" gives
		// "B".
		if(sLetter.equals("A"))
		{
			return "Z";
		}
		else
		{
			return String.valueOf((char)(sLetter.charAt(0) - 1));
		}
	}

	public static String getNextLetter(String sLetter)
	{
		// Wraps Z round to A; any other input shifts its first character forward by one, so "B"
		// gives "C".
		if(sLetter.equals("Z"))
		{
			return "A";
		}
		else
		{
			return String.valueOf((char)(sLetter.charAt(0) + 1));
		}
	}

}
