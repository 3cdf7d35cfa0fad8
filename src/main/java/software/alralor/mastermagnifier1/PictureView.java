/*
 * An ImageView that draws its image turned 90 degrees about its own centre and clipped to its
 * bounds, and can draw a second copy shifted by the parent's width and down by one view height.
 * When the drawable's bitmap is null, it first draws a translucent magnifier shape rotated by
 * Utils.main.rotation. onSizeChanged records the view and parent sizes and builds that shape, so
 * it must run before onDraw can use them.
 */
package software.alralor.mastermagnifier1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Used for drawing pictures.
 * The view draws a loading Path while its bitmap is not yet available.
 */

public class PictureView extends ImageView {
    /**
     * Parent sizes, taken in onSizeChanged, set the offset and gap of the second copy.
     */
    int parentWidth, parentHeight;

    boolean doubleDraw = false;

    int left = 0;
    int top = 0;
    int number = 0;

    /**
     * @param context
     */
    public PictureView(Context context) {
        super(context);
        loadingPaint = new Paint();
        loadingPath = new Path();
    }

    /**
     * @param context
     * @param attrs
     */
    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingPaint = new Paint();
        loadingPath = new Path();
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public PictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadingPaint = new Paint();
        loadingPath = new Path();
    }

    /**
     * @return int index
     */
    public int getNumber() {
        return number;
    }

    /**
     * @param number index of this picture
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * @return whether the picture is drawn a second time
     */
    public boolean isDoubleDraw() {
        return doubleDraw;
    }

    /**
     * @param doubleDraw draw the picture a second time? (true=yes,false=no)
     */
    public void setDoubleDraw(boolean doubleDraw) {
        this.doubleDraw = doubleDraw;
    }

    /**
     * Dimensions
     */
    int viewWidth, viewHeight;

    /**
     * Loading animation stuff.
     * Path: magnifier ring, handle, highlight
     */
    Paint loadingPaint;
    Path loadingPath;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //dimensions
        this.viewWidth = w;
        this.viewHeight = h;
        // Requires the parent to be a ViewGroup, or the cast throws.
        this.parentWidth = ((ViewGroup) getParent()).getWidth();
        this.parentHeight = ((ViewGroup) getParent()).getHeight();
        // ARGB with alpha 0x40, so a quarter-opaque black.
        loadingPaint.setColor(0x40000000);
        loadingPath.reset();
        // The outer circle runs counter-clockwise and the inner one clockwise, so under the
        // default non-zero fill the inner disc cancels out and leaves a ring; for w=100 the centre
        // is (35,35) and the radii are 30 and 25, making a 5-pixel ring.
        loadingPath.addCircle(w * 0.35f, h * 0.35f, w * 0.3f, Path.Direction.CCW);
        loadingPath.addCircle(w * 0.35f, h * 0.35f, w * 0.25f, Path.Direction.CW);
        // The handle outline, running from the ring's edge to near the bottom-right corner.
        loadingPath.moveTo(0.57f * w, 0.54f * h);
        loadingPath.lineTo(0.61f * w, 0.59f * h);
        loadingPath.lineTo(0.63f * w, 0.56f * h);
        loadingPath.lineTo(0.95f * w, 0.88f * h);
        loadingPath.lineTo(0.88f * w, 0.95f * h);
        loadingPath.lineTo(0.56f * w, 0.63f * h);
        loadingPath.lineTo(0.59f * w, 0.61f * h);
        loadingPath.lineTo(0.54f * w, 0.57f * h);
        loadingPath.close();
        // A crescent highlight inside the ring, made from two curves between (0.5w, 0.51h) and
        // (0.5w, 0.19h).
        loadingPath.moveTo(w * 0.5f, h * 0.51f);
        loadingPath.quadTo(w * 0.63f, h * 0.35f, w * 0.5f, h * 0.19f);
        loadingPath.quadTo(w * 0.57f, h * 0.35f, w * 0.5f, h * 0.51f);
        loadingPath.close();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        this.left = l;
        this.top = t;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // animated foreground
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Assumes the drawable is a BitmapDrawable, or the cast throws.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap == null) {
                canvas.save();
                canvas.rotate(Utils.main.rotation, viewWidth / 2f, viewHeight / 2f);
                canvas.drawPath(loadingPath, loadingPaint);
                canvas.restore();
            }
        }
        // draw a second copy?
        if (doubleDraw) {
            // Saves the plain canvas so the second copy can restore it without the first copy's
            // clip and rotation.
            canvas.save();
        }
        // first copy
        canvas.clipRect(0, 0, viewWidth, viewHeight);
        canvas.rotate(90, viewWidth / 2f, viewHeight / 2f);
        super.onDraw(canvas);
        // second copy
        if (doubleDraw) {
            canvas.restore();
            // The clip is set before the translate, so it covers the translated view area; for
            // parentWidth=1080 and viewHeight=200, the integer gap 1080/180 is 6, so the copy is
            // drawn 1080 pixels left and 206 pixels down.
            canvas.clipRect(-parentWidth, viewHeight + parentWidth / 180, viewWidth - parentWidth, viewHeight + viewHeight + parentWidth / 180);
            canvas.translate(-parentWidth, viewHeight + parentWidth / 180);
            canvas.rotate(90, viewWidth / 2f, viewHeight / 2f);
            super.onDraw(canvas);
        }
    }
}
