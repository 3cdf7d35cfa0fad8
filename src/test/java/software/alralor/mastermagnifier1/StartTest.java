/*
 * Tests the app's start-up through AppTest's start(), then check the camera's preview size, focus
 * mode, zoom, toasts and whether the activity finishes. Two nested Robolectric shadows replace
 * Camera.open: NoCamera always returns null, and BusyCamera throws while its static busy flag is
 * set. The last test sets that flag only around one pause and resume.
 */
package software.alralor.mastermagnifier1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The app starts on the live view. Run alone, it prints what the started app shows. */
public class StartTest extends AppTest {

    /**
     * Returning null from open makes the app show the no_camera toast and finish, as the second
     * test expects.
     */
    @Implements(Camera.class)
    public static class NoCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    /** A camera that another app can hold, so that opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * The flag is static and shared by every use of this shadow, so the test clears it in a
         * finally block.
         */
        static boolean busy;

        @Implementation
        protected static Camera open() {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            // When the camera is not busy, Robolectric's default shadow opens it.
            return ShadowCamera.open();
        }
    }

    @Test
    public void startsOnTheLiveView() {
        start();
        Camera.Size size = camera().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera().getFocusMode());
        assertTrue(shadowOf(main.camera).isPreviewing());
        // A delta of 0 requires the zoom to be exactly 3.
        assertEquals(3, main.scene.zoom, 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        System.out.println("Shown: " + shownIds(main.findViewById(R.id.magnifier)) + "; toast: "
                + ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void withoutACameraSaysSoAndFinishes() {
        start();
        assertEquals(main.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraBusyOnResumeClosesTheOpenPanelOrGallery() {
        start();
        click(R.id.show_controls);
        for (int open : new int[] {R.id.info, R.id.to_grid}) {
            click(open);
            BusyCamera.busy = true;
            try {
                // Pausing and resuming reopens the camera, which throws while busy is set.
                controller.pause().resume();
            } finally {
                BusyCamera.busy = false;
            }
            assertEquals(main.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
            assertFalse(main.info || main.gallery);
            // This resumes again with the camera free, so the next iteration starts from a working
            // preview.
            controller.pause().resume();
        }
    }

    /**
     * Hidden views are skipped along with all their children. For example, a visible group "a"
     * holding a gone child "b" gives " a".
     */
    private String shownIds(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v.getId() == View.NO_ID ? "" : " " + main.getResources().getResourceEntryName(v.getId());
        if (v instanceof ViewGroup)
            for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) s += shownIds(((ViewGroup) v).getChildAt(n));
        return s;
    }
}
