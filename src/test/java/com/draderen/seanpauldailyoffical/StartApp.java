/*
 * Opens each launcher activity of the app's package with the launcher intent, runs the services it
 * starts until its track list has rows, then prints the title and each row.
 */
package com.draderen.seanpauldailyoffical;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens each launcher screen of the manifest as a phone's launcher would, runs the
 * services the screens start, and prints what each screen shows. Not part of the test run:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Serving binds before any screen is built lets a screen that binds during setup get the
		// cache binder.
		Services.bindCache();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			Activity screen = Robolectric.buildActivity(screenClass,
					new Intent(launcher).setClassName(app, info.activityInfo.name)).setup().get();
			ListView list = screen.findViewById(R.id.track_list);
			// Times out and fails after 20 seconds if no row appears.
			Services.runUntil(() -> list.getCount() > 0);
			System.out.println("== " + screen.getTitle());
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("   " + list.getItemAtPosition(i));
			}
		}
	}
}
