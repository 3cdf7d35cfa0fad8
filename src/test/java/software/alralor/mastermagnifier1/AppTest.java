package software.alralor.mastermagnifier1;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.opengl.GLES20;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity as the launcher does and plays the parts that Robolectric leaves out: the GL
 * thread's surface callbacks, and a GPU that names the camera texture extension.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Gpu.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Implements(GLES20.class)
    public static class Gpu {
        @Implementation
        protected static String glGetString(int name) {
            return "GL_OES_EGL_image_external";
        }
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return main = controller.get();
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    /** Runs work on the GL thread, waits for it and for what it posts back. */
    void onGl(final Runnable work) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        main.scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                work.run();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle(10);
    }

    /** What the GL thread does for a new surface of w x h and one frame. */
    void drawFrame(final int w, final int h) throws InterruptedException {
        onGl(new Runnable() {
            @Override
            public void run() {
                main.scene.renderer.onSurfaceCreated(null, null);
                main.scene.renderer.onSurfaceChanged(null, w, h);
                main.scene.renderer.onDrawFrame(null);
            }
        });
    }

    /** Lets queued GL events run. */
    void flushGl() throws InterruptedException {
        onGl(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        main.findViewById(id).performClick();
        idle(10);
    }

    Camera.Parameters camera() {
        return main.camera.getParameters();
    }
}
