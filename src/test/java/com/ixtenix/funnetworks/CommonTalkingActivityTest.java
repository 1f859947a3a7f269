/*
 * Tests CommonTalkingActivity, which answers its caller with the app's ".uid" file as soon as it
 * is created. If the file exists, the activity finishes with RESULT_OK and an ACTION_RETURN_FILE
 * intent holding a FileProvider content URI with read permission granted. Otherwise it finishes
 * with RESULT_CANCELED. setUp empties FileProvider's static cache by reflection so that each test
 * resolves its own files directory.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.ixtenix.funnetworks.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonTalkingActivityTest {

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps the roots of the first test's files dir in a static cache
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@Test
	public void anotherAppGetsTheUidFileThroughTheFileProvider() {
		// the application wrote the .uid file at start
		String uid = Util.loadLocalUID(RuntimeEnvironment.getApplication(), false);

		Activity activity = Robolectric.buildActivity(CommonTalkingActivity.class).create().get();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("com.ixtenix.herodash.ACTION_RETURN_FILE", result.getAction());
		assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = result.getData();
		// The URI is built from the provider authority, the "files" root and the file name.
		assertEquals("content://com.ixtenix.herodash.fileprovider/files/.uid", uri.toString());
		// Querying through the provider returns the OpenableColumns name and size of the file
		// behind the URI; here the size in bytes equals the uid's character count.
		try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
			cursor.moveToFirst();
			assertEquals(".uid", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(uid.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void missingUidFileIsCancelled() {
		// delete returns true only if the file existed, so this also confirms that startup wrote
		// it.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), ".uid").delete());

		Activity activity = Robolectric.buildActivity(CommonTalkingActivity.class).create().get();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// On cancel, a result intent is still set, but it carries no data.
		assertNull(shadowOf(activity).getResultIntent().getData());
	}
}
