// Stands in for the Unity engine's player view: the engine is not rebuilt, this is an empty FrameLayout
// that the activity creates and shows (every engine call on it goes through NativeCaller).
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
    }
}
