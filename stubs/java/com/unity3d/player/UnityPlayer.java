// Stands in for the Unity engine's player (com.unity3d.player.UnityPlayer of the classic, FrameLayout-based
// Unity Android player). The engine itself is not available: this view renders nothing, the lifecycle calls only
// log, and UnitySendMessage records each message and prints it as "UnitySendMessage <object> <method> <message>".
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unity's UnitySendMessage calls the named method on the named GameObject in the running engine,
 * but here no object receives it and only sentMessages and standard output record it.
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    /** Every message sent to Unity, oldest first, as {gameObject, methodName, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(new String[]{gameObject, methodName, message});
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }
}
