/*
 * Runs one whole pick from outside the plugin, steered by system properties: it launches the app,
 * scans every file of the "media" folder into the in-memory media store, calls the picker named by
 * "pick" (with "type" when set), then answers as the gallery with the file named by "tap", or
 * cancels when no scanned file has that name. It prints the intent the relay started and every
 * message logged for Unity. UnityPluginTest reuses the static helpers, where launch must come
 * first because it registers the provider that scan inserts into, and answer needs the relay that
 * pick returned.
 */
package com.galdalor.pickfromgallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;

/** Plays the media scanner, Unity and the gallery around the plugin: see the README. */
@RunWith(RobolectricTestRunner.class)
public class PickFromGalleryExample
{
	@Test public void run() throws Exception
	{
		launch();
		String tap = System.getProperty("tap");
		long tapped = -1;
		// The "media" property must name a directory, since listFiles gives null otherwise. When
		// "tap" is unset or matches nothing, tapped stays -1.
		for (File file : new File(System.getProperty("media")).listFiles())
		{
			// lastModified is in milliseconds but DATE_MODIFIED is read as seconds, so 5500 ms is
			// stored as 5.
			long id = scan(file.getAbsolutePath(), file.lastModified() / 1000);
			if (file.getName().equals(tap))
				tapped = id;
		}

		// Integer.getInteger gives null when "type" is unset, which makes pick use the overload
		// without a type.
		AndroidNative relay = pick(System.getProperty("pick"), Integer.getInteger("type"));
		// Peeking leaves the request queued, so answer can still take it.
		IntentForResult request = shadowOf(relay).peekNextStartedActivityForResult();
		Uri data = request.intent.getData();
		System.out.println("picker asked: " + request.intent.toUri(0) + ", MIME types "
				+ Arrays.toString(request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)) + ", request code " + request.requestCode);

		// A collection URI in the request (ACTION_PICK) gets the row id appended, and otherwise a
		// media document is built. For example, tap "a.png" with id 3 gives "image:3"; a name with
		// no known type gives "null:3".
		Uri item = tapped < 0 ? null : data != null ? ContentUris.withAppendedId(data, tapped)
				: document(String.valueOf(URLConnection.guessContentTypeFromName(tap)).split("/")[0] + ":" + tapped);
		answer(relay, tapped < 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(item));
		for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("UnityPlayer"))
			System.out.println("Unity received " + message.msg);
	}

	/** Unity's part: starts the app by its launcher intent, with the media store. */
	static UnityPlugin launch() throws Exception
	{
		// The stub provider gets the media and documents authorities together, so media and
		// document URIs read one files table.
		Robolectric.setupContentProvider(MediaProvider.class, "media;" + MediaProvider.DOCUMENTS);
		Context context = RuntimeEnvironment.getApplication();
		Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs onCreate, which makes the activity UnityPlayer.currentActivity; the cast
		// fails unless the launcher activity is a UnityPlugin.
		return (UnityPlugin) Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
	}

	/** The media scanner's part: puts one file into the store, and gives its id. */
	static long scan(String path, long dateModified)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values));
	}

	static Uri document(String documentId)
	{
		return DocumentsContract.buildDocumentUri(MediaProvider.DOCUMENTS, documentId);
	}

	/** Unity's part: calls a picker by name; gives the AndroidNative that it started. */
	static AndroidNative pick(String method, Integer type) throws Exception
	{
		// The methods are invoked on null, so they must be static; "Canvas" and "OnPicked" come
		// back as the prefix "Canvas.OnPicked: " of every message.
		if (type == null)
			UnityPlugin.class.getMethod(method, String.class, String.class).invoke(null, "Canvas", "OnPicked");
		else
			UnityPlugin.class.getMethod(method, String.class, String.class, int.class).invoke(null, "Canvas", "OnPicked", type);
		// Robolectric only records started intents, so the relay is built here from the one the
		// plugin started.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(AndroidNative.class, started).setup().get();
	}

	/** The gallery's part: answers the request that AndroidNative started. */
	static void answer(AndroidNative relay, int resultCode, Intent result)
	{
		// Taking rather than peeking consumes the request, and receiveResult reaches
		// onActivityResult with that request's code.
		shadowOf(relay).receiveResult(shadowOf(relay).getNextStartedActivityForResult().intent, resultCode, result);
	}
}
