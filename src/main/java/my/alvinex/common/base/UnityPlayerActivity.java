/*
 * Call order matters here. The title feature is requested before super.onCreate. The player is
 * paused after super.onPause and resumed after super.onResume, and it is destroyed before
 * super.onDestroy.
 */
package my.alvinex.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

/**
 * The activity that owns the Unity player: it makes the player in onCreate, shows it as the
 * whole content and passes pause, resume, destroy, focus and key events on to it, as Unity's own
 * UnityPlayerActivity does. The loading overlay is added on top of the player by UnityUpdate.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, or Android throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Gives focus to the player view so key events reach it.
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Releases the player while the activity still exists, so subclasses must not use
        // mUnityPlayer after this point.
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Keys go to the player (the game handles Back itself), so Back does not close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.onKeyDown(keyCode, event);
    }
}
