/*
 * Applies the saved "lang" preference to a single activity and returns the resulting
 * configuration.
 */
package com.dratavel.truthordare.Utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.evgeniysharafan.utils.Utils;
import com.dratavel.truthordare.Managers.DataManager.DataManager;

import java.util.Locale;

public class LocaleUtils
{
    private LocaleUtils()
    {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Configuration updateAndGetConfiguration(Activity activity)
    {

        // Copies the current configuration so that settings such as orientation and screen size
        // are kept. Only the locale and layout direction are changed.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Reads the language through DataManager using the application context, not the activity
        // itself.
        String storedLanguage = DataManager.getInstance(activity.getApplicationContext()).stringForKey("lang",activity.getApplicationContext());
        Locale loc = new Locale(storedLanguage);
        config.locale = loc;

        // setLayoutDirection is available only from API 17, so the call is guarded. On older
        // devices layouts keep their existing direction.
        if (Utils.hasJellyBeanMr1())
        {
            config.setLayoutDirection(config.locale);
        }
        Locale.setDefault(config.locale);
        // Updates the activity's resources and sets the JVM default locale, so later string
        // lookups and locale-aware formatting both follow the saved language.
        activity.getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
        return config;
    }
}
