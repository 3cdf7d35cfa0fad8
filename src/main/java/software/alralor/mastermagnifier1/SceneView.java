/*
 * Shows the camera scene through SceneRenderer in an OpenGL ES 2 view and turns touches into pan,
 * pinch zoom and tap-to-focus. The view keeps the zoom, offset and rotation state on the UI
 * thread. Each setter passes these values to the renderer with queueEvent, so the change runs on
 * the GL thread, and then calls requestRender. The view draws only on request, so every camera
 * frame and every state change must ask for a new draw. Focus requests compute a Camera.Area from
 * the touch point, start autofocus, and draw the result through showFocus when onAutoFocus reports
 * back.
 */
package software.alralor.mastermagnifier1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.round;
import static java.lang.Math.sin;

public class SceneView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, Camera.AutoFocusCallback {
    SceneRenderer    renderer;              // Our renderer
    /**
     * Degrees, a multiple of 90 kept in 0..359 by the %360 in setRotate and rotate.
     */
    int   cameraPhi     = 90;               // Camera orientation
    /**
     * magnify never lets this fall below 1, and pan speed and the focus area size are both divided
     * by it.
     */
    float zoom          = 3;                // Camera magnification
    float scale         = 1;                // Viewport scaling for rotation
    float ratio         = 1;                // Screen aspect ratio
    int   width,height;

    public SceneView(Context context) {
        super(context);
        init();
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    private void init() {
        // GLES 2 context, with drawing only on requestRender, so every setter below must request a
        // render for its change to appear.
        setEGLContextClientVersion(2);
        setRenderer(renderer = new SceneRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        ratio = (float) width / height;
        scale = Math.min(1.0f, ratio);
    }

    @Override
    public boolean performClick() {
        if (Utils.main.trash_can) {
            Utils.main.hideDeleteButton();
            Utils.main.onTrashCan(Utils.main.findViewById(R.id.trash_can));
        }
        return super.performClick();
    }

    int             prevCount = 0;          // Number of touch points
    /**
     * Pointers beyond this count are ignored, because all four arrays below are sized by it.
     */
    int             maxPointers = 4;        // Max. number of touch points handled
    float           offsetX = 0,offsetY = 0;// Frame offsets (-1 to 1, centered by default)
    float[]         prevX = new float[maxPointers];
    float[]         prevY = new float[maxPointers];
    float[]         touchX = new float[maxPointers];
    float[]         touchY = new float[maxPointers];

    // Take care of pan, double tap and gestures.

    boolean         focussing   = false;    // This prevents double focussing triggered by double tap

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!Utils.main.trash_can) {
            // ACTION_UP counts as zero pointers, so lifting the last finger ends the gesture and
            // arms the tap check.
            int count = Math.min(maxPointers, event.getAction() == MotionEvent.ACTION_UP ? 0 : event.getPointerCount());
            for (int p=0; p<count; p++) {
                touchX[p] = event.getX(p);
                touchY[p] = event.getY(p);
            }
            // Records when a first finger touches down, but only while focusing is enabled.
            if (Utils.main.focus && count == 1 && prevCount == 0) {
                tNano = System.nanoTime(); // keep track of double taps
            } else if (count == 0 && prevCount == 1 && tNano != 0 && System.nanoTime() - tNano < 250000000) { // double tap
                // focussing blocks a second autofocus request until onAutoFocus clears it.
                if (Utils.main.focus && !focussing && !Utils.main.freeze && !Utils.main.picture) {
                    focussing = true;
                    // Touch pixels become -1..1 with y pointing up, the same space as the offsets.
                    // The focus area and mode are set before autoFocus starts.
                    showFocus(1,2*touchX[0]/width-1,1-2*touchY[0]/height);
                    Utils.main.camera.autoFocus(this);
                }
                // Clearing the tap time stops a later lift from starting focus again.
                tNano = 0;
            }
            // Gestures run only while the pointer count stays the same, so a finger landing or
            // lifting just refreshes prev positions and nothing jumps.
            if (count == prevCount) {
                if (count == 1) { // pan
                    // Pixel deltas become -1..1 units with y flipped. For example, a 100 px drag
                    // right on a 1000 px wide view gives dX = 0.2.
                    move(2 * (touchX[0] - prevX[0]) / width, 2 * (prevY[0] - touchY[0]) / height);
                } else if (count == 2) { // pinch and two-finger pan
                    // The zoom factor is the ratio of finger spacings: 200 px growing to 300 px
                    // gives 1.5, anchored at the finger midpoint in -1..1 space.
                    float oldDist = (float) Math.sqrt((prevX[1] - prevX[0])*(prevX[1] - prevX[0])+(prevY[1] - prevY[0])*(prevY[1] - prevY[0]));
                    float newDist = (float) Math.sqrt((touchX[1] - touchX[0])*(touchX[1] - touchX[0])+(touchY[1] - touchY[0])*(touchY[1] - touchY[0]));
                    magnify(newDist/oldDist,(touchX[0]+touchX[1])/width-1,1-(touchY[0]+touchY[1])/height);
                    // The sum of both fingers' deltas divided by width equals twice their average
                    // delta over width, so the midpoint pans just like one finger.
                    move((touchX[0] + touchX[1] - prevX[0] - prevX[1]) / width, (prevY[0] + prevY[1] - touchY[0] - touchY[1]) / height);
                }
            }
            // Current positions become the baseline for the next event.
            for (int p = 0; p<count; p++) {
                prevX[p] = touchX[p];
                prevY[p] = touchY[p];
            }
            prevCount = count;
            return true;
        } else { // trash bin handling
            // In trash-can mode only the first pointer is tracked, and lifting it acts as a click.
            prevX[0] = event.getX();
            prevY[0] = event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
             }
            return true;
        }
    }

    public void move(float dX, float dY) {
        // Dividing by zoom-1 keeps the content under the finger. At zoom 3, dX 0.2 lowers offsetX
        // by 0.1. At zoom 1 the offsets stay put but are still clamped and sent.
        if (zoom > 1) {
            offsetX -= dX / (zoom - 1);
            offsetY -= dY / (zoom - 1);
        }
        offsetX = Math.max(-1,Math.min(1,offsetX));
        offsetY = Math.max(-1,Math.min(1,offsetY));
        // The runnable reads the fields when it runs on the GL thread, so it sends the latest
        // offsets.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setPosition(offsetX,offsetY);
                requestRender();
            }
        });
    }

    public void setMagnification(float magnification) {
        // Turns an absolute zoom into a relative factor anchored at the centre: zoom 3 asked for 6
        // gives factor 2.
        magnify(magnification/zoom,0,0);
    }

    public void magnify(float factor, float x0, float y0) {
        float zoom0 = zoom;
        zoom *= factor;
        zoom = Math.max(1,zoom);
        if (zoom > 1) {
            // Solves x0/zoom0 + old*(1-1/zoom0) = x0/zoom + new*(1-1/zoom) so the scene point
            // under (x0,y0) stays put. From zoom0 = 1 this gives offset = x0. Clamping can shift
            // the anchor.
            offsetX = ((zoom - zoom0) * x0 + offsetX * zoom * (zoom0 - 1)) / zoom0 / (zoom - 1);
            offsetY = ((zoom - zoom0) * y0 + offsetY * zoom * (zoom0 - 1)) / zoom0 / (zoom - 1);
            offsetX = Math.max(-1, Math.min(1, offsetX));
            offsetY = Math.max(-1, Math.min(1, offsetY));
        }
        ((SeekBar) Utils.main.findViewById(R.id.magnification_bar)).setProgress((int) Math.round(100*Math.log10(zoom)/Math.log10(30)));
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setMagnification(zoom);
                renderer.setPosition(offsetX,offsetY);
                requestRender();
            }
        });
    }

    public void setPosition(final float newX, final float newY) {
        // Stored as given, unlike move and magnify, which clamp to -1..1.
        offsetX = newX;
        offsetY = newY;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setPosition(offsetX,offsetY);
                requestRender();
            }
        });
    }

    public void setRotate(int phi) {
        // Adds a quarter turn to the given angle: 270 gives 0, and 0 gives 90. The view size goes
        // along so the renderer can fit the rotated frame.
        cameraPhi = (phi+90)%360;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setRotationMatrix(cameraPhi, width, height);
                requestRender();
            }
        });
    }

    public void rotate() {
        // Steps through 90, 180, 270, 0.
        cameraPhi = (cameraPhi + 90)%360;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setRotationMatrix(cameraPhi,width,height);
                requestRender();
            }
        });
    }

    // FOCUS AREA

    float   focusSize   = .275f; // default focus area side length

    public void setFocusSize(final float focusSize) {
        // Kept here for the Camera.Area size in showFocus, and also sent to the renderer to draw
        // the focus marker.
        this.focusSize = focusSize;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFocusSize(focusSize);
                requestRender();
            }
        });
    }

    /**
     * The fixed -1000..1000 coordinate range of Camera.Area; the requested rectangle is clipped to
     * it.
     */
    Rect            full    = new Rect(-1000,-1000,1000,1000); // Full focus area rectangle

    // Display a focus area while focusing, fail or success.

    private void showFocus(final int showFocus, final float focusX, final float focusY) {
        if (showFocus == 1) { // set API focus area rectangle
            // Used as half the width on each side, in scene units. Dividing by zoom keeps the
            // marker the same size on screen, and x is further divided by ratio so the area is
            // square in pixels.
            float delta = focusSize/zoom;
            // The scene point under the screen point, as the shader maps them: x/zoom +
            // offset*(1 - 1/zoom).
            float fX = focusX/zoom + offsetX*(1 - 1/zoom),fY = focusY/zoom + offsetY*(1 - 1/zoom);
            float phi   = (float) (Math.PI / 180 * cameraPhi);
            float cPhi  = (float) cos(phi);
            float sPhi  = (float) sin(phi);
            float w = Utils.main.cameraWidth;
            float h = Utils.main.cameraHeight;
            // Fits the camera frame, rotated by cameraPhi, into the view. At cameraPhi 0, YX and
            // XY vanish, XX = width*scale/w, and YY is negative, flipping y to the camera's
            // downward axis.
            float scale = min(abs(w*cPhi+h*sPhi)/width,abs(h*cPhi-w*sPhi)/height);
            float XX = width * scale / w * cPhi,YX = -scale * width / h * sPhi;
            float XY = -scale * height / w * sPhi,YY = -scale * height / h * cPhi;
            float XC0 = (fX - delta/ratio)*XX + (fY - delta)*XY,YC0 = (fX - delta/ratio)*YX + (fY - delta)*YY;
            float XC1 = (fX + delta/ratio)*XX + (fY + delta)*XY,YC1 = (fX + delta/ratio)*YX + (fY + delta)*YY;
            // min and max reorder the corners because rotation can swap them, and the factor 1000
            // converts to Camera.Area units.
            Rect focusRect  = new Rect(round(1000*min(XC0,XC1)),round(1000*min(YC0,YC1)),round(1000*max(XC0,XC1)),round(1000*max(YC0,YC1)));
            focusRect.intersect(full);
            List<Camera.Area> focusAreas;
            focusAreas = new ArrayList<>();
            // 1000 is the largest weight Camera.Area accepts.
            Camera.Area focusArea = new Camera.Area(focusRect, 1000); // give some importance
            focusAreas.add(focusArea);

            Utils.main.params.setFocusAreas(focusAreas); // request autofocus on area
            // Sets the area and macro mode before onTouchEvent calls autoFocus.
            Utils.main.params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            Utils.main.camera.setParameters(Utils.main.params);
        }
        queueEvent(new Runnable() { // display success/fail focus area in real time
            @Override
            public void run() {
                // With freezeAfterFocus, success is drawn as 0 (hidden) because the view freezes
                // next.
                renderer.showFocus(Utils.main.freezeAfterFocus && showFocus==2 ? 0 : showFocus,focusX,focusY);
            }
        });
    }

    public void setScale(final float scale) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setScale(scale);
                requestRender();
            }
        });
    }

    public void setTransX(final float transX) {
        final float maxX = Utils.main.transX;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setTransX(transX);
                // The scale is 1 at transX 0 and at ±maxX and dips in between: maxX 2 and transX 1
                // give 1 - 0.25*1*1 = 0.75. maxX is read on the calling thread.
                renderer.setScale(1-.25f*abs(transX)*(maxX-abs(transX)));
                requestRender();
            }
        });
    }

    public void setThickness(final float thickness) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setThickness(thickness);
                requestRender();
            }
        });
    }

    public void setCapture(final boolean capture) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.capture = capture;
                requestRender();
            }
        });
    }

    public void setShare(final boolean capture) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Sharing also turns capture on, and passing false turns both off.
                renderer.capture = renderer.share = capture;
                requestRender();
            }
        });
    }

    public void setFreeze(final boolean freeze) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.freeze = freeze;
                requestRender();
            }
        });
    }

    public void setPicture(final Bitmap bitmap) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setPicture(bitmap);
                requestRender();
            }
        });
    }

    public void setDoubleDraw(final float deltaX, final Bitmap next) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // No render is requested, so the renderer uses these values on the next draw.
                renderer.setDoubleDraw(deltaX, next);
            }
        });
    }

    public void releaseDoubleDraw() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.releaseDoubleDraw();
            }
        });
    }

    public void swapPicture() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.swapPicture();
                requestRender();
            }
        });
    }

    // When focus is done, show fail/success and give a beep if sound = true

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Order: beep, show the result, allow new focus requests, then hide the marker after 250
        // ms unless the focus succeeded and a freeze follows.
        if (Utils.main.sound)
            Utils.main.beep(success);
        showFocus(success ? 2 : 3,0,0);
        focussing = false;
        if (!Utils.main.freezeAfterFocus || !success)
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFocus(0,0,0);
                }
            },250);
        // Freezes only on success, and only if the view is not already frozen.
        if (success && Utils.main.freezeAfterFocus && !Utils.main.freeze)
            Utils.main.onFreeze(Utils.main.findViewById(R.id.freeze));
    }

    /**
     * Zero means no tap is pending.
     */
    long    tNano   = 0;        // for double taps

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Each new camera frame needs a draw, because the view draws only on request.
        requestRender();
    }

    public void setFilter(final int filter) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFilter(filter);
                requestRender();
            }
        });
    }
}
