package com.ixnetro.kola_1169;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The start: launches KolaScreen as the phone's launcher does, then the MainApp it starts, and prints what they did. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** The launcher's intent for KolaScreen, with a kola_id extra when one is given. */
	static Intent launcherIntent(String kolaId) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), KolaScreen.class);
		// Null adds no extra. start passes the kola_id system property, which is null when unset.
		return kolaId == null ? intent : intent.putExtra("kola_id", kolaId);
	}

	/** Runs the main looper in step with the clock until the activity starts another, and returns that intent. */
	static Intent runUntilStarted(Activity activity) throws InterruptedException {
		ShadowActivity shadow = shadowOf(activity);
		// Waits at most 1200 × 50 ms = 60 s. The real sleep lets work on other threads go on, and
		// idleFor runs the main-looper tasks due in those 50 ms. If nothing was started by then,
		// null is returned.
		for (int i = 0; i < 1200 && shadow.peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Uses get rather than peek, so the intent is taken off the queue.
		return shadow.getNextStartedActivity();
	}

	static String loadedUrl(MainApp app) {
		// Relies on MainApp giving its WebView the id 100.
		return shadowOf((WebView) app.findViewById(100)).getLastLoadedUrl();
	}

	@Test
	public void start() throws Exception {
		// Run with -Dkola_id=<id> to pick an ID. When the property is unset, the app uses its own.
		KolaScreen splash = Robolectric.buildActivity(KolaScreen.class, launcherIntent(System.getProperty("kola_id"))).setup().get();
		Intent started = runUntilStarted(splash);
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		System.out.println("started: " + started.getComponent().getClassName() + ", index_url: " + started.getStringExtra("index_url"));
		Path files = splash.getFilesDir().toPath();
		try (Stream<Path> paths = Files.walk(files)) {
			paths.filter(Files::isRegularFile).forEach(path -> System.out.println("file: " + files.relativize(path)));
		}
		MainApp app = Robolectric.buildActivity(MainApp.class, started).setup().get();
		System.out.println("web view loaded: " + loadedUrl(app));
	}
}
