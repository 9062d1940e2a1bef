/*
 * Runs one activity-for-result round trip for the Unity player. createRequest stores the intent
 * and request code in static fields and launches this activity. onCreate starts the stored intent;
 * its result goes to UnityPlugin.processActivityResult before the activity finishes.
 */
package com.galdalor.pickfromgallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class AndroidNative extends Activity
{

	public static Intent RequestIntent = null;
	public static int RequestCode = 0;

	@Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity was recreated after already launching the request,
        // so returning here avoids starting it a second time.
        if (savedInstanceState != null)
            return;
        if (RequestIntent != null)
            startActivityForResult(RequestIntent, RequestCode);
        else
            finish();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UnityPlugin.processActivityResult(requestCode, resultCode, data);
		finish();
    }

    public static void createRequest(Intent intent, int requestCode)
    {
    	RequestIntent = intent;
    	RequestCode = requestCode;
        UnityPlayer.currentActivity.startActivity(new Intent(UnityPlayer.currentActivity, AndroidNative.class));
    }

}
