// Stand-in for Unity's player: Unity is a whole engine and is not rebuilt here.
package com.unity3d.player;

import android.util.Log;

/** Where Unity would deliver a message to a game object's method, this writes it to Android's log. */
public class UnityPlayer {
	public static final String TAG = "UnitySendMessage";

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
	}
}
