/*
 * Tests the plugin through the example's helpers and reads what Unity would receive back from the
 * log. The tests cover the launcher activity, the intent each picker sends and the path it
 * returns, how a result resolves to a path or to an empty message, and that the relay starts its
 * request only once. Tests that scan or resolve items call launch first, because the provider
 * lives there.
 */
package com.galdalor.pickfromgallery;

import static com.galdalor.pickfromgallery.PickFromGalleryExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest
{
	private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * A file URI outside the store, which is expected back as its bare path.
	 */
	private static final Uri OWN_FILE = Uri.parse("file:///sdcard/own.jpg");

	private static String sent()
	{
		java.util.List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
		// Only the latest message counts, since the log keeps every earlier one.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1).msg;
	}

	private static String pickImage(int resultCode, Intent result) throws Exception
	{
		AndroidNative relay = pick("pickImageFromGallery", null);
		answer(relay, resultCode, result);
		// The relay must finish once it has a result.
		assertTrue(relay.isFinishing());
		return sent();
	}

	@Test public void launcherStartsUnityPlugin() throws Exception
	{
		assertSame(launch(), UnityPlayer.currentActivity);
	}

	@Test public void eachPickerAsksItsPickerAndSendsThePath() throws Exception
	{
		launch();
		String[] pickers = { "pickImageFromGallery", "pickAudioFromGallery", "pickVideoFromGallery", "pickImageOrVideoFromGallery", "pickFromGallery" };
		// A null collection marks a typeless picker, which asks through ACTION_GET_CONTENT.
		Uri[] collections = { IMAGES, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null };
		for (int i = 0; i < pickers.length; i++)
		{
			boolean typed = collections[i] != null;
			// Only pickFromGallery (index 4) takes a type, here 9; index 3 asks for images and
			// videos through EXTRA_MIME_TYPES.
			AndroidNative relay = pick(pickers[i], i == 4 ? 9 : null);
			Intent request = shadowOf(relay).peekNextStartedActivityForResult().intent;
			assertEquals(typed ? Intent.ACTION_PICK : Intent.ACTION_GET_CONTENT, request.getAction());
			assertEquals(collections[i], request.getData());
			assertEquals(typed ? null : "*/*", request.getType());
			assertEquals(!typed, request.hasCategory(Intent.CATEGORY_OPENABLE));
			assertArrayEquals(i == 3 ? new String[]{ "image/*", "video/*" } : null, request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
			assertTrue(request.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));
			assertEquals(typed ? 1 : 2, shadowOf(relay).peekNextStartedActivityForResult().requestCode);
			long id = scan("/sdcard/item" + i, 1);
			// The stub drops the kind of a document id, so "video:" finds the row for every
			// picker.
			answer(relay, Activity.RESULT_OK, new Intent().setData(typed ? ContentUris.withAppendedId(collections[i], id) : document("video:" + id)));
			assertEquals("Canvas.OnPicked: /sdcard/item" + i, sent());
		}
	}

	@Test public void resultResolvesToAPathOrAnEmptyString() throws Exception
	{
		launch();
		assertEquals("Canvas.OnPicked: /sdcard/own.jpg", pickImage(Activity.RESULT_OK, new Intent().setData(OWN_FILE)));
		scan("/sdcard/old.jpg", 100);
		scan("/sdcard/new.jpg", 200);
		// Answering with the bare collection expects the newest item: date_modified 200 beats 100.
		assertEquals("Canvas.OnPicked: /sdcard/new.jpg", pickImage(Activity.RESULT_OK, new Intent().setData(IMAGES)));

		// A null result, one without data, and an item or document 99 that was never scanned must
		// each send an empty path.
		Intent[] nothing = { null, new Intent(), new Intent().setData(ContentUris.withAppendedId(IMAGES, 99)),
				new Intent().setData(document("image:99")) };
		for (Intent result : nothing)
			assertEquals("Canvas.OnPicked: ", pickImage(Activity.RESULT_OK, result));
		assertEquals("Canvas.OnPicked: ", pickImage(Activity.RESULT_CANCELED, new Intent().setData(OWN_FILE)));

		ShadowLog.reset();
		// Request code 3 belongs to no picker, so nothing may be sent; the reset clears earlier
		// messages.
		UnityPlugin.processActivityResult(3, Activity.RESULT_OK, new Intent().setData(OWN_FILE));
		assertNull(sent());
	}

	@Test public void relayStartsEachRequestOnce()
	{
		// With no request queued, the relay must finish without starting anything.
		AndroidNative.RequestIntent = null;
		AndroidNative relay = Robolectric.buildActivity(AndroidNative.class).setup().get();
		assertTrue(relay.isFinishing());
		assertNull(shadowOf(relay).getNextStartedActivityForResult());

		AndroidNative.RequestIntent = new Intent();
		// Through a recreate, as on rotation, exactly one request must have been started.
		relay = Robolectric.buildActivity(AndroidNative.class).setup().recreate().get();
		assertNotNull(shadowOf(relay).getNextStartedActivityForResult());
		assertNull(shadowOf(relay).getNextStartedActivityForResult());
	}
}
