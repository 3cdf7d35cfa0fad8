/*
 * Drives MainActivity through the base class's helpers as a user would: clicks, key presses,
 * slides on seek bars and touches on the scene. It then checks what each control leaves behind in
 * the camera parameters, the scene's fields, the uniforms the GL shadow records, the saved files
 * and the toasts. The GL thread's callbacks are played by the helpers, so tests that need the
 * renderer call surface(), frame() or flushGl() after the user's step and before asserting on
 * uniforms or files. The later tests pin down the rules behind the jobs: orientation folding,
 * pinch and pan limits, the exposure range, focus area bounds and picture writes that fail.
 */
package software.alralor.mastermagnifier1;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The jobs on the camera view, each from the controls a user touches. */
public class CameraJobsTest extends AppTest {

    /**
     * The four buttons of the top row, which the controls button shows and the menu key hides
     * together.
     */
    private static final int[] TOP = {R.id.info, R.id.to_grid, R.id.filter, R.id.rotate};

    /** A camera that notes the focus mode and areas it holds when an autofocus starts. */
    @Implements(Camera.class)
    public static class FocusCamera extends ShadowCamera {
        /**
         * Static, so the test can read them after the activity has made its own camera, without a
         * handle on the shadow instance.
         */
        static String mode;
        static List<Camera.Area> areas;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Taken at the moment autofocus starts, so the test sees the mode and areas the focus
            // began with rather than whatever the camera holds later.
            mode = getParameters().getFocusMode();
            areas = getParameters().getFocusAreas();
            // Hands on to ShadowCamera, so the rest of its focus handling still runs.
            super.autoFocus(callback);
        }
    }

    @Test
    public void controlsUnfoldAndFold() {
        start();
        // Unfolds the controls; while the live preview runs, the share button stays hidden.
        click(R.id.show_controls);
        for (int id : TOP) assertTrue(shown(id));
        assertTrue(shown(R.id.magnification_bar) && shown(R.id.exposure_compensation_bar));
        assertFalse(shown(R.id.share));
        // The menu key folds everything the controls button unfolded, both the top row and both
        // bars.
        press(KeyEvent.KEYCODE_MENU);
        for (int id : TOP) assertFalse(shown(id));
        assertFalse(shown(R.id.magnification_bar) || shown(R.id.exposure_compensation_bar));
        // With a frozen frame the unfolded controls change: share and screen shot appear and the
        // exposure bar stays away.
        click(R.id.freeze);
        click(R.id.show_controls);
        assertTrue(shown(R.id.share) && shown(R.id.screen_shot));
        assertFalse(shown(R.id.exposure_compensation_bar));
    }

    @Test
    public void magnifyAndPan() throws Exception {
        start();
        click(R.id.show_controls);
        // Progress maps to zoom as 30 raised to progress/100, so 50 gives the square root of 30,
        // about 5.48; the test flushes the GL queue before reading it.
        slide(R.id.magnification_bar, 50);
        flushGl();
        assertEquals(Math.pow(30, 0.5), main.scene.zoom, 1e-4);
        // A new surface lets the renderer push the zoom into the M uniform.
        surface();
        assertEquals(main.scene.zoom, Gpu.uniform("M").floatValue(), 1e-4);

        float w = main.scene.width, h = main.scene.height;
        // A drag of half the width, from the centre to the right edge, pans by -1/(zoom-1), about
        // -0.223 at zoom 5.48, so the offset moves against the finger.
        touchScene(ACTION_DOWN, w / 2, h / 2);
        touchScene(ACTION_MOVE, w, h / 2);
        touchScene(ACTION_UP, w, h / 2);
        flushGl();
        assertEquals(-1 / (main.scene.zoom - 1), main.scene.offsetX, 1e-4);
        assertEquals(main.scene.offsetX, Gpu.uniform("X0").floatValue(), 1e-6);

        float zoom = main.scene.zoom;
        // Two fingers 20 px apart spread to 40 px, which doubles their distance and so the zoom.
        touchScene(ACTION_DOWN, w / 2 - 10, h / 2);
        touchScene(ACTION_POINTER_DOWN, w / 2 - 10, h / 2, w / 2 + 10, h / 2);
        touchScene(ACTION_MOVE, w / 2 - 20, h / 2, w / 2 + 20, h / 2);
        flushGl();
        assertEquals(2 * zoom, main.scene.zoom, 1e-3);
        // The bar follows a pinch through the inverse mapping, 100·log(zoom)/log(30) rounded; at a
        // zoom of about 10.95 that is round(70.4) = 70.
        assertEquals(Math.round(100 * Math.log(2 * zoom) / Math.log(30)),
                ((SeekBar) main.findViewById(R.id.magnification_bar)).getProgress());
        assertEquals(main.scene.zoom, Gpu.uniform("M").floatValue(), 1e-4);
    }

    @Test
    public void exposureCompensation() throws Exception {
        start();
        click(R.id.show_controls);
        // Three quarters of the bar; on the shadow camera's range the test expects a compensation
        // of 3, and the first thumb's drawable keeps the fraction 0.75.
        slide(R.id.exposure_compensation_bar, 75);
        assertEquals(3, camera().getExposureCompensation());
        assertEquals(0.75f, (Float) field(main.thumbs[0], "parameter"), 1e-6);
    }

    @Test
    public void lampTurnsTheTorchOnAndOff() {
        // The flash feature is declared before start, so it is in place when the activity is set
        // up and decides on the lamp.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        click(R.id.show_controls);
        assertTrue(shown(R.id.lamp));
        // The first click sets torch mode and tints the lamp icon; the second sets the flash off
        // and clears the tint.
        click(R.id.lamp);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getFlashMode());
        assertNotNull(((ImageButton) main.findViewById(R.id.lamp)).getColorFilter());
        click(R.id.lamp);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getFlashMode());
        assertNull(((ImageButton) main.findViewById(R.id.lamp)).getColorFilter());
    }

    @Test
    public void withoutAFlashTheLampIsGone() {
        // Without the flash feature the lamp and its spacer are GONE, not merely invisible, so
        // they take no room in the row.
        start();
        click(R.id.show_controls);
        assertEquals(View.GONE, main.findViewById(R.id.lamp).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lamp_spacer).getVisibility());
    }

    @Test
    public void negativeFilter() throws Exception {
        start();
        surface();
        click(R.id.show_controls);
        // Each click flips the filter between negative and positive; the icon and the filter
        // uniform change together, 1 for negative and 0 for positive.
        click(R.id.filter);
        flushGl();
        assertEquals(R.drawable.negative, icon(R.id.filter));
        assertEquals(1, Gpu.uniform("filter"));
        click(R.id.filter);
        flushGl();
        assertEquals(R.drawable.positive, icon(R.id.filter));
        assertEquals(0, Gpu.uniform("filter"));
    }

    @Test
    public void rotateAndItsSetting() throws Exception {
        start();
        surface();
        click(R.id.show_controls);
        // A rotate click turns the camera image by 180 degrees: the renderer's matrix gets
        // negative entries at 0 and 5 and zero cross terms at 1 and 4, which is a half turn.
        click(R.id.rotate);
        flushGl();
        assertEquals(180, main.scene.cameraPhi);
        float[] aM = main.scene.renderer.aM;
        assertTrue(aM[0] < 0 && aM[5] < 0);
        assertEquals(0, aM[1], 1e-6);
        assertEquals(0, aM[4], 1e-6);

        // The settings switch hides the rotate button and its spacer together, and a second click
        // brings both back.
        click(R.id.show_rotation_button);
        assertEquals(View.GONE, main.findViewById(R.id.rotate).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rotate_spacer).getVisibility());
        click(R.id.show_rotation_button);
        assertTrue(shown(R.id.rotate) && shown(R.id.rotate_spacer));
    }

    @Test
    public void freezeAfterTheDelayAndAcrossAPause() throws Exception {
        start();
        // The delay bar at 20 gives a delay of 50 ms, which the idles below trace: the preview is
        // still running after 30 ms and has stopped after 50.
        slide(R.id.freeze_delay_bar, 20);
        assertEquals(50, main.freezeDelay);
        click(R.id.freeze);
        idle(30);
        assertTrue(shadowOf(main.camera).isPreviewing());
        idle(20);
        assertFalse(shadowOf(main.camera).isPreviewing());
        click(R.id.show_controls);
        assertTrue(shown(R.id.share) && shown(R.id.screen_shot));
        assertFalse(shown(R.id.exposure_compensation_bar));
        // A click while frozen unfreezes at once, with no delay, and brings the exposure bar back.
        click(R.id.freeze);
        assertTrue(shadowOf(main.camera).isPreviewing());
        assertTrue(shown(R.id.exposure_compensation_bar));

        // Frozen again and then left; during the pause the GL thread saves the frame as
        // last_freezed_image.jpg, and on the new surface the renderer keeps showing that picture,
        // with isCamera 0.
        click(R.id.freeze);
        idle(60);
        pauseFrozen();
        assertTrue(new File(dir(), "last_freezed_image.jpg").isFile());
        surface();
        assertEquals(0, main.scene.renderer.isCamera);
        assertEquals(0, Gpu.uniform("isCamera"));
    }

    @Test
    public void screenShot() throws Exception {
        start();
        surface();
        click(R.id.show_controls);
        click(R.id.freeze);
        // The shot is taken on the GL thread during the next frame, so the file and the toast
        // exist only after frame().
        click(R.id.screen_shot);
        frame();
        File[] shots = screenShots();
        assertEquals(1, shots.length);
        assertEquals(main.getString(R.string.image_saved_to) + shots[0], ShadowToast.getTextOfLatestToast());

        // After a pause the frozen frame is on disk, so a new screen shot is written without a GL
        // frame and has the saved image's length.
        pauseFrozen();
        shots[0].delete();
        click(R.id.screen_shot);
        shots = screenShots();
        assertEquals(1, shots.length);
        assertEquals(new File(dir(), "last_freezed_image.jpg").length(), shots[0].length());
    }

    @Test
    public void share() throws Exception {
        start();
        surface();
        click(R.id.show_controls);
        click(R.id.freeze);
        click(R.id.share);
        frame();
        File shared = new File(dir(), "last_shared_image.jpg");
        assertTrue(shared.isFile());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals("file://" + shared, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void infoPanelAndItsTabs() throws Exception {
        start();
        click(R.id.show_controls);
        // Opening the info panel tints its button and stops the preview; closing it undoes both.
        click(R.id.info);
        assertTrue(shown(R.id.info_view));
        assertNotNull(((ImageButton) main.findViewById(R.id.info)).getColorFilter());
        assertFalse(shadowOf(main.camera).isPreviewing());

        // Tab changes take a 300 ms idle. The backgrounds' parameter fields show the switch: 1 on
        // the icons tab once settings is chosen, and 0 on the settings tab once icons is chosen.
        click(R.id.settings);
        idle(300);
        assertTrue(shown(R.id.settings_choice));
        assertFalse(shown(R.id.info_choice));
        assertEquals(1f, (Float) field(main.findViewById(R.id.icons).getBackground(), "parameter"), 0);
        click(R.id.icons);
        idle(300);
        assertTrue(shown(R.id.info_choice));
        assertEquals(0f, (Float) field(main.findViewById(R.id.settings).getBackground(), "parameter"), 0);

        click(R.id.info);
        assertFalse(shown(R.id.info_view));
        assertNull(((ImageButton) main.findViewById(R.id.info)).getColorFilter());
        assertTrue(shadowOf(main.camera).isPreviewing());
    }

    @Test
    public void settings() throws Exception {
        start();
        // These controls only apply to tap focusing: they stay disabled until focus_tapping sets
        // auto focus mode, and continuous focus disables them again.
        int[] tapOnly = {R.id.freeze_when_in_focus, R.id.sound, R.id.focus_area, R.id.focus_area_size};
        for (int id : tapOnly) assertFalse(main.findViewById(id).isEnabled());
        click(R.id.focus_tapping);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getFocusMode());
        for (int id : tapOnly) assertTrue(main.findViewById(id).isEnabled());
        // freeze_when_in_focus starts off and sound starts on, so one click each flips them.
        click(R.id.freeze_when_in_focus);
        assertTrue(main.freezeAfterFocus);
        click(R.id.sound);
        assertFalse(main.sound);
        // The focus area bar at 200 gives a focus size of 0.95, which reaches the focusSize
        // uniform on the next surface.
        slide(R.id.focus_area_size, 200);
        surface();
        assertEquals(0.95f, main.scene.focusSize, 1e-6);
        assertEquals(0.95f, Gpu.uniform("focusSize").floatValue(), 1e-6);
        click(R.id.focus_continuous);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera().getFocusMode());
        for (int id : tapOnly) assertFalse(main.findViewById(id).isEnabled());
    }

    @Test
    public void doubleTapFocusesOnTheTappedArea() throws Exception {
        start();
        surface();
        click(R.id.focus_tapping);
        click(R.id.freeze_when_in_focus);
        // A double tap at the centre switches to macro focus, sets one focus area centred on the
        // camera's 0, 0, requests autofocus and sets showFocus to 1.
        doubleTap(main.scene.width / 2f, main.scene.height / 2f);
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, camera().getFocusMode());
        Camera.Area area = camera().getFocusAreas().get(0);
        assertEquals(0, area.rect.centerX());
        assertEquals(0, area.rect.centerY());
        assertTrue(shadowOf(main.camera).hasRequestedAutoFocus());
        assertEquals(1, Gpu.uniform("showFocus"));

        // A successful focus plays the success sound and, with freeze_when_in_focus on, freezes
        // the frame.
        shadowOf(main.camera).invokeAutoFocusCallback(true, main.camera);
        flushGl();
        assertTrue(shadowOf(main.soundPool).wasResourcePlayed(R.raw.focus_success));
        assertTrue(main.freeze);

        // After unfreezing, a failed focus near a corner plays the fail sound and sets showFocus
        // to 3; within 300 ms it falls back to 0, and nothing freezes.
        click(R.id.freeze);
        doubleTap(10, 10);
        shadowOf(main.camera).invokeAutoFocusCallback(false, main.camera);
        flushGl();
        assertTrue(shadowOf(main.soundPool).wasResourcePlayed(R.raw.focus_fail));
        assertEquals(3, Gpu.uniform("showFocus"));
        idle(300);
        flushGl();
        assertEquals(0, Gpu.uniform("showFocus"));
        assertFalse(main.freeze);
    }

    @Test
    @Config(shadows = FocusCamera.class)
    public void focusStartsOnTheScenePointUnderTheTap() throws Exception {
        start();
        surface();
        float x = main.scene.width / 2f, y = main.scene.height / 2f;
        // At magnification 3, a drag of a quarter width to the left brings the camera's centre
        // to a quarter of the width.
        touchScene(ACTION_DOWN, x, y);
        touchScene(ACTION_MOVE, x / 2, y);
        touchScene(ACTION_UP, x / 2, y);
        assertEquals(0.25f, main.scene.offsetX, 1e-6);
        click(R.id.focus_tapping);
        // The tap lands where the camera's centre now lies, so the focus area, in the camera's
        // coordinates, centres on 0, 0 within one unit.
        doubleTap(x / 2, y);
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, FocusCamera.mode);
        assertEquals(0, FocusCamera.areas.get(0).rect.centerX(), 1);
        assertEquals(0, FocusCamera.areas.get(0).rect.centerY(), 1);
    }

    @Test
    public void buttonsAndThumbsTurnAgainstTheDevice() throws Exception {
        start();
        // 60 degrees is past the switch point, so the rotation becomes 270, and after a 300 ms
        // idle the buttons and thumbs stand at -90 degrees.
        main.listener.onOrientationChanged(60);
        idle(300);
        assertEquals(270, main.rotation);
        assertEquals(-90f, main.findViewById(R.id.freeze).getRotation(), 0);
        assertEquals(-90f, main.findViewById(R.id.info).getRotation(), 0);
        assertEquals(-90f, (Float) field(main.thumbs[1], "rotation"), 0);
    }

    @Test
    public void backClosesPanelThenGalleryThenEnds() {
        start();
        click(R.id.show_controls);
        // Back closes the innermost view first: the info panel over the gallery, then the gallery,
        // which restarts the preview, and only then the activity.
        click(R.id.to_grid);
        click(R.id.info);
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.info_view));
        assertTrue(shown(R.id.gallery));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.gallery));
        assertTrue(shadowOf(main.camera).isPreviewing());
        assertFalse(main.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    // The rules the jobs rest on.

    @Test
    public void orientationFoldsToQuarterTurnsPastFiftyDegrees() {
        start();
        // -1 and then 45 both leave the rotation at 0.
        main.listener.onOrientationChanged(-1);
        main.listener.onOrientationChanged(45);
        assertEquals(0, main.rotation);
        // The rotation changes only once the angle is more than 50 degrees from the current
        // quarter: from 0, 60 turns it to 270; from 90 degrees, 49 stays and 39 goes back to 0.
        main.listener.onOrientationChanged(60);
        assertEquals(270, main.rotation);
        main.listener.onOrientationChanged(49);
        assertEquals(270, main.rotation);
        main.listener.onOrientationChanged(39);
        assertEquals(0, main.rotation);
        // Away from the switch points the rotation is 360 minus the nearest quarter, so 200 gives
        // 180 and 290 gives 90.
        main.listener.onOrientationChanged(200);
        assertEquals(180, main.rotation);
        main.listener.onOrientationChanged(290);
        assertEquals(90, main.rotation);
    }

    @Test
    public void pinchKeepsThePointUnderTheFingersAndOffsetsStayInRange() throws Exception {
        start();
        float w = main.scene.width, h = main.scene.height;
        // Two fingers near three quarters of the width spread from 20 to 40 px, doubling the zoom
        // from 3 to 6; keeping that point under the fingers takes an x offset of 0.1.
        touchScene(ACTION_DOWN, 0.75f * w - 10, h / 2);
        touchScene(ACTION_POINTER_DOWN, 0.75f * w - 10, h / 2, 0.75f * w + 10, h / 2);
        touchScene(ACTION_MOVE, 0.75f * w - 20, h / 2, 0.75f * w + 20, h / 2);
        assertEquals(6, main.scene.zoom, 1e-4);
        assertEquals(0.1f, main.scene.offsetX, 1e-5);
        assertEquals(0, main.scene.offsetY, 1e-6);
        touchScene(ACTION_UP, 0.75f * w, h / 2);

        // Three drags from the bottom right corner to the top left would carry the offsets far out
        // of range; they stop at 1 for x and -1 for y.
        for (int n = 0; n < 3; n++) {
            touchScene(ACTION_DOWN, w, h);
            touchScene(ACTION_MOVE, 0, 0);
            touchScene(ACTION_UP, 0, 0);
        }
        assertEquals(1, main.scene.offsetX, 0);
        assertEquals(-1, main.scene.offsetY, 0);

        // Bringing the fingers from 200 px to 2 px apart would cut the zoom a hundredfold; it
        // stops at 1 with the bar at 0, and the x offset stays at its limit of 1.
        touchScene(ACTION_DOWN, w / 2 - 100, h / 2);
        touchScene(ACTION_POINTER_DOWN, w / 2 - 100, h / 2, w / 2 + 100, h / 2);
        touchScene(ACTION_MOVE, w / 2 - 1, h / 2, w / 2 + 1, h / 2);
        assertEquals(1, main.scene.zoom, 0);
        assertEquals(1, main.scene.offsetX, 0);
        assertEquals(0, ((SeekBar) main.findViewById(R.id.magnification_bar)).getProgress());
    }

    @Test
    public void exposureRunsFromTheCamerasMinimumToItsMaximum() {
        start();
        click(R.id.show_controls);
        // The two ends of the bar hit the camera's minimum and maximum exactly.
        slide(R.id.exposure_compensation_bar, 0);
        assertEquals(camera().getMinExposureCompensation(), camera().getExposureCompensation());
        slide(R.id.exposure_compensation_bar, 100);
        assertEquals(camera().getMaxExposureCompensation(), camera().getExposureCompensation());
    }

    @Test
    public void focusAreaStaysInsideTheCamerasRange() throws Exception {
        start();
        // With the largest focus area, no magnification and a tap at the top left corner, the area
        // is clipped to the camera's -1000 to 1000 range, touches its edge and keeps a positive
        // size.
        click(R.id.focus_tapping);
        slide(R.id.focus_area_size, 200);
        slide(R.id.magnification_bar, 0);
        touchScene(ACTION_DOWN, 0, 0);
        touchScene(ACTION_UP, 0, 0);
        flushGl();
        android.graphics.Rect rect = camera().getFocusAreas().get(0).rect;
        assertTrue(rect.left >= -1000 && rect.top >= -1000 && rect.right <= 1000 && rect.bottom <= 1000);
        assertTrue(rect.left == -1000 || rect.top == -1000);
        assertTrue(rect.width() > 0 && rect.height() > 0);
    }

    @Test
    public void aPictureThatCannotBeWrittenEndsInAnErrorToast() throws Exception {
        start();
        surface();
        // With the frozen image saved by a pause and then deleted, a screen shot fails with the
        // image error toast and the renderer goes back to the camera, isCamera 1.
        click(R.id.freeze);
        pauseFrozen();
        new File(dir(), "last_freezed_image.jpg").delete();
        click(R.id.screen_shot);
        assertEquals(main.getString(R.string.image_error), ShadowToast.getTextOfLatestToast());
        surface();
        assertEquals(1, main.scene.renderer.isCamera);

        // With the whole folder gone, the shot and the share taken on the next frames both fail,
        // each with its own toast.
        click(R.id.freeze);
        for (File f : dir().listFiles()) f.delete();
        dir().delete();
        click(R.id.screen_shot);
        frame();
        assertEquals(main.getString(R.string.image_error), ShadowToast.getTextOfLatestToast());
        click(R.id.share);
        frame();
        assertEquals(main.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTextureFromAFileThatIsNoPictureStaysEmpty() throws Exception {
        start();
        File notes = new File(dir(), "notes.txt");
        new FileOutputStream(notes).close();
        // An empty file decodes to null, as set up in start; for it, the test expects the
        // mipmapped call to give the plain call's result plus Utils.maxTex.
        int texture = Utils.createTexture(notes.getPath());
        assertEquals(texture + Utils.maxTex, Utils.createTextureWithMipmap(notes.getPath()));
    }

    private int icon(int id) {
        // The resource id the button's drawable was created from, as Robolectric records it.
        return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void doubleTap(float x, float y) throws InterruptedException {
        // Two down-up pairs in a row make the double tap; the flush lets the work it queues on the
        // GL thread run.
        for (int n = 0; n < 2; n++) {
            touchScene(ACTION_DOWN, x, y);
            touchScene(ACTION_UP, x, y);
        }
        flushGl();
    }

    /** Leaves the app with a frozen frame, lets the GL thread capture it, and comes back. */
    void pauseFrozen() throws InterruptedException {
        controller.pause();
        // The GL callbacks run between the pause and the resume, and that is when the frozen frame
        // is written.
        surface();
        frame();
        controller.resume();
        idle(10);
    }

    private File[] screenShots() {
        // Screen shots are named by date and time, four-digit year first, followed by "
        // Screen.jpg"; no other file in the folder matches.
        return dir().listFiles((dir, name) -> name.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Screen\\.jpg"));
    }
}
