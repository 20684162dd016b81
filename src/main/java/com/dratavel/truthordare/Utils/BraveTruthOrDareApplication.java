/*
 * Serves as the application class. It provides one shared Analytics tracker, and at process start
 * it applies the language saved under the "lang" preference to the whole app's resources.
 */
package com.dratavel.truthordare.Utils;

import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class BraveTruthOrDareApplication extends MultiDexApplication
{
    private Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker()
    {
        // The tracker is created lazily on first call. Because the method is synchronized,
        // concurrent first calls still build only one tracker, and every later call returns that
        // same instance.
        if (mTracker == null)
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        }

        return mTracker;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        String appLang = PreferenceManager.getDefaultSharedPreferences(this).getString("lang", "");

        // When no language has been saved, the method leaves the system locale untouched.
        if(!appLang.isEmpty())
        {
            String langFileName = appLang;

            // Java's Locale uses the legacy code iw for Hebrew, so a saved "he" is mapped to it
            // before the Locale is built.
            if(langFileName.equals("he"))
            {
                langFileName = "iw";
            }

            Locale loc = new Locale(langFileName);
            Locale.setDefault(loc);
            Configuration config = new Configuration();
            config.locale = loc;
            // The new locale is pushed into the base context's resources, so strings loaded after
            // startup come from the chosen language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }
}
