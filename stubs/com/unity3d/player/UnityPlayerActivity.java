/*
 * Stand-in for the Unity engine's activity, which is not served anywhere.
 * It is a plain android.app.Activity: the engine, its player view and its
 * C# scripts are not rebuilt here.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
