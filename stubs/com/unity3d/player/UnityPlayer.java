// Stand-in for the Unity engine's UnityPlayer: only the field this plug-in reads. A Unity build brings the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Never set here, unlike Unity.
	 */
	public static Activity currentActivity;
}
