/*
 * Builds a settings screen with a back button and four language buttons. Each language button
 * calls saveLanguage with a two-letter code and then closes the screen. saveLanguage applies the
 * new locale to the base context's resources and stores the code under LANGUAGE_PREFERENCE through
 * DBLibrary's shared-preference helper. onResume reapplies fullscreen mode each time and uses
 * bHaveToRecreate so that every resume after an instance's first one rebuilds the activity.
 */
package com.mellelin.Activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mellelin.DBLibrary.DBLibrary;
import com.mellelin.R;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity
{

	/**
	 * Key under which the chosen language code is stored in the default shared preferences.
	 */
	public static String LANGUAGE_PREFERENCE = "Language";
	public static String DEFAULT_LANGUAGE = "fr";
	private ConstraintLayout mainLayout;
	/**
	 * Starts false in each new instance, so the first onResume only arms it and a later resume
	 * triggers recreate.
	 */
	boolean bHaveToRecreate = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Kept in a field because onResume passes this layout to goFullscreen.
		mainLayout = findViewById(R.id.mainLayout_settings);
		final ImageButton buttonBack = findViewById(R.id.button_back_settings);
		ImageButton buttonFR = findViewById(R.id.button_fr_settings);
		ImageButton buttonEN = findViewById(R.id.button_en_settings);
		ImageButton buttonES = findViewById(R.id.button_es_settings);
		ImageButton buttonDE = findViewById(R.id.button_de_settings);
		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SettingsActivity.this.finish();
			}
		});
		buttonFR.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The locale and preference are written before finish, so the screen that resumes
				// next can already read the new value.
				saveLanguage("fr");
				SettingsActivity.this.finish();
			}
		});
		buttonEN.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveLanguage("en");
				SettingsActivity.this.finish();
			}
		});
		buttonES.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveLanguage("es");
				SettingsActivity.this.finish();
			}
		});
		buttonDE.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveLanguage("de");
				SettingsActivity.this.finish();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		DBLibrary.goFullscreen(this, mainLayout);
		// A recreated instance starts with the flag false again, so recreate does not loop: its
		// first resume only sets the flag back to true.
		if (bHaveToRecreate)
		{
			bHaveToRecreate = false;
			recreate();
		}
		else
		{
			bHaveToRecreate = true;
		}
	}

	/** Permet de changer la langue de l'appli, en modifiant les proprietes puis en sauvant. **/
	public void saveLanguage(String sLanguage)
	{
		// The Configuration taken from this activity's resources is changed in place and then
		// pushed to the base context's resources. For example, saveLanguage("es") sets the locale
		// to "es" and stores "es" under the "Language" key.
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		conf.setLocale(new Locale(sLanguage));
		getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
		DBLibrary.setSharedPreferences(LANGUAGE_PREFERENCE, sLanguage, getApplicationContext());
	}
}
