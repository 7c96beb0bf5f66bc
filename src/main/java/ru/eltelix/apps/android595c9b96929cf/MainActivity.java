/*
 * Starts the Cordova activity, then runs activation logging and install tracking with the
 * application context so the cache does not hold the activity, and loads the start page.
 */
package ru.eltelix.apps.android595c9b96929cf;

import android.os.Bundle;

import com.sytatro.installsource.InstallSourceCache;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        InstallSourceCache installSource = new InstallSourceCache(getApplicationContext());
        installSource.trackInstall();

        loadUrl(launchUrl);
    }
}
