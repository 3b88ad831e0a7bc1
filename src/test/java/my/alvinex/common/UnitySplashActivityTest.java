/*
 * Builds UnitySplashActivity through Robolectric's full setup and checks the view tree it
 * inflated: one RelativeLayout holding a single ImageView drawn from the library's logo resource.
 */
package my.alvinex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash activity shows the unitysplash layout (the logo on the loading background). */
@RunWith(RobolectricTestRunner.class)
public class UnitySplashActivityTest {
    @Test
    public void showsTheUnitySplashLayout() {
        UnitySplashActivity activity = Robolectric.setupActivity(UnitySplashActivity.class);
        // The content frame is what setContentView fills, so its first child is the root of the
        // inflated layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof RelativeLayout);
        assertEquals(1, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof ImageView);
        // The drawable's shadow records the resource id it was loaded from, so this checks the
        // image itself and not just the view type.
        assertEquals(com.example.commonlib.R.drawable.logo,
                shadowOf(((ImageView) root.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }
}
