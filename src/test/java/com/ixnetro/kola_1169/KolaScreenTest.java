/*
 * Drives KolaScreen, the splash activity, against KolaServer on loopback serving a temporary data
 * folder. Each test checks the intent KolaScreen hands over and what it leaves in the app's files
 * folder. serve writes the server's folder for ID 1169 and starts the server only on its first
 * call in a test. Later serve calls only rewrite files, which the running server reads on each
 * request. launch clears recorded toasts, creates the activity and runs the main looper until
 * another activity is started, then returns that intent.
 */
package com.ixnetro.kola_1169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixnetro.Services;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.KolaServer;

@RunWith(RobolectricTestRunner.class)
public class KolaScreenTest {
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so served content
	 * never carries over between tests.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	/**
	 * Started lazily by serve and stopped after each test; it stays null in tests that never call
	 * serve, so there KolaScreen finds no server to answer.
	 */
	private HttpServer server;
	private final File files = RuntimeEnvironment.getApplication().getFilesDir();

	@After
	public void stopServer() {
		// stop(0) closes at once; if the server were left running, the port would stay bound and
		// the next test's KolaServer.start would fail to bind.
		if (server != null)
			server.stop(0);
	}

	/** Has the content server stand-in serve ID 1169 at this resource_version, with this kola.html. */
	private void serve(String version, String page) throws IOException {
		// The folder name 1169 is the ID matched by the (\w+) groups in KolaServer's routes.
		Path app = data.getRoot().toPath().resolve("1169");
		write(app.resolve("application.json"), "{\"data\": {\"resource_version\": \"" + version + "\"}}");
		write(app.resolve("my_categories.json"), "{\"data\": [\"mine\"]}");
		write(app.resolve("network_categories.json"), "{\"data\": [\"network\"]}");
		write(app.resolve("www/kola.html"), page);
		// The __MACOSX copy and the .hidden file go into the served zip as __MACOSX/kola.html and
		// css/.hidden, the entries that KolaScreen is expected to skip when unpacking.
		write(app.resolve("www/__MACOSX/kola.html"), page);
		write(app.resolve("www/css/.hidden"), page);
		// Only the first call starts the server; KolaServer reads the files on each request, so
		// rewriting them changes later answers without a restart.
		if (server == null)
			server = KolaServer.start(data.getRoot().toPath());
	}

	private static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes());
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(files, name).toPath()));
	}

	/** Launches KolaScreen and runs it until it hands over; the toasts shown are this launch's. */
	private static Intent launch(String kolaId) throws InterruptedException {
		ShadowToast.reset();
		return Launch.runUntilStarted(Robolectric.buildActivity(KolaScreen.class, Launch.launcherIntent(kolaId)).setup().get());
	}

	@Test
	public void splashTakesAGivenKolaIdElseItsOwnAndCentresTheIconWhenAsked() throws Exception {
		write(new File(files, "data/application.json").toPath(), "{\"data\": {\"custom_background\": \"0\"}}");
		// A blank kola_id extra is expected to be ignored, leaving Services with the app's own
		// R.string.kola_id, while "42" below is taken as given.
		KolaScreen splash = Robolectric.buildActivity(KolaScreen.class, Launch.launcherIntent(" ")).setup().get();
		assertEquals(splash.getString(R.string.kola_id), Services.getInstance().kolaAppsID);
		ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		// With custom_background "0" in the application.json written above, the layout's second
		// child is expected to show R.drawable.icon.
		assertEquals(R.drawable.icon, shadowOf(((ImageView) layout.getChildAt(1)).getDrawable()).getCreatedFromResId());
		Robolectric.buildActivity(KolaScreen.class, Launch.launcherIntent("42")).setup();
		assertEquals("42", Services.getInstance().kolaAppsID);
	}

	@Test
	public void handsOverToMainAppWhenTheServerIsUnreachable() throws Exception {
		// No serve call here, so nothing is listening when KolaScreen tries the server.
		Intent started = launch(null);
		assertEquals(MainApp.class.getName(), started.getComponent().getClassName());
		// With no index_url extra, MainApp falls back to its launch page, as MainAppTest checks.
		assertNull(started.getStringExtra("index_url"));
		assertTrue(ShadowToast.showedToast("initializing...") && ShadowToast.showedToast("loading..."));
	}

	@Test
	public void firstLaunchUnpacksTheContentFetchesTheCategoriesAndHandsOverItsPage() throws Exception {
		serve("1", "one");
		Intent started = launch(null);
		assertEquals("file://" + new File(files, "kola.html").getAbsolutePath(), started.getStringExtra("index_url"));
		assertEquals("one", read("kola.html"));
		assertTrue(read("data/application.json").contains("\"1\""));
		assertTrue(read("data/my_categories.json").contains("mine"));
		assertTrue(read("data/network_categories.json").contains("network"));
	}

	@Test
	public void entriesNamedWithDoubleUnderscoreOrSlashDotAreNotUnpacked() throws Exception {
		serve("1", "one");
		launch(null);
		assertFalse(new File(files, "__MACOSX").exists());
		assertFalse(new File(files, "css/.hidden").exists());
	}

	@Test
	public void laterLaunchDownloadsOnlyANewResourceVersion() throws Exception {
		serve("1", "one");
		launch(null);
		// Same version "1" with a new page: the test expects only the vendor-name toast and the
		// old page "one" kept.
		serve("1", "two");
		launch(null);
		assertTrue(ShadowToast.showedToast(Services.VENDOR_NAME));
		assertEquals("one", read("kola.html"));
		// A higher resource_version makes KolaScreen download and unpack again, replacing
		// kola.html.
		serve("2", "two");
		launch(null);
		assertTrue(ShadowToast.showedToast("Updated version 2"));
		assertEquals("two", read("kola.html"));
	}

	@Test
	public void laterLaunchHandsOverWhenTheServerAnswers404OrItsAnswerCantBeSaved() throws Exception {
		serve("1", "one");
		launch(null);
		// ID 7 has no folder on the server, so every route for it answers 404, yet KolaScreen
		// still hands over to MainApp.
		assertEquals(MainApp.class.getName(), launch("7").getComponent().getClassName());
		// With data/ moved aside, the test expects KolaScreen's save of the server's answer to
		// fail, and it still hands over to MainApp.
		assertTrue(new File(files, "data").renameTo(new File(files, "moved")));
		assertEquals(MainApp.class.getName(), launch(null).getComponent().getClassName());
	}
}
