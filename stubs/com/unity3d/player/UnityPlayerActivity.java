// Stand-in for Unity's player activity: Unity is a whole engine and is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

/** The activity that hosts the Unity player; the plug-in's MainActivity extends it. */
public class UnityPlayerActivity extends Activity {
}
