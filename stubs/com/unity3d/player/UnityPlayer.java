// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: only what the project's
// activities use. Each message that the game would receive is written to the log instead.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + " " + methodName + " \"" + message + "\"");
	}
}
