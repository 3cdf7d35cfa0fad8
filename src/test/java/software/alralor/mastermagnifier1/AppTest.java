package software.alralor.mastermagnifier1;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity as the launcher does and plays the parts that Robolectric leaves out: the GL
 * thread's surface callbacks, and a GPU that names the camera texture extension and keeps the
 * uniforms the renderer sets, by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Gpu.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Implements(GLES20.class)
    public static class Gpu {
        static final List<String> names = new ArrayList<>();
        static final Map<Integer, Number> values = new HashMap<>();

        @Implementation
        protected static String glGetString(int name) {
            return "GL_OES_EGL_image_external";
        }

        @Implementation
        protected static synchronized int glGetUniformLocation(int program, String name) {
            if (!names.contains(name)) names.add(name);
            return names.indexOf(name);
        }

        @Implementation
        protected static synchronized void glUniform1f(int location, float x) {
            values.put(location, x);
        }

        @Implementation
        protected static synchronized void glUniform1i(int location, int x) {
            values.put(location, x);
        }

        static synchronized Number uniform(String name) {
            return values.get(names.indexOf(name));
        }
    }

    /** The folder of the saved pictures. */
    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "PhysicsSoftware/Magnifier");
    }

    MainActivity start() {
        // A file that holds no picture decodes to null, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Gpu.names.clear();
        Gpu.values.clear();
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

    /** What the GL thread does for a new surface of the scene's size. */
    void surface() throws InterruptedException {
        onGl(new Runnable() {
            @Override
            public void run() {
                main.scene.renderer.onSurfaceCreated(null, null);
                main.scene.renderer.onSurfaceChanged(null, main.scene.width, main.scene.height);
            }
        });
    }

    /** What the GL thread does for one frame. */
    void frame() throws InterruptedException {
        onGl(new Runnable() {
            @Override
            public void run() {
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

    /** A key pressed and let go. */
    void press(int keyCode) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(10);
    }

    Camera.Parameters camera() {
        return main.camera.getParameters();
    }

    /** A touch of one or more fingers at x0, y0, x1, y1, ... */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int p = 0; p < n; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = p;
            properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = xy[2 * p];
            coords[p].y = xy[2 * p + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void touchScene(int action, float... xy) {
        main.scene.dispatchTouchEvent(touch(action, xy));
    }

    /** A finger put down on the bar where the given progress lies, and lifted. */
    void slide(int id, int progress) {
        SeekBar bar = main.findViewById(id);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / (float) bar.getMax();
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, bar.getHeight() / 2f));
        idle(10);
    }

    /** A field of one of MainActivity's private drawables. */
    static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
