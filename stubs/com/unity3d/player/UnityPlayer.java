// Stand-in for the Unity engine's UnityPlayer: each message to the game is recorded in
// Android's log under the tag "Unity", where the example prints it and tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
