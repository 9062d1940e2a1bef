// A stand-in for Unity's UnityPlayer: the game's activity, and each message for a script to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// Only logs, where Unity calls the method on the game object.
		Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
	}
}
