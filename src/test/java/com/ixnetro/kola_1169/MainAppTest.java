/*
 * Checks what MainApp's WebView loads. A given index_url extra is loaded as is. Without one,
 * MainApp loads a fixed launch page and deletes kola.html from the files folder.
 */
package com.ixnetro.kola_1169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.ixnetro.Services;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void loadsTheGivenIndexUrl() {
		Intent intent = new Intent(app, MainApp.class).putExtra("index_url", "file:///kola/kola.html");
		assertEquals("file:///kola/kola.html", Launch.loadedUrl(Robolectric.buildActivity(MainApp.class, intent).setup().get()));
	}

	@Test
	public void withoutIndexUrlLoadsTheLaunchPageAndRemovesTheAppsFiles() throws Exception {
		File page = new File(app.getFilesDir(), "kola.html");
		assertTrue(page.createNewFile());
		// No KolaScreen runs here, so Services is created directly from the app's own server_api
		// and kola_id strings before MainApp starts.
		Services.newInstance(app, app.getString(R.string.server_api), app.getString(R.string.kola_id));
		MainApp main = Robolectric.buildActivity(MainApp.class, new Intent(app, MainApp.class)).setup().get();
		assertEquals("https://localhost/index.html", Launch.loadedUrl(main));
		// The kola.html created above is gone, so the no-index_url path removes the app's files as
		// well as loading the launch page.
		assertFalse(page.exists());
	}
}
