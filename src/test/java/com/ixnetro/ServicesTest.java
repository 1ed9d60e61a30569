/*
 * Checks how a new Services reads data/application.json from the app's files folder. Its
 * resource_version becomes currentVersion and the parsed object stays in applicationData. Without
 * that file, applicationData stays null and the Utils JSON getters give empty defaults.
 */
package com.ixnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void readsApplicationDataAndItsResourceVersion() throws Exception {
		File json = new File(app.getFilesDir(), "data/application.json");
		json.getParentFile().mkdirs();
		Files.write(json.toPath(), "{\"data\": {\"resource_version\": \"3\", \"custom_background\": \"1\"}}".getBytes());
		// The values checked below match the file written above, so the server address plays no
		// part in these assertions.
		Services services = Services.newInstance(app, "http://127.0.0.1:1", "1169");
		assertEquals("3", services.currentVersion);
		assertEquals("1", Utils.getStringFromJson(services.applicationData, "custom_background"));
	}

	@Test
	public void withoutApplicationDataTheGettersGiveTheirDefaults() {
		// No application.json is written here, and Robolectric gives each test a fresh files
		// folder, so the file from the first test is not seen.
		Services services = Services.newInstance(app, "http://127.0.0.1:1", "1169");
		assertNull(services.applicationData);
		assertEquals("", Utils.getStringFromJson(services.applicationData, "custom_background"));
		// A null object given to getJSONObjectFromJson gives an empty object, not null or an
		// exception.
		assertEquals(0, Utils.getJSONObjectFromJson(null, "data").length());
	}
}
