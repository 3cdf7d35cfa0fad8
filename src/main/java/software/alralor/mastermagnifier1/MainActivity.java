/*
 * Drives a single camera screen that shows the camera preview through a SceneView, with a
 * magnification bar, exposure compensation, torch, freeze, capture and share, plus a grid gallery
 * of saved pictures that can be browsed and deleted. onResume opens the camera and picks the
 * largest preview size, and onPause stops and releases it, so the camera, params and the preview
 * state are valid only between these two calls. Four flags, info, gallery, picture and freeze,
 * select which layer and button set is showing, and most click handlers both switch these flags
 * and animate the matching views in or out. Work on the renderer's picture is sent to the scene's
 * render thread with scene.queueEvent, and view updates come back to the UI thread through
 * scene.post. finish steps back one layer at a time: info panel, then gallery or picture, then the
 * activity itself.
 */
package software.alralor.mastermagnifier1;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Layout onClick attributes, the four seek bars and the gallery grid all report to this one
 * activity, which keeps the whole screen state in its fields.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener {

	/**
	 * The bottom banner ad view, loaded once in onCreate and paused, resumed and destroyed along
	 * with the activity.
	 */
	AdView adView;
	SceneView scene;
	/**
	 * Every button that turns with the device in the orientation listener; onCreate also sizes
	 * each of them to one button cell.
	 */
	ImageView [] buttons;
	/**
	 * Thumbs of the exposure and magnification bars only; these two are turned with the buttons,
	 * while the thumbs built in setWidgets are not kept.
	 */
	ThumbDrawable [] thumbs;
	IconSettingsDrawable iconDrawable;
	IconSettingsDrawable settingsDrawable;
	DisplayMetrics metrics;
	Camera camera;
	/**
	 * Shared camera settings: onResume fills them, and onLamp, onFocus and the exposure bar change
	 * them and write them back with camera.setParameters.
	 */
	Camera.Parameters params;
	OrientationEventListener listener;
	boolean hasLamp;
	boolean hasExposureCompensation;
	
	/**
	 * In a ColorMatrix each output channel is its row dotted with (R, G, B, A, 1); here red
	 * becomes half the source red and green becomes the full source red, so a white pixel turns
	 * into (128, 255, 0).
	 */
	ColorMatrixColorFilter greenFilter = new ColorMatrixColorFilter(new float [] {
			0.5f, 0.0f, 0.0f, 0.0f, 0.0f,
			1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    });

	/**
	 * Keeps only the source red in the red channel and clears green and blue, so white becomes
	 * pure red while alpha passes through.
	 */
	ColorMatrixColorFilter redFilter = new ColorMatrixColorFilter(new float [] {
			1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    });

	/**
	 * Red takes the source red and green half of it, so white becomes (255, 128, 0).
	 */
	ColorMatrixColorFilter orangeFilter = new ColorMatrixColorFilter(new float [] {
			1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.5f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    });

	/**
	 * Red and green both take the source red and blue is cleared, so white becomes (255, 255, 0).
	 */
	ColorMatrixColorFilter yellowFilter = new ColorMatrixColorFilter(new float [] {
			1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    });

	/**
	 * Only blue is filled, from the source red channel; a white pixel becomes (0, 0, 255).
	 */
	ColorMatrixColorFilter blueFilter = new ColorMatrixColorFilter(new float [] {
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    });

	/**
	 * Green and blue both take the source red, so white becomes (0, 255, 255).
	 */
	ColorMatrixColorFilter cyanFilter = new ColorMatrixColorFilter(new float [] {
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    });
	
	/**
	 * Every colour channel becomes 0.167 times the sum R + G + B, which greys and darkens the
	 * image; white (255, 255, 255) ends at about 128 grey.
	 */
	ColorMatrixColorFilter disabledFilter = new ColorMatrixColorFilter(new float [] {
			0.167f, 0.167f, 0.167f, 0.0f, 0.0f,
			0.167f, 0.167f, 0.167f, 0.0f, 0.0f,
			0.167f, 0.167f, 0.167f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    });

	/**
	 * Tint used for every active toggle button, for pressed thumbs and for the lifted trash can;
	 * changing it recolours all of them at once.
	 */
	ColorMatrixColorFilter alertFilter = redFilter;
	
	/**
	 * Whether the top and bottom control rows are shown; toggled by onShowControls and by the menu
	 * key.
	 */
	boolean showControls = false;
	boolean info = false;
	boolean lamp = false;
	boolean freeze = false;
	boolean gallery = false;
	boolean picture = false;
	boolean focus = false;
	/**
	 * Filter index passed to scene.setFilter; onFilter alternates it between 0 and 1.
	 */
	int filter = 0;
	
	/**
	 * Current rotation of the buttons in degrees, always kept in 0..359 by the orientation
	 * listener.
	 */
	int rotation = 0;
	/**
	 * Display rotation at start-up times 90, added to sensor readings so they are measured from
	 * the screen's own orientation.
	 */
	int orientationOffset = 0;
	/**
	 * Duration in milliseconds of every view and property animation here; throwTrash reads it
	 * through Utils.main.
	 */
	int animationTime = 250;
	/**
	 * Delay in milliseconds before the preview stops after the freeze button; the freeze delay bar
	 * sets it as progress times 2.5.
	 */
	int freezeDelay = 125;
	int minExposure = 0;
	int maxExposure = 0;
	int maxZoom = 0;
	/**
	 * Number of button cells across the screen width, used to size buttons and the compound
	 * drawables in setWidgets.
	 */
	int nButtons = 8;
	int cameraWidth = 0;
	int cameraHeight = 0;
	/**
	 * Maximum number of camera focus areas, read from the camera parameters in onResume.
	 */
	int meterAreas = 0;
	boolean showRotateButton = true;
	
	SoundPool soundPool = null;
	int focusSuccess;
	int focusFail;
	boolean sound = true;
	
	/**
	 * Gallery delete mode: while set, a tap on a grid tile marks or deletes it instead of opening
	 * it.
	 */
	boolean trash = false;
	/**
	 * Whether the single-picture delete is armed: the scene is shrunk and the large delete button
	 * shows.
	 */
	boolean trash_can = false;
	
	/**
	 * Set from the freeze-when-in-focus checkbox.
	 */
	boolean freezeAfterFocus = false;
	/**
	 * When set, a freeze from the button waits freezeDelay before the preview stops; otherwise it
	 * stops at once.
	 */
	boolean freezeViaButton = true;
	
	ImageAdapter imageAdapter;
	GridView gridView;
	/**
	 * Index of the picture shown in picture mode, or -1 when none; forward, backward and
	 * throwTrash move it.
	 */
	int lastPosition = -1;
	/**
	 * 0 when not frozen, 1 while frozen from the button, 2 once the activity was paused while
	 * frozen and the frozen frame was captured; in state 2 the screen shot copies the stored
	 * frozen file and leaving the picture view reloads it.
	 */
	int freezeState = 0;
	
	/**
	 * Tag of the grid tile marked for deletion, or null when none; set only when mark's shrink
	 * animation ends.
	 */
	String previousName = null;
	/**
	 * Size factor a marked tile shrinks to and grows back from.
	 */
	float scale = 0.75f;
	/**
	 * Horizontal shift used for the two-picture slide in onForward and onBackward; the new picture
	 * starts at plus or minus this offset and the animation moves the scene by the same amount.
	 */
	float transX = 2.1f;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The main instance is registered before anything else, so code that reaches the activity
    	// through Utils.main, such as throwTrash, finds it.
    	Utils.setMain(this);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        adView = (AdView) findViewById(R.id.ads);

        scene = (SceneView) findViewById(R.id.scene);
        
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        buttons = new ImageView [] {
        		(ImageView) findViewById(R.id.info),
        		(ImageView) findViewById(R.id.to_grid),
        		(ImageView) findViewById(R.id.filter),
        		(ImageView) findViewById(R.id.lamp),
        		(ImageView) findViewById(R.id.rotate),
        		(ImageView) findViewById(R.id.share),
        		(ImageView) findViewById(R.id.screen_shot),
        		(ImageView) findViewById(R.id.to_camera_from_picture),
        		(ImageView) findViewById(R.id.freeze),
        		(ImageView) findViewById(R.id.to_camera_from_grid),
        		(ImageView) findViewById(R.id.trash),
        		(ImageView) findViewById(R.id.trash_can),
        		(ImageView) findViewById(R.id.delete)
        };
        
		// One button cell is the screen width split into nButtons; a 1080 px wide screen gives 135
		// px buttons, round(135 / 1.5) = 90 px thumbs and round(13.5) = 14 px bars.
		int buttonSize = metrics.widthPixels / nButtons;
		int thumbSize = Math.round(buttonSize /1.5f);
		int barWidth = Math.round(buttonSize / 10f);
				
        // Every button in the array gets a square cell, whether it is currently visible or not.
        for (int n=0;n<buttons.length;n++)
        	setViewSize (buttons[n], buttonSize, buttonSize);

        setViewSize (findViewById(R.id.show_controls), buttonSize, buttonSize);

        setViewSize (findViewById(R.id.forward), buttonSize, buttonSize);
        setViewSize (findViewById(R.id.backward), buttonSize, buttonSize);
        // The delete button is twice the normal cell, overriding the size the loop gave it.
        setViewSize (findViewById(R.id.delete), 2*buttonSize, 2*buttonSize);
        
        thumbs = new ThumbDrawable [2];
        
        // Both bars get a rounded gradient track and a ThumbDrawable; setSeekBar returns the
        // drawable as Drawable, so the cast is needed to keep it here.
        thumbs[0] = (ThumbDrawable) setSeekBar((SeekBar) findViewById(R.id.exposure_compensation_bar), barWidth, thumbSize, R.drawable.exposure_compensation_thumb);
        thumbs[1] = (ThumbDrawable) setSeekBar((SeekBar) findViewById(R.id.magnification_bar), barWidth, thumbSize, R.drawable.magnification_thumb);
        
        // The exposure thumb is drawn as the ring-and-blades shape instead of its bitmap; the
        // magnification thumb keeps its bitmap.
        thumbs[0].aperture = true;
        
        ((SeekBar) findViewById(R.id.magnification_bar)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.exposure_compensation_bar)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.focus_area_size)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.freeze_delay_bar)).setOnSeekBarChangeListener(this);
        
        // Display rotation constants 0..3 stand for quarter turns, so multiplying by 90 gives
        // degrees.
        orientationOffset = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        
		// The listener is only enabled between onResume and onPause; it turns the buttons and
		// thumbs so they stay upright as the device turns.
		listener = new OrientationEventListener(this) {				
			@Override
			public void onOrientationChanged(int orientation)
			{
				// ORIENTATION_UNKNOWN is reported when the device lies flat. The current
				// rotation is kept then.
				if (orientation==ORIENTATION_UNKNOWN) return;
				
                // Folds the sum into -180..179 relative to the current button rotation. The extra
                // +360 keeps Java's % from giving a negative result. Example: orientation 100,
                // offset 0 and rotation 0 give (280 % 360) - 180 = 100.
                int direction = ((orientation + orientationOffset + rotation + 180) % 360 + 360) % 360 - 180;
                
                // Snaps the offset to a quarter turn with a wide dead zone: 100 becomes 90, -150
                // becomes -180, and anything from -50 to 50 becomes 0, so small tilts never rotate
                // the buttons.
                if (direction > 140) direction = 180;
                else if (direction > 50) direction = 90;
                else if (direction < -140) direction = -180;
                else if (direction < -50) direction = -90;
                else direction = 0;
                
                // Nothing is animated for a zero direction, so the buttons only move after a clear
                // turn of more than 50 degrees.
                if (direction!=0)
                {
                	// With rotation 0 and direction 90, newRotation is -90; views animate from 0
                	// to -90 and rotation is then stored as 270, the same angle taken modulo 360.
                	int newRotation = rotation - direction;

                	for (int n=0;n<buttons.length;n++)
                		rotateView (buttons[n], rotation, newRotation);

                	for (int n=0;n<thumbs.length;n++)
                		rotateThumb (thumbs[n], rotation, newRotation);

                	// newRotation lies between -180 and 539, so adding 360 before the modulo
                	// always yields 0..359; -90 gives 270 and 450 gives 90.
                	rotation = (newRotation + 360) % 360;
                }
			}	
		};
        
			gridView = (GridView) findViewById(R.id.grid_view);

			// The adapter is kept in imageAdapter because file names, counts, full bitmaps,
			// deletion and the picture directory are all read from it later.
			gridView.setAdapter(imageAdapter = new ImageAdapter ());
			
			gridView.setOnItemClickListener(this);
			// Grid spacing and padding are a 180th of the screen width, 6 px on a 1080 px screen.
			gridView.setHorizontalSpacing(metrics.widthPixels /  180);
			gridView.setVerticalSpacing(metrics.widthPixels / 180);
			gridView.setPadding(metrics.widthPixels / 180,metrics.widthPixels / 180,metrics.widthPixels / 180,metrics.widthPixels / 180);

			// Two streams are enough for the two focus sounds, which beep plays by their load ids.
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			
			focusSuccess = soundPool.load(this, R.raw.focus_success, 1);
			focusFail = soundPool.load(this, R.raw.focus_fail, 1);

			setWidgets ( (ViewGroup) findViewById(R.id.info_group), metrics);

			// The focus area size bar starts disabled, matching the continuous focus mode that
			// onResume sets; onFocus enables it for tap focus.
			findViewById(R.id.focus_area_size).setEnabled(false);
			
			// Two tab backgrounds; the icons tab is drawn from the left side and the settings tab,
			// with left cleared, as its mirror.
			iconDrawable = new IconSettingsDrawable ();
			settingsDrawable = new IconSettingsDrawable ();
			// The tab drawables invalidate their parent view when their parameter changes, so each
			// needs its parent before any animation runs.
			settingsDrawable.left = false;
			
			iconDrawable.parent = findViewById(R.id.icons);
			settingsDrawable.parent = findViewById(R.id.settings);
			
			findViewById(R.id.icons).setBackgroundDrawable(iconDrawable);
			findViewById(R.id.settings).setBackgroundDrawable(settingsDrawable);

			// Tabs get a small top pad and a larger bottom pad, leaving room for the line their
			// drawable paints at the bottom.
			findViewById(R.id.icons).setPadding(0, metrics.widthPixels / 100, 0, metrics.widthPixels / 50 );
			findViewById(R.id.settings).setPadding(0, metrics.widthPixels / 100, 0, metrics.widthPixels / 50 );
			
			TextView textView = (TextView) findViewById(R.id.filename);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.widthPixels / 24);
			textView.setPadding(metrics.widthPixels / 48, 0, metrics.widthPixels / 48, 0);
			
			AdRequest adRequest = new AdRequest.Builder().build();

			adView.loadAd(adRequest);
    }

    /**
     * Opens the camera, picks the largest preview size and starts the preview; if any step throws,
     * a message is shown and the activity finishes.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Sound and orientation events resume first; both are paused again in onPause.
    	soundPool.autoResume();
    	
    	listener.enable();
    	
        // Cleared first so that, if Camera.open throws, onPause sees null and skips stopPreview
        // and release.
        camera = null;
        
        try
        {
        	List <Camera.Size> sizes;
        	Camera.Size size;
        	
        	// Tracks the largest pixel count found and its index; a strict greater-than keeps the
        	// first size on ties.
        	int pixMax = 0;
        	int nMax = 0;
        	int pixels;
        	
            camera = Camera.open();
            params = camera.getParameters();

            sizes = params.getSupportedPreviewSizes ();
            
            // Example: sizes 640x480, 1920x1080 and 1280x720 give 307200, 2073600 and 921600
            // pixels, so index 1 is chosen.
            for (int n=0;n<sizes.size();n++)
            {
            	size = sizes.get(n);

            	pixels = size.height * size.width;
            	
            	if (pixels > pixMax)
            	{
            		pixMax = pixels;
            		nMax = n;
            	}
            }

            // With an empty size list nMax stays 0 and get throws, which the catch below turns
            // into the no-camera message.
            size = sizes.get(nMax);
            
    		params.setPreviewSize(size.width, size.height);
        	
    		cameraWidth = size.width;
    		cameraHeight = size.height;
    		
    		// Drops any picture left in the scene so the live preview is shown after a resume.
    		scene.setPicture(null);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            camera.setParameters (params);
            
            minExposure = params.getMinExposureCompensation ();
            maxExposure = params.getMaxExposureCompensation ();
            
            // Both limits being zero means the camera has no exposure compensation range.
            hasExposureCompensation = maxExposure!=0 || minExposure!=0;
            
            maxZoom = params.getMaxZoom ();
            
            // Only stored; the focus code that uses it lies outside this class.
            meterAreas = params.getMaxNumFocusAreas ();
            
            camera.startPreview ();
        }
        catch (Exception exception)
        {
        	// Any failure here, whether opening, reading sizes or setting parameters, ends the
        	// activity after a long message.
        	longMessage(R.string.no_camera);
        	
        	finish ();
        }
        
        scene.onResume ();

        // Without a flash the torch button and its spacer are removed from the layout with GONE,
        // so the other buttons close the gap.
        hasLamp = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (!hasLamp) findViewById(R.id.lamp).setVisibility(View.GONE);
        if (!hasLamp) findViewById(R.id.lamp_spacer).setVisibility(View.GONE);

        adView.resume();
    }

    /**
     * A frozen frame is captured before the camera is released, then the preview, scene, listener
     * and sounds are paused in the reverse of onResume.
     */
    @Override
    protected void onPause()
    {

    	// Only a freeze made since the last pause is captured; freezeState moves to 2 so the
    	// stored frame can be reused after resume.
    	if (freezeState==1) 
    	{
    		freezeState = 2;

    		scene.setCapture(true);
        	scene.setFreeze(true);
    	}

        adView.pause();

        // The camera is released on every pause and reopened in onResume.
        if (camera!=null){
        	camera.stopPreview ();
        	camera.release ();
        	}
        
    	scene.onPause ();
    	
    	listener.disable ();
    	
    	soundPool.autoPause();
    	
    	super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        adView.destroy();
        
        soundPool.release();

    	super.onDestroy();
    }
    
	/**
	 * A view animation changes only how the view is drawn, so for visible views the real rotation
	 * is applied when the animation ends; hidden views jump to the target angle at once.
	 */
	private void rotateView (final View v, final int rotationBefore, final int rotationAfter)
	{
		// Only visible views animate; invisible or gone views would run an animation nobody sees.
		if (v.getVisibility()==View.VISIBLE )
		{
			RotateAnimation rotate;

			// Rotates about the view centre from the old to the new angle in degrees.
			rotate = new RotateAnimation (rotationBefore, rotationAfter, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			rotate.setDuration(animationTime);
			rotate.setFillAfter(true);
			rotate.setInterpolator (new AccelerateDecelerateInterpolator());

			rotate.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Clearing the animation before setting the property stops the filled-after
					// rotation from adding onto the real one.
					v.clearAnimation();
					v.setRotation(rotationAfter);
				}
			});

			// The property is zeroed first because the animation starts from rotationBefore
			// itself; keeping the old rotation would apply the angle twice.
			v.setRotation(0f);
			v.startAnimation(rotate);
		}
		else
		{
			v.clearAnimation();
			v.setRotation(rotationAfter);
		}
	}
	
	/**
	 * Animates the drawable's own rotation through its setRotation setter, since a drawable inside
	 * a seek bar has no view rotation of its own.
	 */
	private void rotateThumb (final ThumbDrawable thumb, final int rotationBefore, final int rotationAfter)
	{
		ObjectAnimator rotator = new ObjectAnimator ();
		
		rotator.setPropertyName("rotation");
		rotator.setInterpolator (new AccelerateDecelerateInterpolator());
		rotator.setTarget(thumb);
		rotator.setDuration(animationTime);
		rotator.setFloatValues(rotationBefore, rotationAfter);
		rotator.start();
	}
	
	/**
	 * A zero width or height leaves that dimension as the layout gave it.
	 */
	private void setViewSize (View view, int x, int y)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams ();
		
		if (x!=0) params.width  = x;
		if (y!=0) params.height = y;
		
		view.setLayoutParams(params);

	}
	
	/**
	 * Builds a seek bar's rounded track and its state-dependent thumb, sets both on the bar and
	 * returns the thumb.
	 */
	private Drawable setSeekBar (SeekBar seekBar, final int barWidth, int thumbSize, int drawableId)
	{
    	// Corner radius is half the bar width, so the track ends are semicircles.
    	float r = barWidth / 2f;
    	
    	RoundRectShape shape = new RoundRectShape (new float [] {r,r,r,r,r,r,r,r}, null, null);
    	
    	ShapeDrawable bg = new ShapeDrawable(shape);
		// The track fades white to black in its top quarter, stays black, and returns to white in
		// its bottom quarter; the fill below uses the inverse.
		bg.setShaderFactory(new ShapeDrawable.ShaderFactory() {
		    @Override
		    public Shader resize(int width, int height) {
		        return new LinearGradient(
		                0, 0, 0, height,
		                new int[] {
		                		0xffffffff, 0xff000000, 0xff000000, 0xffffffff
		                },
		                new float[] { 0, 0.25f, 0.75f, 1 },
		                Shader.TileMode.CLAMP);
		    }
		});
		
		// The intrinsic height fixes the track thickness to barWidth, 14 px in the onCreate
		// example.
		bg.setIntrinsicHeight(barWidth);
		        
		ShapeDrawable fill = new ShapeDrawable(shape);
		fill.setShaderFactory(new ShapeDrawable.ShaderFactory() {
		    @Override
		    public Shader resize(int width, int height) {
		        return new LinearGradient(
		                0, 0, 0, height,
		                new int[] {
		                		0xff000000, 0xffffffff, 0xffffffff, 0xff000000
		                },
		                new float[] { 0, 0.25f, 0.75f, 1 },
		                Shader.TileMode.CLAMP);
		    }
		});
		
		fill.setIntrinsicHeight(barWidth);
		
		// The ClipDrawable reveals the fill from the left in proportion to its level, which the
		// seek bar sets from its progress.
		ClipDrawable clip = new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		LayerDrawable progress = new LayerDrawable(new Drawable[] { bg, clip });
				
		// The seek bar finds its background and progress layers by these two ids.
		progress.setId(0, android.R.id.background);
		progress.setId(1, android.R.id.progress);
		
		seekBar.setProgressDrawable(progress);
		
		ThumbDrawable thumb = new ThumbDrawable ();
		
		// Each state gets its own decoded and scaled bitmap, so the colour filters set below apply
		// to one state only.
		Bitmap bd = BitmapFactory.decodeResource(this.getResources(), drawableId);
		Bitmap bbd = Bitmap.createScaledBitmap (bd, thumbSize, thumbSize, true);
		BitmapDrawable dd = new BitmapDrawable (getResources(), bbd);
				
		// Disabled state, greyed by disabledFilter below.
		thumb.addState(new int [] {-android.R.attr.state_enabled}, dd);
				
		Bitmap bu = BitmapFactory.decodeResource(this.getResources(), drawableId);
		Bitmap bbu = Bitmap.createScaledBitmap (bu, thumbSize, thumbSize, true);
		BitmapDrawable du = new BitmapDrawable (getResources(), bbu);
				
		// Pressed state, tinted by alertFilter below.
		thumb.addState(new int [] {android.R.attr.state_pressed}, du);

		Bitmap bp = BitmapFactory.decodeResource(this.getResources(), drawableId);
		Bitmap bbp = Bitmap.createScaledBitmap (bp, thumbSize, thumbSize, true);
		BitmapDrawable dp = new BitmapDrawable (getResources(), bbp);

		// Filters are set after the states are added; they act on the same BitmapDrawable objects
		// the state list holds.
		du.setColorFilter(alertFilter);
		dd.setColorFilter(disabledFilter);
				
		// The empty state set matches every state, so it must be added last; a state list uses the
		// first entry that matches.
		thumb.addState(new int [] {}, dp);
		
		seekBar.setThumb (thumb);
		// Half a thumb of padding on each side keeps the thumb whole at progress 0 and at the
		// maximum.
		seekBar.setPadding (thumbSize / 2, 0, thumbSize / 2, 0);
		
		// The thumb invalidates this bar when its rotation or parameter changes.
		thumb.parent = seekBar;
		
		return thumb;
	}
	
	/**
	 * Walks a view tree once and scales text, padding, compound drawables, seek bars and dividers
	 * to the screen size.
	 */
	private void setWidgets (ViewGroup viewGroup, DisplayMetrics metrics)
	{
		int count = viewGroup.getChildCount ();
		int size;
		View view;
		Drawable drawable;
		Drawable right;
		
		Object tag;
		
		for (int n=0;n<count;n++)
			if (TextView.class.isAssignableFrom ((view = viewGroup.getChildAt (n)).getClass()))
			{
				// Checkboxes and radio buttons are TextViews too; they keep their padding and get
				// smaller compound drawables.
				boolean set = CheckBox.class.isAssignableFrom (view.getClass()) || RadioButton.class.isAssignableFrom (view.getClass());
				
				// On a 1920 px tall screen this pads 32 px at the left and 48 px elsewhere.
				if (!set) view.setPadding(metrics.heightPixels / 60, metrics.heightPixels / 40, metrics.heightPixels / 40, metrics.heightPixels / 40);

				boolean keep;
				
				TextView textView = (TextView) view;
				
				drawable = textView.getCompoundDrawables()[0];
				right = textView.getCompoundDrawables()[2];
				
				keep = false;
				
				// A tag of "keep" keeps the view's gravity and gives it an even padding; the
				// "title" tag only changes the text size.
				if (textView.getTag()!=null && !textView.getTag().equals("title"))
					keep = textView.getTag().equals("keep");

				// Text height comes from the tag: none gives height / 32, "title" height / 24 and
				// any other tag height / 16; on a 1920 px screen that is 60, 80 or 120 px.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.heightPixels / (view.getTag()==null ? 32 : (view.getTag().equals("title") ? 24 : 16)));

				// A "keep" tag falls into the height / 16 case above, so it is set back to height
				// / 32 here.
				if (keep) textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.heightPixels / 32);
				
				// Text with a left drawable is aligned left next to it; text without one is
				// centred.
				if (!keep) textView.setGravity(drawable==null ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT|Gravity.CENTER_VERTICAL);
				
				// Checkboxes and radio buttons use a 15th of the screen height; other text views a
				// full button cell.
				size = set ? metrics.heightPixels / 15 : metrics.widthPixels / nButtons;
				
				if (keep)
					textView.setPadding (size/4, size/4, size/4, size/4);
								
				// Left and right drawables are squared to size, top and bottom ones are dropped,
				// and the text is padded by a quarter of that size.
				if (drawable!=null)
				{
					drawable.setBounds (0, 0, size, size);
					
					if (right!=null) right.setBounds (0, 0, size, size);
					
					textView.setCompoundDrawables(drawable, null, right, null);
					
					// This padding replaces the ones set above for any view with a left drawable.
					textView.setPadding (0, size / 4, right==null ? 0 : size / 4, size / 4);

					textView.setCompoundDrawablePadding(size / 4);
					
					textView.setGravity(Gravity.CENTER_VERTICAL);
				}
			}
			else if (SeekBar.class.isAssignableFrom ((view = viewGroup.getChildAt (n)).getClass()))
			{
				// The freeze delay bar gets the snowflake thumb; any other seek bar in the tree
				// gets the focus thumb.
				int id = view.getId();
				int thumbId = id == R.id.freeze_delay_bar ? R.drawable.snowflake_thumb : R.drawable.focus_thumb;
				
				// Track width is a 50th and thumb size a 10th of the screen width; the returned
				// thumb is not kept, so these thumbs do not turn with the device.
				setSeekBar ((SeekBar) view, metrics.widthPixels / 50, metrics.widthPixels / 10, thumbId);
			}
			else if (ViewGroup.class.isAssignableFrom ((view = viewGroup.getChildAt (n)).getClass()))
				setWidgets ((ViewGroup) view, metrics);
			else if ((tag = view.getTag())!=null)
				if (tag.equals("divider")) {
					// A view tagged "divider" must sit in a LinearLayout, as this cast requires;
					// it becomes a thin line with a larger gap above than below.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
					
					params.height = metrics.heightPixels / 360;
					params.topMargin = metrics.heightPixels / 32;
					params.bottomMargin = metrics.heightPixels / 64;

					view.setLayoutParams(params);
				}
	}
	
	public void longMessage (int resource) 
	{ 
		Toast.makeText(this, resource, Toast.LENGTH_LONG).show(); 
	}
	
	public void message (int resource) 
	{ 
		Toast.makeText(this, resource, Toast.LENGTH_SHORT).show(); 
	}
	
	public void message (String message) 
	{ 
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); 
	}
	
	/**
	 * Plays one of the two sounds loaded in onCreate at full volume, once, at normal rate.
	 */
	public void beep (boolean success)
	{
		soundPool.play(success ? focusSuccess : focusFail , 1.f, 1.f, 0, 0, 1.f);
	}
	
	/**
	 * Toggles both control rows: the top row grows from its top edge, the bottom row from its
	 * bottom edge, and which bottom buttons appear depends on the current mode.
	 */
	public void onShowControls (View v)
	{
		showControls = !showControls;

		findViewById(R.id.magnifier).requestLayout();

    	// Pivot (0, 0) is the top-left corner, so the top row grows or shrinks vertically towards
    	// its top edge.
    	ScaleAnimation anim = new ScaleAnimation(1.f, 1.f, showControls ? 0 : 1, showControls ? 1 : 0, 0f, 0f);			

        anim.setDuration(animationTime);
        anim.setInterpolator(showControls ? new DecelerateInterpolator () : new AccelerateInterpolator ());
        anim.setFillAfter (false);
        
        // All top buttons share one animation object, so they move together.
        findViewById(R.id.info).setAnimation(anim);
        findViewById(R.id.to_grid).setAnimation(anim);
        findViewById(R.id.filter).setAnimation(anim);

    	if (hasLamp) findViewById(R.id.lamp).setAnimation(anim);

    	// The rotate button only joins in when it is enabled in settings; otherwise it stays gone.
    	if (showRotateButton) findViewById(R.id.rotate).setAnimation(anim);

        int show =  showControls ? View.VISIBLE : View.INVISIBLE;
        
        findViewById(R.id.info).setVisibility(show);
        findViewById(R.id.to_grid).setVisibility(show);
        findViewById(R.id.filter).setVisibility(show);

    	if (hasLamp) findViewById(R.id.lamp).setVisibility(show);
        
    	if (showRotateButton) findViewById(R.id.rotate).setVisibility(show);

        
        // Pivot at the parent's bottom, so the bottom row folds towards the bottom edge.
        ScaleAnimation anim1 = new ScaleAnimation(1.f, 1.f, showControls ? 0 : 1, showControls ? 1 : 0, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);			

        anim1.setDuration(animationTime);
        anim1.setInterpolator(showControls ? new DecelerateInterpolator () : new AccelerateInterpolator ());  
        anim1.setFillAfter (false);
        
        findViewById(R.id.magnification_bar).setAnimation(anim1);
        findViewById(R.id.magnification_bar).setVisibility(show);
        
        // Picture mode shows share, back, trash can and file name; frozen mode shows share and
        // screen shot; the live view shows the exposure bar.
        if (picture)
        {
        	findViewById(R.id.share).setAnimation(anim1);
            findViewById(R.id.to_camera_from_picture).setAnimation(anim1);
        	findViewById(R.id.trash_can).setAnimation(anim1);
        	findViewById(R.id.filename).setAnimation(anim1);
        	
        	findViewById(R.id.share).setVisibility(show);
            findViewById(R.id.to_camera_from_picture).setVisibility(show);
        	findViewById(R.id.trash_can).setVisibility(show);
        	findViewById(R.id.filename).setVisibility(show);
        }
        else if (freeze)
        {
        	findViewById(R.id.share).setAnimation(anim1);
            findViewById(R.id.screen_shot).setAnimation(anim1);

        	findViewById(R.id.share).setVisibility(show);
            findViewById(R.id.screen_shot).setVisibility(show);
        }
        else
        {
        	findViewById(R.id.exposure_compensation_bar).setAnimation(anim1);
            findViewById(R.id.exposure_compensation_bar).setVisibility(show);
        }
        
        // The arrow is flipped upside down around its middle; fillAfter keeps the flip after the
        // animation ends.
        ScaleAnimation anim2 = new ScaleAnimation(1.f, 1.f, showControls ? 1 : -1, showControls ? -1 : 1, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.5f);			

        anim2.setDuration(animationTime);
        anim2.setInterpolator(new LinearInterpolator());
        anim2.setFillAfter (true);
        
        findViewById(R.id.show_controls).setAnimation(anim2);
        
        anim2.start ();
	}
	
	/**
	 * Opens or closes the info panel, tinting its button while open, and pauses the live preview
	 * under it.
	 */
	public void onInfo (View v)
	{
		ImageButton button = (ImageButton) v;
		
		info = !info;
		
		button.setColorFilter(info ? alertFilter : null);
		
		View view = findViewById(R.id.info_view);

        // The panel grows from its centre; on close the same grow animation plays before it
        // becomes invisible.
        Animation anim = new ScaleAnimation(0.f, 1.f, 0.f, 1.f, view.getWidth()/2f, view.getHeight()/2f);
        
        anim.setDuration(animationTime);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter (false);
        
        view.setAnimation(anim);
        view.setVisibility(info ? View.VISIBLE : View.INVISIBLE);
        
        // The preview is stopped while the panel is open and restarted, like finish does, only
        // in live mode.
        if (!freeze && !picture)
        	if (info) camera.stopPreview ();
        	else if (!gallery) camera.startPreview ();
	}
	
	/**
	 * Refreshes the file list, then opens the grid; the preview stops only in live mode.
	 */
	public void onGallery (View v)
	{
		gallery = true;
		
		// The adapter is told to reload before the grid becomes visible, so newly saved pictures
		// appear.
		update ();

		View view = findViewById(R.id.gallery);
        
        ScaleAnimation anim = new ScaleAnimation(0.f, 1.f, 0.f, 1.f, view.getWidth()/2f, view.getHeight()/2f);
        
        anim.setDuration(animationTime);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter (false);
        
        view.setAnimation(anim);
        view.setVisibility(View.VISIBLE);
        
        if (!freeze && !picture)
        	camera.stopPreview ();
        
        // An armed delete from the picture view is disarmed, which also grows the scene back and
        // hides the delete button.
        if (trash_can) prepareDelete(false);

	}
	
	public void onRotate (View v)
	{
		scene.rotate ();
	}

	/**
	 * Switches the torch on or off through the shared params; the button is only present when the
	 * device reports a flash.
	 */
	public void onLamp (View v)
	{
		ImageButton button = (ImageButton) v;
		
		lamp = !lamp;
		
		button.setColorFilter(lamp ? alertFilter : null);
		
		// Torch mode keeps the flash on continuously while the preview runs.
		if (lamp)
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		else		
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		
		// Fails if the camera is not open, as between onPause and onResume.
		camera.setParameters (params);
	}
	
	public void onFilter (View v)
	{
		// Alternates between 0 and 1, and the button image follows the value.
		filter = (filter + 1) % 2;
		
		((ImageButton) v).setImageResource(filter==0 ? R.drawable.positive : (filter==1 ? R.drawable.negative : R.drawable.grayscale));
		
		scene.setFilter(filter);
	}
	
	/**
	 * Freezes or unfreezes the preview and, while controls are shown, swaps the exposure bar for
	 * the share and screen shot buttons.
	 */
	public void onFreeze (View v)
	{
		ImageButton button = (ImageButton) v;
		
		freeze = !freeze;
		
		button.setColorFilter(freeze ? alertFilter : null);
		
		// Every new freeze sets state 1, which onPause turns into 2; unfreezing resets it to 0.
		freezeState = freeze ? 1 : 0;
		
		if (freeze)
		{
			// The stop is posted on the scene's view, so it runs on the UI thread after
			// freezeDelay milliseconds, 125 by default.
			if (freezeViaButton)
				scene.postDelayed (new Runnable() {
					@Override
					public void run() {
						camera.stopPreview ();
					}
				}, freezeDelay);
			else
				camera.stopPreview ();
		}
		else
		{
			// The stale picture is cleared on the render thread, where the renderer is used,
			// before the preview restarts.
			scene.queueEvent(new Runnable() {
				@Override
				public void run() {
					scene.renderer.setPicture(null);
					scene.requestRender();
				}
			});

			camera.startPreview ();
		}
		
        // Without visible controls only the state changes; the buttons will match it when
        // onShowControls next opens them.
        if (showControls)
        {
	    	ScaleAnimation anim1 = new ScaleAnimation(1.f, 1.f, freeze ? 0 : 1, freeze ? 1 : 0, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);			

	        anim1.setDuration(animationTime);
	        anim1.setInterpolator(freeze ? new DecelerateInterpolator () : new AccelerateInterpolator ());
	        anim1.setFillAfter (false);
	        
	        findViewById(R.id.share).setAnimation(anim1);
	        findViewById(R.id.screen_shot).setAnimation(anim1);

	    	findViewById(R.id.share).setVisibility(freeze ? View.VISIBLE : View.INVISIBLE);
	        findViewById(R.id.screen_shot).setVisibility(freeze ? View.VISIBLE : View.INVISIBLE);
	

	        // The exposure bar animates the reverse of share and screen shot: it shrinks on freeze
	        // and grows on unfreeze.
	        ScaleAnimation anim2 = new ScaleAnimation(1.f, 1.f, freeze ? 1 : 0, freeze ? 0 : 1, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);			

	        anim2.setDuration(animationTime);
	        anim2.setInterpolator(freeze ? new AccelerateInterpolator () : new DecelerateInterpolator ());  
	        anim2.setFillAfter (false);
	        
	        findViewById(R.id.exposure_compensation_bar).setAnimation(anim2);	        
	        findViewById(R.id.exposure_compensation_bar).setVisibility(freeze ? View.INVISIBLE : View.VISIBLE);
        }
	}	
	
	/**
	 * After a pause during a freeze the frame already sits in a file, which is copied; otherwise
	 * the scene is asked to capture one.
	 */
	public void onScreenShot (View v)
	{
		// Copy errors, such as a missing frozen file, end in an error message instead of an
		// exception.
		if (freezeState==2)
		{
			try{
				copyFreezedFile ();
			}
			catch (Exception exception)
			{
		        Toast toast = Toast.makeText(this, R.string.image_error, Toast.LENGTH_LONG);
			    toast.show();
			}
		}
		else
			scene.setCapture(true);
	}
	
	public void onShare (View v)
	{
		scene.setShare (true);
	}
	
	/**
	 * Toggles delete mode in the grid and restores any tile that was marked.
	 */
	public void onTrash (View v)
	{
		ImageButton imageButton = (ImageButton) v;

		trash = !trash;

		imageButton.setColorFilter(trash ? alertFilter : null);
		imageButton.setImageResource(trash ? R.drawable.trash_open : R.drawable.trash);
		
		// A marked tile grows back, so leaving delete mode never leaves a tile shrunk.
		if (previousName!=null) revert ();
	}
	
	/**
	 * Arms or disarms the single-picture delete: the scene's scale animates between 1 and 0.6, the
	 * large delete button shows or hides, and the trash can icon follows.
	 */
	public void prepareDelete (final boolean delete)
	{
		if (delete) {
			// The "scale" property is applied through the scene's setScale, which throwTrash also
			// calls.
			ObjectAnimator anim = new ObjectAnimator();
			
			anim.setDuration(animationTime);
			anim.setFloatValues(1.f,0.6f);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.setPropertyName("scale");
			anim.setTarget(scene);
			anim.start();
			
			showDeleteButton();
		}
		else {
			ObjectAnimator anim = new ObjectAnimator();
			
			anim.setDuration(animationTime);
			anim.setFloatValues(0.6f, 1.f);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.setPropertyName("scale");
			anim.setTarget(scene);
			anim.start();
			
			hideDeleteButton();
		}

		// Set here as well as by onTrashCan, so callers that only pass a value keep the flag and
		// icon in step.
		trash_can = delete;
		
		ImageButton imageButton = (ImageButton) findViewById(R.id.trash_can);

		imageButton.setColorFilter(delete ? alertFilter : null);
		imageButton.setImageResource(delete ? R.drawable.trash_lift_lid : R.drawable.trash);
	}
	
	public void onTrashCan (View v)
	{
		ImageButton imageButton = (ImageButton) v;
		
		trash_can = !trash_can;
		
		imageButton.setColorFilter(trash_can ? alertFilter : null);
		imageButton.setImageResource(trash_can ? R.drawable.trash_lift_lid : R.drawable.trash);
		
		// The flag was just toggled, so prepareDelete receives the new value and animates in the
		// same direction.
		prepareDelete (trash_can);
	}
	
	/**
	 * Deletes the picture on screen and hides the delete button, which does not wait for the
	 * deletion animation.
	 */
	public void onDelete (View v)
	{
		throwTrash ();
		hideDeleteButton ();
	}
	
	/**
	 * Grows the delete button from its centre only when it is not already visible, so repeated
	 * calls do not restart the animation.
	 */
	public void showDeleteButton ()
	{
		final View v = findViewById(R.id.delete);

		if (v.getVisibility()!=View.VISIBLE)
		{
			ScaleAnimation anim = new ScaleAnimation(0.f, 1.f, 0.f, 1.f, v.getWidth()/2f, v.getHeight()/2f);

	        anim.setDuration(animationTime);
	        anim.setInterpolator(new DecelerateInterpolator());
	        
	        v.setAnimation(anim);
	        
	        v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shrinks the delete button only when it is not already invisible.
	 */
	public void hideDeleteButton ()
	{
		final View v = findViewById(R.id.delete);

		if (v.getVisibility()!=View.INVISIBLE)
		{
			ScaleAnimation anim = new ScaleAnimation(1.f, 0.f, 1.f, 0.f, v.getWidth()/2f, v.getHeight()/2f);

	        anim.setDuration(animationTime);
	        anim.setInterpolator(new AccelerateInterpolator());
	        
	        v.setAnimation(anim);
	        
	        v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shrinks the scene from the armed 0.6 to nothing, then deletes the picture, shows a neighbour
	 * sliding in, or returns to the camera when no picture is left.
	 */
	public void throwTrash ()
	{
		trash_can = false;

		final ImageButton imageButton = (ImageButton) findViewById(R.id.trash_can);
		
		imageButton.setColorFilter(null);
		imageButton.setImageResource(R.drawable.trash);
		
		// The listener is added after start; this still works because the end callback runs later
		// on the same thread.
		ObjectAnimator anim = new ObjectAnimator();
		
		anim.setDuration(Utils.main.animationTime);
		anim.setFloatValues(0.6f,0f);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setPropertyName("scale");
		anim.setTarget(scene);
		anim.start();
		
		anim.addListener(new AnimatorListener () {

			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The count is read before the delete, so N is the number of files including the
				// one being removed.
				int N = imageAdapter.numberOfFiles;

				// Deleting the last picture brings in the one before it from the left, -1;
				// otherwise the next one comes from the right, +1.
				final float dir = lastPosition==N-1 ? -1 : 1;
				
				// Goes through the grid tile when it is a current grid child, else removes the
				// file by name.
				delete (imageAdapter.fileNames[lastPosition]);

				N--;
				
				// The scene is set back to full scale before the next picture shows, as it ended
				// at 0.
				scene.setScale(1.f);

				// With 5 files and the last at index 4 deleted, N becomes 4 and lastPosition 3;
				// deleting index 2 keeps 2, which now holds the following file.
				lastPosition = Math.min(lastPosition, N-1);

				// With one picture left both buttons are disabled, since lastPosition is then 0
				// and also N-1.
				if (lastPosition==N-1)
					findViewById(R.id.forward).setEnabled(false);

				if (lastPosition==0)
					findViewById(R.id.backward).setEnabled(false);

				// lastPosition is -1 only when the last remaining file was deleted, which sends
				// the screen back to the camera.
				if (lastPosition>=0)
					scene.queueEvent(new Runnable() {
						
						@Override
						public void run() {
							// Loaded on the render thread, where the renderer's picture is set.
							scene.renderer.setPicture(imageAdapter.getFullBitmap(lastPosition));
							
							// The picture starts one unit to the side and the animation below
							// moves it to the centre.
							scene.renderer.setTransX(dir);
							
							// The animator and the file name update need the UI thread, so they
							// are posted back to it.
							scene.post(new Runnable() {
								
								@Override
								public void run() {
									ObjectAnimator shiftIn = new ObjectAnimator();
									
									shiftIn.setDuration(animationTime);
									shiftIn.setInterpolator(new AccelerateDecelerateInterpolator());
									shiftIn.setPropertyName("transX");
									shiftIn.setTarget(scene);
									shiftIn.setFloatValues(dir, 0.f);
									shiftIn.start();								

									showFilename(lastPosition);
								}
							});
						}
					});
				else
					onToCamera (null);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

		});
	}
	
	/**
	 * Closes the grid and shows the single-picture controls: back, forward, backward, trash can
	 * and file name, and share when not frozen.
	 */
	public void onToPicture (View v)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.trash);

		// Opening a picture always leaves grid delete mode.
		trash = false;
		
		imageButton.setColorFilter(null);
		imageButton.setImageResource(trash ? R.drawable.trash_open : R.drawable.trash);
		
		gallery = false;
		picture = true;
		
		View view = findViewById(R.id.gallery);
        
        ScaleAnimation anim1 = new ScaleAnimation(1.f, 0.f, 1.f, 0.f, view.getWidth()/2f, view.getHeight()/2f);
        
        anim1.setDuration(animationTime);
        anim1.setInterpolator(new AccelerateInterpolator());
        anim1.setFillAfter (false);
        
        view.setAnimation(anim1);
        
        view.setVisibility(View.INVISIBLE);
        
        // Animations are cleared before the visibility changes so no running animation draws a
        // view that is now hidden.
        findViewById(R.id.freeze).clearAnimation();
        findViewById(R.id.freeze).setVisibility(View.INVISIBLE);
        
        // In frozen mode share is already visible and only the screen shot button must go; in live
        // mode the exposure bar makes way for share.
        if (freeze)
        {
            findViewById(R.id.screen_shot).clearAnimation();
            findViewById(R.id.screen_shot).setVisibility(View.INVISIBLE);
        }
        else
        {
        	findViewById(R.id.exposure_compensation_bar).clearAnimation();
	        findViewById(R.id.share).clearAnimation();

        	findViewById(R.id.exposure_compensation_bar).setVisibility(View.INVISIBLE);
	        findViewById(R.id.share).setVisibility(View.VISIBLE);
        }
	        
	        findViewById(R.id.forward).clearAnimation();
	        findViewById(R.id.backward).clearAnimation();
	        
        findViewById(R.id.trash_can).clearAnimation();
        findViewById(R.id.filename).clearAnimation();

        findViewById(R.id.to_camera_from_picture).clearAnimation();
        findViewById(R.id.to_camera_from_picture).setVisibility(View.VISIBLE);
        
        findViewById(R.id.forward).setVisibility(View.VISIBLE);
        findViewById(R.id.backward).setVisibility(View.VISIBLE);

        findViewById(R.id.trash_can).setVisibility(View.VISIBLE);
        findViewById(R.id.filename).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns from grid or picture view to the camera, undoing the picture mode buttons and
	 * restoring the frozen frame or the live preview.
	 */
	public void onToCamera (View v)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.trash);

		trash = false;
		
		imageButton.setColorFilter(null);
		imageButton.setImageResource(trash ? R.drawable.trash_open : R.drawable.trash);
		
		// A tile marked in the grid is grown back before the grid closes.
		if (previousName!=null) revert ();
		
		if (gallery)
		{
			gallery = false;

			View view = findViewById(R.id.gallery);
	        
	        ScaleAnimation anim1 = new ScaleAnimation(1.f, 0.f, 1.f, 0.f, view.getWidth()/2f, view.getHeight()/2f);
	        
	        anim1.setDuration(animationTime);
	        anim1.setInterpolator(new AccelerateInterpolator());
	        anim1.setFillAfter (false);
	        
	        view.setAnimation(anim1);
	        
	        view.setVisibility(View.INVISIBLE);
		}
		
		if (picture)
		{
			picture = false;

			// The renderer is changed on its own thread; a render is then requested from the UI
			// thread to show the result.
			scene.queueEvent(new Runnable() {
				@Override
				public void run() {

					// In state 2 the stored frozen frame is shown again; otherwise null lets the
					// live preview show.
					scene.renderer.setPicture(freezeState==2 ? scene.renderer.readFreezedBitmap() : null);

					scene.post(new Runnable() {
						
						@Override
						public void run() {
							scene.requestRender();
						}
					});
				}
			});

	        // Pivot at the parent's bottom, so the returning camera controls grow from the bottom
	        // edge.
	        ScaleAnimation anim1 = new ScaleAnimation(1.f, 1.f, 0.f, 1.f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);			

	        anim1.setDuration(animationTime);
	        anim1.setInterpolator(new DecelerateInterpolator());
	        anim1.setFillAfter (false);

	        // The reverse of the grow animation above, folding the picture controls towards the
	        // bottom edge.
	        ScaleAnimation anim3 = new ScaleAnimation(1.f, 1.f, 1.f, 0.f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);			

	        anim3.setDuration(animationTime);
	        anim3.setInterpolator(new AccelerateInterpolator());
	        anim3.setFillAfter (false);

	        if (freeze)
	        {
	        	findViewById(R.id.screen_shot).setAnimation(anim1);
	        	findViewById(R.id.screen_shot).setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	findViewById(R.id.exposure_compensation_bar).setAnimation(anim1);
	        	findViewById(R.id.share).setAnimation(anim3);

	        	findViewById(R.id.exposure_compensation_bar).setVisibility(View.VISIBLE);
	        	findViewById(R.id.share).setVisibility(View.INVISIBLE);
	        }
	        
	        // An armed delete is disarmed, so the scene does not stay shrunk to 0.6 in the camera
	        // view.
	        if (trash_can) prepareDelete (false);
	        
	        findViewById(R.id.trash_can).setAnimation(anim3);

	        findViewById(R.id.filename).setAnimation(anim3);

	        // The pivot at the forward button's full width makes it shrink towards its right edge.
	        ScaleAnimation anim4 = new ScaleAnimation(1.f, 0.f, 1.f, 1.f, findViewById(R.id.forward).getWidth(), 0);			

	        anim4.setDuration(animationTime);
	        anim4.setInterpolator(new AccelerateInterpolator());
	        anim4.setFillAfter (false);

	        // Pivot 0 makes the backward button shrink towards its left edge.
	        ScaleAnimation anim5 = new ScaleAnimation(1.f, 0.f, 1.f, 1.f, 0, 0);			

	        anim5.setDuration(animationTime);
	        anim5.setInterpolator(new AccelerateInterpolator());
	        anim5.setFillAfter (false);

	        findViewById(R.id.trash_can).setVisibility(View.INVISIBLE);
	        findViewById(R.id.filename).setVisibility(View.INVISIBLE);

	        findViewById(R.id.forward).setVisibility(View.INVISIBLE);
	        findViewById(R.id.forward).setAnimation(anim4);
	        	        
	        findViewById(R.id.backward).setVisibility(View.INVISIBLE);
	        findViewById(R.id.backward).setAnimation(anim5);
	        
	        findViewById(R.id.freeze).setAnimation(anim1);
	        findViewById(R.id.to_camera_from_picture).setAnimation(anim3);
	        
	        findViewById(R.id.freeze).setVisibility(View.VISIBLE);
	        findViewById(R.id.to_camera_from_picture).setVisibility(View.INVISIBLE);

		}
		
		// The preview restarts unless a frozen frame is shown or no camera is open.
		if (!freeze && camera!=null)
			camera.startPreview ();
	}
	
	/**
	 * Slides to the next picture: the scene draws the current and the next picture side by side
	 * while its transX moves by -transX.
	 */
	public void onForward (View v)
	{
		int N = imageAdapter.getCount();
		
		// At the last picture nothing happens, which also covers an empty list.
		if (lastPosition<N-1)
		{
			lastPosition++;
			
			// Reaching index 1 means the previous step started at 0, where backward was disabled.
			if (lastPosition==1)
				findViewById(R.id.backward).setEnabled(true);

			if (lastPosition==N-1)
				findViewById(R.id.forward).setEnabled(false);
			
			// The next picture is placed transX to the right of the current one for the slide.
			scene.setDoubleDraw(transX, imageAdapter.getFullBitmap(lastPosition));

			ObjectAnimator anim = new ObjectAnimator ();

			anim.setDuration(animationTime);
			anim.setInterpolator(new CosineInterpolator());
			anim.setPropertyName("transX");
			anim.setTarget(scene);
			// CosineInterpolator holds still for the first and last tenth of the time and eases in
			// between.
			anim.setFloatValues(0,-transX);
			
			anim.addListener(new AnimatorListener () {
				@Override
				public void onAnimationStart(Animator animation) {}		
				@Override
				public void onAnimationRepeat(Animator animation) {}	
				@Override
				public void onAnimationEnd(Animator animation) {	
					// After the slide the second picture becomes the only one and the offset
					// returns to 0, so the scene rests at the new picture.
					scene.releaseDoubleDraw ();
					scene.setTransX (0.f);
					scene.swapPicture();
					showFilename (lastPosition);
				}
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			
			anim.start();
			
			// The trash can flag and icon are reset here without prepareDelete.
			if (trash_can)
			{
				trash_can = false;
				
				ImageButton imageButton = (ImageButton) findViewById(R.id.trash_can);

				imageButton.setColorFilter(null);
				imageButton.setImageResource(R.drawable.trash);
			}
			
			// A pending delete never carries over to the new picture.
			hideDeleteButton ();
		}
	}
	
	/**
	 * The mirror of onForward: the previous picture enters from the left while transX moves to
	 * +transX.
	 */
	public void onBackward (View v)
	{
		int N = imageAdapter.getCount();
		
		if (lastPosition>0)
		{
			lastPosition--;

			// Arriving at N-2 means the step came from the last picture, where forward was
			// disabled.
			if (lastPosition==N-2)
				findViewById(R.id.forward).setEnabled(true);

			if (lastPosition==0)
			findViewById(R.id.backward).setEnabled(false);

			// The previous picture is placed transX to the left.
			scene.setDoubleDraw(-transX, imageAdapter.getFullBitmap(lastPosition));
			
			ObjectAnimator anim = new ObjectAnimator ();

			anim.setDuration(animationTime);
			anim.setInterpolator(new CosineInterpolator());
			anim.setPropertyName("transX");
			anim.setTarget(scene);
			anim.setFloatValues(0,transX);
			
			anim.addListener(new AnimatorListener () {
				@Override
				public void onAnimationStart(Animator animation) {}		
				@Override
				public void onAnimationRepeat(Animator animation) {}			
				@Override
				public void onAnimationEnd(Animator animation) {	
					scene.releaseDoubleDraw ();
					scene.setTransX (0.f);
					scene.swapPicture();
					showFilename (lastPosition);
				}
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			
			anim.start();
			
			if (trash_can)
			{
				trash_can = false;
				
				ImageButton imageButton = (ImageButton) findViewById(R.id.trash_can);

				imageButton.setColorFilter(null);
				imageButton.setImageResource(R.drawable.trash);
			}
			
			hideDeleteButton ();
		}
	}
	
	/**
	 * position must be a valid index into the adapter's file names.
	 */
	public void showFilename (int position)
	{
		TextView textView = (TextView) findViewById(R.id.filename);

		textView.setText(imageAdapter.fileNames[position]);
	}
	
	/**
	 * Saves the bitmap as a JPEG named after the current time plus sort in the adapter's directory
	 * and reports the path or an error.
	 */
	public void savePicture (Bitmap bitmap, String sort)
	{	
        String pathToDirectory = imageAdapter.pathToDirectory; 
        
        // The timestamp has a one-second resolution, so two saves with the same sort in one second
        // use the same name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String t = formatter.format(new Date());
        
        // For example, sort " Screen" at 14:05:09 gives "yyyy-MM-dd 14:05:09 Screen.jpg" with the
        // date filled in.
        File imagePath = new File (pathToDirectory + File.separator + t + sort + ".jpg");
		
		FileOutputStream fos;
		
		try {
			fos = new FileOutputStream(imagePath);
			// JPEG quality 75 of 100.
			bitmap.compress(CompressFormat.JPEG, 75, fos);
			fos.flush();
			fos.close();
			
	        Toast toast = Toast.makeText(this, getResources().getString(R.string.image_saved_to)+imagePath, Toast.LENGTH_SHORT);
		    toast.show();
		   
		}
		catch (Exception exception)
		{
	        Toast toast = Toast.makeText(this, R.string.image_error, Toast.LENGTH_LONG);
		    toast.show();
		}
		
		
	}
	
	/**
	 * Makes the grid reload its files, as after a save or a delete by name.
	 */
	public void update ()
	{
        imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes the bitmap to one fixed file and offers it through the system share chooser; each
	 * share overwrites the previous file.
	 */
	public void share (Bitmap bitmap)
	{
        String pathToDirectory = imageAdapter.pathToDirectory; 

        String name = pathToDirectory + File.separator + "last_shared_image.jpg";

        File imagePath = new File (name);
		
		FileOutputStream fos;
		
		try {
			fos = new FileOutputStream(imagePath);
			bitmap.compress(CompressFormat.JPEG, 75, fos);
			fos.flush();
			fos.close();
			
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			// The image goes out as a file URI to the path just written.
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+name));
			startActivity(Intent.createChooser(share, "Share Image"));
		   
		}
		catch (Exception exception)
		{
	        Toast toast = Toast.makeText(this, R.string.share_error, Toast.LENGTH_LONG);
		    toast.show();
		}
	}
	
	/**
	 * Copies the frozen frame file to a timestamped screen shot; I/O errors are thrown to
	 * onScreenShot, which shows the message.
	 */
	public void copyFreezedFile () throws IOException
	{
        String pathToDirectory = imageAdapter.pathToDirectory; 
        
        String srcName = pathToDirectory + File.separator + "last_freezed_image.jpg";
        
        File src = new File (srcName);
        
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String t = formatter.format(new Date());
        // The same naming as savePicture with " Screen" as the suffix.
        String dstName = pathToDirectory + File.separator + t +" Screen.jpg";
        
        File dst = new File (dstName);

        // Opened before the try, so if the source is missing nothing needs closing and the
        // exception goes straight to the caller.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        
        try
        {
        	out = new FileOutputStream(dst);
    
        	byte[] buf = new byte[1024];
        
        	int len;
        
        	// Copies in 1 KB chunks until read returns -1 at the end of the file.
        	while ( (len = in.read(buf)) > 0 )
        		out.write(buf, 0, len);
        }
        finally
        {
        	in.close();
        	if (out!=null) out.close();
        }

        Toast toast = Toast.makeText(this, getResources().getString(R.string.image_saved_to)+dst, Toast.LENGTH_SHORT);
        toast.show();
    }
	
	/**
	 * Background of the icons and settings tabs; it strokes a curved edge and a bottom line and
	 * fills the tab with its state colour only on one side of the midpoint of parameter.
	 */
	private class IconSettingsDrawable extends StateListDrawable
	{
		/**
		 * View to invalidate when parameter changes, set in onCreate before any animation runs.
		 */
		View parent;
		Rect rect;
		/**
		 * True for the icons tab, false for its mirror image on the settings tab.
		 */
		boolean left;
		/**
		 * Tab animation position from 0 to 1, animated through setParameter by onIconsSettings: 0
		 * with icons selected, 1 with settings selected.
		 */
		float parameter;
		Paint paint;
		Path path;

		public IconSettingsDrawable ()
		{
			left = true;
			
			parameter = 0.f;
			
			paint = new Paint ();
			path = new Path ();
			
			// Pressed draws a blue shade and unchecked black; with no matching state nothing
			// fills.
			addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable (0xff335577));
			addState(new int[] { -android.R.attr.state_checked }, new ColorDrawable (0xff000000));
		}
		
		/**
		 * Draws the state fill clipped to the tab outline, then strokes that outline's curve and
		 * bottom line in white.
		 */
		@Override
		public void draw(Canvas canvas) {
			
			rect = getBounds ();
			
			float x0 = rect.left;
			float y0 = rect.top;
			float x1 = rect.right;
			float y1 = rect.bottom;
			// Line width is a 144th of the screen width, 7.5 px on a 1080 px screen.
			float d = metrics.widthPixels / 144f;
			// The bottom line sits half a stroke up so its lower half is not cut off at the
			// bounds.
			float y2 = y1 - d / 2;
			
			paint.setStyle(Style.STROKE);
			paint.setStrokeCap(Cap.ROUND);
			paint.setStrokeWidth(d);
			paint.setColor(0xffffffff);
			
			// The icons tab fills only above 0.5 and the settings tab only below it, so with icons
			// selected at 0 only the settings tab is filled.
			if (left && parameter>0.5f || !left && parameter<0.5f)
			{
				canvas.save();

				path.rewind();
				
				if (left)
				{
					path.moveTo(x1, y0); 
					// For the left tab at parameter 0 the curve ends one tab height right of the
					// right edge and the line runs on to twice the right edge minus left; at 1 the
					// curve ends a tab height left of the right edge and the line reaches the left
					// edge.
					path.quadTo(x1, y2, x1 + (y2 - y0) * (1 - parameter * 2), y2);
					path.lineTo((x1 * 2 - x0) * (1 - parameter) + parameter * x0, y2);
					path.lineTo(x0, y0);
					path.close();
				}
				else
				{
					path.moveTo(x0, y0); 
					path.quadTo(x0, y2, x0 + (y2 - y0) * (1 - parameter * 2), y2);
					path.lineTo((x0 * 2 - x1) * parameter + (1 - parameter) * x1, y2);
					path.lineTo(x1, y0);
					path.close();
				}

				// Clipping to the closed outline limits the state colour to the shape the line
				// encloses.
				canvas.clipPath(path);
			
				super.draw(canvas);
				
				canvas.restore();
			}

			// The same path is rebuilt without closing, so only the curve and bottom line are
			// stroked.
			path.rewind();
	
			if (left)
			{
				path.moveTo(x1, y0); 
				path.quadTo(x1, y2, x1 + (y2 - y0) * (1 - parameter * 2), y2);
				path.lineTo((x1 * 2 - x0) * (1 - parameter) + parameter * x0, y2);
				canvas.drawPath(path, paint);
			}
			else
			{
				path.moveTo(x0, y0); 
				path.quadTo(x0, y2, x0 + (y2 - y0) * (1 - parameter * 2), y2);
				path.lineTo((x0 * 2 - x1) * parameter + (1 - parameter) * x1, y2);
				canvas.drawPath(path, paint);
			}
		}
		
		/**
		 * Linear search of a drawable state array for one attribute.
		 */
		private boolean contains (int [] stateSet, int state)
		{
			for (int n=0;n<stateSet.length;n++)
				if (stateSet[n]==state)
					return true;
			
			return false;
		}
		
		/**
		 * Setter for the "parameter" animator; each step redraws the tab.
		 */
		public void setParameter (float value)
		{
			parameter = value;
			
			parent.invalidate();
		}
	}
	
	/**
	 * Seek bar thumb that turns with the buttons; in aperture mode it paints a ring with six
	 * curved blades whose opening follows parameter, otherwise the state bitmap.
	 */
	private class ThumbDrawable extends StateListDrawable
	{
		View parent;
		Rect rect;
		/**
		 * Angle in degrees, set by the "rotation" animator in rotateThumb.
		 */
		float rotation;
		/**
		 * Opening of the aperture, 0 to 1; the exposure bar sets it to progress / 100.
		 */
		float parameter;
		Paint paint;
		Path path;
		float lineWidth;
		/**
		 * Selects the drawn ring instead of the bitmap states; onCreate sets it for the exposure
		 * thumb only.
		 */
		boolean aperture;
		
		public ThumbDrawable ()
		{
			rotation = 0f;
			parameter = 0.5f;
			paint = new Paint ();
			path = new Path ();
			lineWidth = 2;
			aperture = false;
		}
		
		@Override
		public void draw(Canvas canvas) {

			rect = getBounds ();
			
			float cx = rect.exactCenterX ();
			float cy = rect.exactCenterY ();
			
			// The canvas is turned about the thumb centre before either mode draws.
			canvas.rotate(rotation, cx, cy);
			
			if (aperture)
			{
				// Outer radius stays one pixel inside the smaller side, so the ring's outline is
				// not cut.
				float rmax = Math.min(rect.width(), rect.height()) / 2f - 1;
				// The hole ranges from 0.2 to 0.8 of the outer radius; parameter 0.5 gives half of
				// it.
				float rmin = rmax * (0.2f + parameter * 0.6f);
				
				path.rewind ();
				
				// Opposite directions make the inner circle a hole under the default winding fill
				// rule.
				path.addCircle(cx, cy, rmax, Direction.CCW);
				path.addCircle(cx, cy, rmin, Direction.CW);
				
				paint.setStyle (Style.FILL);
				// The ring is tinted red while pressed, matching the pressed bitmaps of the other
				// thumbs.
				paint.setColorFilter(contains(getState(), android.R.attr.state_pressed) ? alertFilter : null);
				paint.setColor(0xffffffff);

				canvas.drawPath(path, paint);
				
				paint.setStyle (Style.STROKE);
				paint.setStrokeWidth(lineWidth);
				paint.setColor(0xff000000);
				
				canvas.drawPath(path, paint);
				
				path.rewind ();				
								
				// Each blade curves from the outer edge to a point on the inner circle.
				path.moveTo(cx + rmax, cy);
				path.quadTo(cx + (rmax + rmin) / 2, cy + rmin, cx, cy + rmin);
				
				// Six turns of 60 degrees add up to 360, so the canvas ends where it began after
				// the last blade.
				for (int n=0;n<6;n++)
				{
					canvas.rotate(60, cx, cy);
					canvas.drawPath(path, paint);
				}
			}
			else
			{
				// Without aperture mode the bitmap for the current state is drawn.
				super.draw (canvas);
			}
		}
		
		private boolean contains (int [] stateSet, int state)
		{
			for (int n=0;n<stateSet.length;n++)
				if (stateSet[n]==state)
					return true;
			
			return false;
		}
		
		/**
		 * Setter for the "rotation" animator in rotateThumb.
		 */
		public void setRotation (float value)
		{
			rotation = value;
			
			parent.invalidate();
		}
		
		public void setParameter (float value)
		{
			parameter = value;
			
			parent.invalidate();
		}
	}
	
	/**
	 * Shrinks a grid tile to scale and holds it there to show it is marked; its tag becomes
	 * previousName only when the shrink ends.
	 */
	private void mark (final View v)
	{
		ScaleAnimation anim1 = new ScaleAnimation(1.f, scale, 1.f, scale, v.getWidth()/2f, v.getHeight()/2f);

		anim1.setDuration(animationTime);
		anim1.setInterpolator(new AccelerateDecelerateInterpolator());
		anim1.setFillBefore (false);
		// fillAfter keeps the tile drawn small after the animation until revert or delete replaces
		// the animation.
		anim1.setFillAfter (true);
		
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Until this runs previousName stays null, so a tap during the shrink counts as a
				// first tap again.
				previousName = v.getTag().toString();
			}
		});

		v.startAnimation(anim1);
}
	
	/**
	 * Grows the marked tile back to full size and forgets the mark.
	 */
	public void revert ()
	{
		if (previousName!=null)
		{
			View view = findView (previousName); 
			
			// A tile scrolled off the grid has no view. Its animation is cleared when the grid
			// shows it again.
			if (view!=null)
			{
				// fillBefore makes the tile start small, matching the size mark left it at.
				ScaleAnimation anim1 = new ScaleAnimation(scale, 1.f, scale, 1.f, view.getWidth()/2f, view.getHeight()/2f);

				anim1.setDuration(animationTime);
				anim1.setInterpolator(new AccelerateDecelerateInterpolator());
				anim1.setFillBefore (true);
				anim1.setFillAfter (false);
		
				view.startAnimation(anim1);
			}
		
		previousName = null;
		}
	}
	
	/**
	 * Returns the current grid child whose tag equals name, or null; rows that are scrolled out
	 * have no child and cannot be found.
	 */
	private View findView (String name)
	{
		if (name!=null)
		{
			// Only the children the grid currently holds are searched.
			final int N = gridView.getChildCount ();
			
			for (int n=0;n<N;n++)
				if (name.equals(gridView.getChildAt(n).getTag()))
					return gridView.getChildAt(n);
		}
		
		return null;
	}
		
	/**
	 * Removes a file through its grid tile, or by its name when the tile is not among the current
	 * children.
	 */
	private void delete (String name)
	{
		if (name!=null)
		{
			PictureView pictureView = (PictureView) findView (name);
			
			if (pictureView!=null)
				imageAdapter.delete (pictureView);
			else
			{
				new File (imageAdapter.pathToDirectory + File.separator + name).delete ();
				update ();
			}
		}
	}
	
	/**
	 * Deletes a tile already marked by mark: it shrinks away, the adapter removes it, and the
	 * tiles after it slide into place after the next layout.
	 */
	private void delete (final View v, final int position)
	{
		// Nothing happens unless v is the marked tile, so one tap can never delete an unmarked
		// picture.
		if (previousName==null || v==null || !previousName.equals(v.getTag())) 
			return;
		
		// Shrinks from the marked size to nothing, starting from scale so there is no jump.
		ScaleAnimation anim1 = new ScaleAnimation(scale, 0f, scale,  0f, v.getWidth()/2f, v.getHeight()/2f);

		anim1.setDuration(animationTime);
		anim1.setInterpolator(new AccelerateInterpolator());
		anim1.setFillBefore (true);
		anim1.setFillAfter (false);
				
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Deletion runs only when the shrink ends, so the tile is not removed while still
				// visible.
				imageAdapter.delete ((PictureView) v);
				
				// The new positions are known only after the grid lays out again, so the slide
				// waits for the next layout pass.
				final ViewTreeObserver vto = gridView.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The listener removes itself at once so it runs for this one layout only.
						gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						final int N = gridView.getChildCount ();
						
						// slide the pictures after the deleted one into the freed place
						for (int n=0;n<N;n++)
						{
							final PictureView p = (PictureView) gridView.getChildAt(n);
							
							// Tiles at or after the deleted position are those that moved one cell
							// back.
							if (p.getNumber()>=position)
							{
								TranslateAnimation anim = new TranslateAnimation(v.getWidth(), 0, 0f, 0f);

								anim.setDuration(animationTime);
								anim.setInterpolator(new AccelerateDecelerateInterpolator());
								// Each later tile starts a little later; with 250 ms the first
								// waits 0 ms, the next 31 ms and the one after 62 ms, by integer
								// division.
								anim.setStartOffset((p.getNumber() - position) * animationTime / 8);
								
								// The tile's double draw flag is on while it slides and cleared
								// when its slide ends.
								p.setDoubleDraw(true);
								
								anim.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										p.setDoubleDraw(false);
										
										p.invalidate();
									}
								});
								
								p.startAnimation(anim);
							}
						}
					}});
			}
		});

		v.startAnimation(anim1);
		
		// Cleared right away, so a tap during the animation starts a new mark instead of repeating
		// the delete.
		previousName = null;
}
	
	/**
	 * In delete mode taps mark, delete or move the mark; otherwise the tapped picture opens full
	 * screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View v, final int position,long id) {
		
		if (trash)
		{
			// First tap marks; a second tap on the same tile deletes it; a tap on another tile
			// moves the mark there.
			if (previousName==null)
				mark(v);
			else
				if (previousName.equals(v.getTag())) 
					delete (v, position);
				else
				{
					revert();
					mark(v);
				}
		}
		else
		{
			// lastPosition is set here on the UI thread, which also reads and changes it. The
			// renderer thread loads the bitmap of position.
			lastPosition = position;
			
			// The full bitmap is loaded on the render thread, then rendering and the file name go
			// back to the UI thread.
			scene.queueEvent(new Runnable() {
				@Override
				public void run() {
					scene.renderer.setPicture(imageAdapter.getFullBitmap(position));

					scene.post(new Runnable() {
						
						@Override
						public void run() {
							scene.requestRender();
							
							showFilename (lastPosition);
						}
					});
				}
			});
	
			// Forward is enabled only below the last index and backward only above 0; with one
			// picture both are off.
			findViewById(R.id.forward).setEnabled(position < imageAdapter.getCount()-1);
			findViewById(R.id.backward).setEnabled(position > 0);

			onToPicture (v);
		}
	}
	
	/**
	 * Stores the checkbox state.
	 */
	public void onFreezeAfterFocus (View v)
	{
		freezeAfterFocus = ((CheckBox)v).isChecked();
	}
	
	public void onSound (View v)
	{
		sound = ((CheckBox)v).isChecked();
	}
	
	/**
	 * Switches between continuous focus and tap focus, enables the tap focus settings only for the
	 * latter, and writes the change to the camera.
	 */
	public void onFocus (View v)
	{
		switch(v.getId())
		{
			case R.id.focus_continuous:
				focus = false;
				
				// Focus areas are cleared for continuous focus, so no tap area stays in effect.
				params.setFocusAreas(null);
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				
				findViewById(R.id.freeze_when_in_focus).setEnabled (false);
				findViewById(R.id.sound).setEnabled (false);
				findViewById(R.id.focus_area).setEnabled (false);
				findViewById(R.id.focus_area_size).setEnabled (false);
				
				break;
				
			case R.id.focus_tapping:
				focus = true;
				
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				
				findViewById(R.id.freeze_when_in_focus).setEnabled (true);
				findViewById(R.id.sound).setEnabled (true);
				findViewById(R.id.focus_area).setEnabled (true);
				findViewById(R.id.focus_area_size).setEnabled (true);
				
				break;
		}
		
		// A click on any other view still writes the unchanged params to the camera.
		camera.setParameters(params);
	}
	
	/**
	 * Shows the rotate button only when the setting is on and the controls are open; otherwise it
	 * is hidden or, with the setting off, removed.
	 */
	public void onShowRotationButton (View v)
	{
		showRotateButton = ((CheckBox)v).isChecked();
		
		if (showRotateButton)
			if (showControls)
			{
				findViewById(R.id.rotate).setVisibility(View.VISIBLE);
				findViewById(R.id.rotate_spacer).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.rotate).setVisibility(View.INVISIBLE);
				findViewById(R.id.rotate_spacer).setVisibility(View.INVISIBLE);
			}
		else
		{
			// GONE removes the button and its spacer from the row, so the other buttons close up.
			findViewById(R.id.rotate).setVisibility(View.GONE);
			findViewById(R.id.rotate_spacer).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Switches the info panel between its icons page and its settings page, sliding the pages and
	 * the tab lines together.
	 */
	public void onIconsSettings (final View v)
	{
		// A tap on the tab already selected does nothing; icons counts as selected while the
		// parameter is below 0.5.
		if (v.getId()==R.id.icons && iconDrawable.parameter < 0.5f ||
			v.getId()==R.id.settings && iconDrawable.parameter > 0.5f)
			return;
		
		ObjectAnimator slideIcon = new ObjectAnimator ();
		
		slideIcon.setPropertyName("parameter");
		slideIcon.setInterpolator(new AccelerateDecelerateInterpolator());
		slideIcon.setDuration(animationTime);
		slideIcon.setTarget(iconDrawable);
		
		ObjectAnimator slideFocus = new ObjectAnimator ();
		
		slideFocus.setPropertyName("parameter");
		slideFocus.setInterpolator(new AccelerateDecelerateInterpolator());
		slideFocus.setDuration(animationTime);
		slideFocus.setTarget(settingsDrawable);
		
		switch (v.getId())
		{
		case R.id.icons:
			// The icons page grows from its left edge while the settings page shrinks towards its
			// right edge.
			ScaleAnimation anim1 = new ScaleAnimation(0.f, 1.f, 1.f, 1.f, 0, 0);
			ScaleAnimation anim2 = new ScaleAnimation(1.f, 0.f, 1.f, 1.f, findViewById(R.id.settings_choice).getWidth(), 0);
			
			anim1.setDuration(animationTime);
			anim2.setDuration(animationTime);
			anim1.setInterpolator(new AccelerateDecelerateInterpolator());
			anim2.setInterpolator(new AccelerateDecelerateInterpolator());
			
			findViewById(R.id.info_choice).setAnimation(anim1);
			findViewById(R.id.settings_choice).setAnimation(anim2);
			
			findViewById(R.id.info_choice).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_choice).setVisibility(View.INVISIBLE);
			
			// Both tab drawables animate together from 1 to 0, which moves the fill from the icons
			// tab to the settings tab.
			slideIcon.setFloatValues(1.f,0.f);
			slideIcon.start ();
			
			slideFocus.setFloatValues(1.f,0.f);
			slideFocus.start ();
			
			((RadioButton) findViewById(R.id.icons)).setTypeface (null, Typeface.BOLD);
			((RadioButton) findViewById(R.id.settings)).setTypeface (null, Typeface.NORMAL);

			break;

		case R.id.settings:
			anim1 = new ScaleAnimation(0.f, 1.f, 1.f, 1.f, findViewById(R.id.settings_choice).getWidth(), 0);
			anim2 = new ScaleAnimation(1.f, 0.f, 1.f, 1.f, 0, 0);

			anim1.setDuration(animationTime);
			anim2.setDuration(animationTime);
			anim1.setInterpolator(new AccelerateDecelerateInterpolator());
			anim2.setInterpolator(new AccelerateDecelerateInterpolator());
			
			findViewById(R.id.info_choice).setAnimation(anim2);
			findViewById(R.id.settings_choice).setAnimation(anim1);
			
			findViewById(R.id.info_choice).setVisibility(View.INVISIBLE);
			findViewById(R.id.settings_choice).setVisibility(View.VISIBLE);
			
			slideIcon.setFloatValues(0.f,1.f);
			slideIcon.start ();
			
			slideFocus.setFloatValues(0.f,1.f);
			slideFocus.start ();

			((RadioButton) findViewById(R.id.icons)).setTypeface (null, Typeface.NORMAL);
			((RadioButton) findViewById(R.id.settings)).setTypeface (null, Typeface.BOLD);

			break;
		}
	}
	

	/**
	 * The menu key opens or closes the control rows like the arrow button, and the key still
	 * reaches the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_MENU)
			onShowControls (findViewById(R.id.show_controls));
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * The back key ends in finish below, also where the system would only move the task back.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Closes the open layer instead of the activity: first the info panel, then gallery or picture
	 * view; only from the live camera view does the activity end.
	 */
	@Override
	public void finish() {
		if (info)
		{
	        info = false;
	        
	        View view = findViewById(R.id.info_view);

	        Animation anim = new ScaleAnimation(1.f, 0.f, 1.f, 0.f, view.getWidth()/2f, view.getHeight()/2f);
	        anim.setDuration(animationTime);
	        anim.setInterpolator(new AccelerateDecelerateInterpolator());
	        view.setAnimation(anim);
	        view.setVisibility(View.INVISIBLE);
	        
	        ((ImageButton) findViewById(R.id.info)).setColorFilter(null);
	        
	        // The preview restarts only when the live camera view is underneath and a camera is open.
	        if (!freeze && !gallery && !picture && camera!=null)
	        	camera.startPreview ();
		}
		else if (gallery)
			onToCamera (findViewById(R.id.to_camera_from_grid));
		else if (picture)
			 onToCamera (findViewById(R.id.to_camera_from_picture));
		else
			super.finish();
	}
	
	
	/**
	 * Eases a slide with a half cosine wave between pauses at both ends.
	 */
	private class CosineInterpolator implements Interpolator
	{
		@Override
		public float getInterpolation(float input) {
			
			double value;
			
			// Inputs below 0.1 give 0 and above 0.9 give 1; between them 0.5 gives (1 - cos(π/2))
			// / 2 = 0.5 and 0.3 gives (1 - cos(π/4)) / 2 ≈ 0.146.
			value = input < 0.1f ? 0.f :
				    (input > 0.9f ? 1.f : (1 - Math.cos((input - 0.1) / 0.8 * Math.PI)) / 2);
				
			return (float) value;
		}
	}
	
	/**
	 * Translates user moves of the four bars into camera exposure, scene magnification, focus area
	 * size and freeze delay.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// Only changes by the user count, not changes made by setProgress.
		if (fromUser)
			switch (seekBar.getId()) {
			case R.id.exposure_compensation_bar:
				
				thumbs[0].setParameter (progress / 100.f);
				
				// Interpolates linearly between the camera limits and rounds; with -12 and 12,
				// progress 75 gives -3 + 9 = 6.
				params.setExposureCompensation (Math.round(minExposure * (1 - progress / 100.f) + maxExposure * (progress / 100.f)));
				
				camera.setParameters (params);
				
				break;

			case R.id.magnification_bar:
				
				// Magnification grows exponentially from 1 at progress 0 to 30 at 100; progress 50
				// gives about 5.48.
				scene.setMagnification ((float) Math.pow (30, progress / 100.f));
				
				break;
				
			case R.id.focus_area_size:
				
				// At progress 0 the size is 0.05; progress 100 gives 0.5 and 200 gives 0.95.
				scene.setFocusSize(0.05f + 0.9f * progress / 200f);
				
				break;
				
			case R.id.freeze_delay_bar:
				
				// Progress 50 gives the default 125 ms.
				freezeDelay = Math.round(progress * 2.5f);
				
				break;
			}
		
	}

	/**
	 * Touch start and stop need no handling; all work happens in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
