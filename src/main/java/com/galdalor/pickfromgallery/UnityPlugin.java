/*
 * Lets Unity script code pick an image, audio, video or image-or-video item and receive its file
 * path as a Unity message. pickFromGallery stores the target object and method names in static
 * fields, builds an ACTION_PICK or ACTION_GET_CONTENT intent and launches it through
 * AndroidNative. processActivityResult resolves the returned URI, trying getMediaPath first and
 * then getMediaFile. It sends an empty string when neither yields a path. A new pick overwrites
 * the stored target of any earlier pending one.
 */
package com.galdalor.pickfromgallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class UnityPlugin extends UnityPlayerActivity 
{
	private static final int REQUEST_PICK             = 1;
	private static final int REQUEST_GET_CONTENT      = 2;
	private static final String SORT_ORDER_DESC	   	  = " desc";

	private final static int PICK_IMAGE 		  	  = 1;
	private final static int PICK_AUDIO 		      = 2;
	private final static int PICK_VIDEO 		      = 3;
	private final static int PICK_IMAGE_OR_VIDEO      = 4;

	private static Activity targetActivity		      = null;
	private static String targetTransform             = null;
	private static String targetEventFunc             = null;

	@Override protected void onCreate (Bundle savedInstanceState){ super.onCreate(savedInstanceState); }
	@Override protected void onDestroy(){ super.onDestroy(); }

	/**
	 * An empty path tells the Unity side that the pick was cancelled or could not be resolved.
	 */
	private static void callUnityEvent(String path){ UnityPlayer.UnitySendMessage(targetTransform, targetEventFunc, path); }

	public static void pickImageFromGallery(String targetTransform, String targetEventFunc)           { pickFromGallery(targetTransform, targetEventFunc, PICK_IMAGE); }
	public static void pickAudioFromGallery(String targetTransform, String targetEventFunc) 		   { pickFromGallery(targetTransform, targetEventFunc, PICK_AUDIO); }
	public static void pickVideoFromGallery(String targetTransform, String targetEventFunc) 		   { pickFromGallery(targetTransform, targetEventFunc, PICK_VIDEO); }
	public static void pickImageOrVideoFromGallery(String targetTransform, String targetEventFunc)     { pickFromGallery(targetTransform, targetEventFunc, PICK_IMAGE_OR_VIDEO); }

	public static void pickFromGallery(String targetTransform, String targetEventFunc, int pickType)
	{
		// The activity stored here supplies the ContentResolver later used in
		// processActivityResult, so it must be set before the request is launched.
		targetActivity   = UnityPlayer.currentActivity;
		UnityPlugin.targetTransform = targetTransform;
		UnityPlugin.targetEventFunc = targetEventFunc;

		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		if(pickType == PICK_IMAGE)
		{
			intent.setType("vnd.android.cursor.dir/image");
			intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			AndroidNative.createRequest(intent, REQUEST_PICK);
			return;
		}
		else if(pickType == PICK_AUDIO)
		{
			intent.setType("vnd.android.cursor.dir/audio");
			intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			AndroidNative.createRequest(intent, REQUEST_PICK);
			return;
		}
		else if(pickType == PICK_VIDEO)
		{
			intent.setType("vnd.android.cursor.dir/video");
			intent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			AndroidNative.createRequest(intent, REQUEST_PICK);
			return;
		}
		else
		{
			intent.setType("*/*");
			if (pickType == PICK_IMAGE_OR_VIDEO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			AndroidNative.createRequest(intent, REQUEST_GET_CONTENT);
		}

	}

	/**
	 * Treats the first column of the URI's first row as a document id and keeps the part after the
	 * first colon. For example, "image:42" gives "42". It then looks that _ID up in the external
	 * Files table and returns its DATA column, or null. An id without a colon throws; the caller
	 * catches this and falls back.
	 */
	private static String getMediaPath(ContentResolver cr, Uri uri)
	{
		String path = null;
    	Cursor cursor = cr.query(uri, null, null, null, null);
    	if(cursor != null && cursor.moveToFirst())
    	{
    		String documentId = cursor.getString(0);
    		cursor.close();
    		documentId = documentId.split(":")[1];
    		String selection = MediaStore.Files.FileColumns._ID + "=?";
    		String[] selectionArgs = new String[]{ documentId };
    		cursor = cr.query(MediaStore.Files.getContentUri("external"), null, selection, selectionArgs, null);
    		if( cursor != null )
			{
    			final int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
    			if(column_index != -1)
    			{
					if (cursor.moveToFirst())
						path =  cursor.getString(column_index);
    			}
    			cursor.close();
			}
    	}
    	else if (cursor != null)
    		cursor.close();
		return path;
	}

	private static File getMediaFile(ContentResolver cr, Uri uri)
	{
		File result = null;
		
		// A URI with no scheme makes getScheme return null and this call throw, which the caller's
		// catch absorbs.
		if( uri.getScheme().equals("file") ) 
        {
            result = new File(uri.getPath());
        } 
        else 
        {
            final String[] proj = { MediaStore.Images.Media.DATA };
            // Sorting by date modified descending means that, if the URI matches several rows, the
            // most recently modified one's path is used.
            final Cursor cursor = cr.query(uri, proj, null, null, MediaStore.Images.Media.DATE_MODIFIED + SORT_ORDER_DESC);
            if( cursor != null ) {
    			final int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
    			if(column_index != -1)
    			{
					String path =  cursor.moveToFirst() ? cursor.getString(column_index) : null;
                    if (path != null)
                        result = new File(path);
    			}
                cursor.close();
            }
        }
		
		return result;
	}

	public static void processActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Other request codes are ignored and no Unity message is sent.
		if( requestCode == REQUEST_PICK || requestCode == REQUEST_GET_CONTENT)
		{
            // A cancelled or failed pick is reported to Unity as an empty path.
            if (resultCode != RESULT_OK || data == null) {
                callUnityEvent("");
                return;
            }

        	Uri uri = data.getData();
            if(uri == null)
            {
                callUnityEvent("");
                return;
            }
            try 
	        {
	        	// If the document-id lookup throws or finds nothing, control continues to the
	        	// direct query below.
	        	String path = getMediaPath(UnityPlugin.targetActivity.getContentResolver(), uri);
	        	if(path != null)
				{
					callUnityEvent(path);
					return;
				}
        	} 
	        // On failure, fall back to reading the data column of the URI itself.
	        catch (Exception e) 
	        {
	        }
	        
	        try
	        {
                File file = getMediaFile(UnityPlugin.targetActivity.getContentResolver(), uri);
	        	if(file != null)
				{
					callUnityEvent(file.getAbsolutePath());
					return;
				}
	        }
	        catch (Exception e)
	        {
	        }
	        
	        // Reached only when both lookups failed or returned null.
	        callUnityEvent("");
        }
	}
}
