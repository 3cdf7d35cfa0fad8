/*
 * Draws either the live camera preview or one of two still-picture textures through a single
 * shader program, and can read the drawn frame back as a bitmap to save, share or keep as a frozen
 * image. onSurfaceCreated builds the program, looks up every uniform and creates the textures;
 * onSurfaceChanged sets the viewport and calls init to load the starting uniforms; onDrawFrame
 * then picks the camera or picture texture matrix on each frame. The setters write uniforms
 * directly, while capture, share and freeze are flags that the next onDrawFrame consumes, handing
 * its results to the UI thread through post. The two picture textures let a swipe draw the current
 * and next image side by side.
 */
package software.alralor.mastermagnifier1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer extends GLES20 implements GLSurfaceView.Renderer {

	SurfaceTexture surfaceTexture;

	/**
	 * Surface size from onSurfaceChanged, which also sets the size of the glReadPixels readback.
	 */
	int width;
	int height;
	int program = 0;
	int cameraH = 0;
	int pictureH = 0;
	int cH = 0;
	int X0H;
	int Y0H;
	int MH;
	int thicknessH;
	int ratioH;
	int showFocusH;
	int focusXH;
	int focusYH;
	int focusSizeH;
	int focusWidthH;
	int scaleH;
	int transXH;
	int isCameraH;
	int screenShotH;
	int		doubleDrawH;
	int		filterH;

	
	/**
	 * cM is the matrix uploaded to the shader; aM is the camera rotation, bM the SurfaceTexture
	 * transform and pM the picture rotation, both rotations built by setRotationMatrix.
	 */
	float[] cM = new float[16];
	float[] aM = new float[16];
	float[] bM = new float[16];
	float[] pM = new float[16];
	
	int	sourceWidth;
	int	sourceHeight;
	/**
	 * 1 selects the camera texture and 0 the picture texture; it is mirrored into the isCamera
	 * uniform.
	 */
	int		isCamera = 1;
	int picture1 = 0;
	int			picture2 = 0;		
	/**
	 * picture1 is still 0 here, so this only takes a real texture name once onSurfaceCreated
	 * assigns it.
	 */
	int			picture = picture1;
	/**
	 * capture asks the next frame to be read back; share or freeze then choose where the bitmap
	 * goes, and saving is the default.
	 */
	boolean capture = false;
	boolean share = false;
	boolean		freeze = false;	
	Bitmap bitmap;
	boolean 	doubleDraw = false;
	/**
	 * Source sizes kept per texture, so the matrices can be rebuilt for whichever texture is being
	 * drawn.
	 */
	int sourceWidth1;
	int sourceHeight1;
	int sourceWidth2;
	int sourceHeight2;
	/**
	 * previousX and nextX are the horizontal offsets of the two images while doubleDraw is on;
	 * nextX is always deltaX further than previousX.
	 */
	float previousX = 0;
	float nextX = 0;
	float deltaX = 0;
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (glGetString(GL_EXTENSIONS).contains("GL_OES_EGL_image_external")) {
		} else {
			// GL callbacks run on the renderer thread, so the message and finish are posted to the
			// UI thread; the rest of this method still runs.
			Utils.main.scene.post(new Runnable() {
				public void run() {
					Utils.main.longMessage(R.string.no_opengl_camera);
					Utils.main.finish();
				};
			});
		}

		Utils.init();

		glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		
		program = Utils.createProgram(R.raw.camera_vs, R.raw.camera_ps);
		
		cH = glGetUniformLocation(program, "cM");
  

		surfaceTexture = Utils.createCameraTexture(Utils.main.scene, Utils.main.camera, Utils.main.scene);
		picture1 = Utils.createTexture(R.drawable.cannot_load_image);
		picture2 = Utils.createTexture(R.drawable.cannot_load_image);
		
		cameraH = glGetUniformLocation(program, "camera");
		X0H = glGetUniformLocation(program, "X0");
		Y0H = glGetUniformLocation(program, "Y0");
		MH = glGetUniformLocation(program, "M");
		thicknessH = glGetUniformLocation(program, "thickness");
		ratioH = glGetUniformLocation(program, "ratio");
		showFocusH = glGetUniformLocation(program, "showFocus");
		focusXH = glGetUniformLocation(program, "focusX");
		focusYH = glGetUniformLocation(program, "focusY");
		focusSizeH = glGetUniformLocation(program, "focusSize");
		focusWidthH = glGetUniformLocation(program, "focusWidth");
		scaleH = glGetUniformLocation(program, "scale");
		transXH = glGetUniformLocation(program, "transX");
		isCameraH = glGetUniformLocation(program, "isCamera");
		screenShotH = glGetUniformLocation(program, "screenShot");
		pictureH = glGetUniformLocation(program, "picture");
		filterH = glGetUniformLocation(program, "filter");
		
		// glUniform calls affect only the current program, so it must be made current before the
		// uniforms below are set.
		glUseProgram(program);
		
		Utils.uniformCameraTexture(cameraH);
		glUniform1i(isCameraH, isCamera);
		glUniform1i(screenShotH, 0);
		picture = picture1;
		Utils.uniformTexture(pictureH, picture);
		
		if (Utils.main.picture)
			if (Utils.main.lastPosition >= 0)
				setPicture(Utils.main.imageAdapter.getFullBitmap(Utils.main.lastPosition));
		
		// Runs after the picture branch, so a frozen image replaces any gallery picture loaded
		// above.
		if (Utils.main.freezeState == 2)
			setPicture(readFreezedBitmap());
	}

	/**
	 * Reloads the uniforms from the SceneView state; it is called on every surface change.
	 */
	public void init() {
		SceneView s = Utils.main.scene;
		glUniform1f(X0H, s.offsetX);
		glUniform1f(Y0H, s.offsetY);
		glUniform1f(MH, s.zoom);
		glUniform1f(focusXH, 0);
		glUniform1f(focusYH, 0);
		glUniform1f(focusSizeH, s.focusSize);
		glUniform1f(focusWidthH, 3f / 200f);
		glUniform1f(scaleH, 1f);
		glUniform1f(transXH, 0f);
		glUniform1i(showFocusH, 0);
		glUniform1f(ratioH, s.ratio);
		glUniform1f(thicknessH, 3f / 200f);
		glUniform1i(filterH, 0);
		setRotationMatrix(s.cameraPhi, s.width, s.height);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		glViewport(0, 0, width, height);
		init();
	}

	public void onDrawFrame(GL10 gl) {
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
		if  (isCamera ==  1) {
			// updateTexImage latches the newest camera frame, and its transform is combined with
			// the rotation in aM.
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(bM);
			Matrix4.multiplyMM(cM, 0, bM, 0, aM, 0);		
		}
		else
			Matrix4.assignMM(cM,  0,  pM,  0);	
		glUniformMatrix4fv(cH, 1, false, cM, 0);
				
		if (capture) {
			if (!share) {
				// The screenShot uniform is raised only when saving, not when sharing, so the
				// saved frame is drawn with the shader's screenshot setting.
				glUniform1i(screenShotH, 1);
			}
		}

		// Each of the two draws takes its own texture, offset and source size, and pM is rebuilt
		// for it. After the second draw, sourceWidth, sourceHeight and pM describe the other
		// texture rather than the current one.
		if (doubleDraw)	{
			glUniform1f(transXH, previousX);
			Utils.uniformTexture(pictureH, picture);
			sourceWidth = (picture == picture1)?sourceWidth1:sourceWidth2;
			sourceHeight = (picture == picture1)?sourceHeight1:sourceHeight2;
			setRotationMatrix(Utils.main.scene.cameraPhi, Utils.main.scene.width, Utils.main.scene.height);
			Matrix4.assignMM(cM,  0,  pM,  0);	
			glUniformMatrix4fv(cH, 1, false, cM, 0);
			glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
			
			glUniform1f(transXH, nextX);
			Utils.uniformTexture(pictureH, (picture == picture1)? picture2 : picture1);
			sourceWidth = (picture == picture1)?sourceWidth2:sourceWidth1;
			sourceHeight = (picture == picture1)?sourceHeight2:sourceHeight1;
			setRotationMatrix(Utils.main.scene.cameraPhi, Utils.main.scene.width, Utils.main.scene.height);
			Matrix4.assignMM(cM,  0,  pM,  0);	
			glUniformMatrix4fv(cH, 1, false, cM, 0);
			glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		}
		else
			glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		
		if (capture) {
			capture = false;
			// Read back after the draw but before the frame is shown, so the bitmap holds what was
			// just rendered.
			bitmap = createBitmapFromGLSurface();
			if (share) {
				share = false;
				Utils.main.scene.post(new Runnable() {
					public void run() {
						Utils.main.share(bitmap);
					};
				});			
			}
			else if (freeze) {
				freeze = false;
				Utils.main.scene.post(new Runnable() {
					public void run() {
						writeFreezedBitmap(bitmap);
					};
				});				
			}
			else {
				// Draws again with the screenshot setting off, so the frame that appears on screen
				// is drawn normally.
				glUniform1i(screenShotH, 0);
				glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
				Utils.main.scene.post(new Runnable() {
					public void run() {
						Utils.main.savePicture(bitmap, " Screen");
					};
				});
			}
		}
	}

	/**
	 * The width and height parameters are the scene size and hide the surface size fields. n takes
	 * the smaller fit ratio, so the tighter axis spans exactly half the texture range around 0.5.
	 * Example with phi 0, source 1280x720 and scene 1080x1920: the ratios are 1.185 and 0.375, so
	 * n is 0.375, aM[5] is 0.5 and aM[0] is about 0.158. pM swaps the sine and cosine terms, which
	 * turns the picture a further quarter turn.
	 */
	public void setRotationMatrix(int cameraPhi, int width, int height) {
		Matrix4.setIdentityM(aM, 0);
		float phi = (float) (cameraPhi * Math.PI / 180);
		float C = (float) Math.cos(phi);
		float S = (float) Math.sin(phi);
		float ws = sourceWidth;
		float hs = sourceHeight;
		float n = Math.min(Math.abs(ws * C + hs * S) / width, Math.abs(hs * C - ws * S) / height);
		aM[0] = width * n / ws / 2f * C;
		aM[1] = width * n / hs / 2f * S;
		aM[4] = -n * height / ws / 2f * S;
		aM[5] = height * n / hs / 2f * C;
		aM[12] = 0.5f;
		aM[13] = 0.5f;
		Matrix4.setIdentityM(pM, 0);
		float p = Math.min(Math.abs(ws * S + hs * C) / width, Math.abs(hs * S - ws * C) / height);
		pM[0] = width * p / ws / 2f * S;
		pM[1] = width * p / hs / 2f * C;
		pM[4] = height * p / ws / 2f * C;
		pM[5] = -p * height  / hs / 2f * S;
		pM[12] = 0.5f;
		pM[13] = 0.5f;
	}
	
	public void setPosition(float X0, float Y0) {
		glUniform1f(X0H, X0);
		glUniform1f(Y0H, Y0);
	}

	public void setMagnification(float M) {
		glUniform1f(MH, M);
	}

	public void setThickness(float thickness) {
		glUniform1f(thicknessH, thickness);
	}
	
	/**
	 * When showFocus is not 1, only the flag changes and the earlier focus coordinates stay in the
	 * uniforms.
	 */
	public void showFocus(int showFocus, float focusX, float focusY) {
		glUniform1i(showFocusH, showFocus);
		if (showFocus == 1) {
			glUniform1f(focusXH, focusX);
			glUniform1f(focusYH, focusY);
		}
	}

    public void setFocusSize(float focusSize) {
		glUniform1f(focusSizeH, focusSize);
	}

	/**
	 * A null bitmap returns to camera mode and gives every size slot the camera size. Otherwise
	 * the bitmap is uploaded into the current texture, and its size is recorded in that texture's
	 * slot.
	 */
	public void setPicture(Bitmap bitmap) {
		if (bitmap == null) {
			sourceWidth = Utils.main.cameraWidth;
			sourceHeight = Utils.main.cameraHeight;
			sourceWidth1 = sourceWidth;
			sourceHeight1 = sourceHeight;
			sourceWidth2 = sourceWidth;
			sourceHeight2 = sourceHeight;
			setRotationMatrix(Utils.main.scene.cameraPhi, Utils.main.scene.width, Utils.main.scene.height);
			isCamera = 1;
			glUniform1i(isCameraH, isCamera);
		}
		else {
			sourceWidth = bitmap.getWidth();
			sourceHeight = bitmap.getHeight();
			setRotationMatrix(Utils.main.scene.cameraPhi, Utils.main.scene.width, Utils.main.scene.height);
			Utils.changeTexture(picture, bitmap);
			isCamera = 0;
			glUniform1i(isCameraH, isCamera);
			if (picture == picture1) { 
				sourceWidth1 = sourceWidth;
				sourceHeight1 = sourceHeight;
			}
			else {
				sourceWidth2 = sourceWidth;
				sourceHeight2 = sourceHeight;
				
			}
		}
	}

	
	/**
	 * Loads the next image into the texture that is not current, so it can be drawn beside the
	 * current one.
	 */
	public void setDoubleDraw(float deltaX, Bitmap next) {
		doubleDraw = true;
		this.deltaX = deltaX;
		Utils.changeTexture((picture == picture1)? picture2 : picture1, next);
		sourceWidth = next.getWidth();
		sourceHeight = next.getHeight();
		if (picture == picture1) {
			sourceWidth2 = sourceWidth;
			sourceHeight2 = sourceHeight;
		}
		else {
			sourceWidth1 = sourceWidth;
			sourceHeight1 = sourceHeight;
		}
		setRotationMatrix(Utils.main.scene.cameraPhi, Utils.main.scene.width, Utils.main.scene.height);
	}

	public void releaseDoubleDraw() {
		doubleDraw = false;
	}

	/**
	 * Switches the current texture and its size. The matrices are rebuilt only by the next double
	 * draw or by setPicture.
	 */
	public void swapPicture() {
		picture = (picture == picture1)? picture2 : picture1;
		sourceWidth = (picture == picture1)?sourceWidth1:sourceWidth2;
		sourceHeight = (picture == picture1)?sourceHeight1:sourceHeight2;
	}

	/**
	 * The arrays are allocated outside the try, so an OutOfMemoryError from them reaches the
	 * caller, while exceptions thrown during readback make the method return null.
	 */
	private Bitmap createBitmapFromGLSurface() throws OutOfMemoryError {
		int bitmapBuffer[] = new int[width * height];
		int bitmapSource[] = new int[width * height];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		((Buffer) intBuffer).position(0);
		Bitmap bmp = null;
		try {
			glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, intBuffer);
			// swap red and blue channels and rotate the frame by 90 degrees
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					int texturePixel = bitmapBuffer[i * width + j];
					// The bytes come back in RGBA order, so the red and blue bytes are exchanged
					// to match ARGB_8888.
					int blue = texturePixel >> 16 & 0xff;
					int red = (texturePixel << 16) & 0x00ff0000;
					int pixel = texturePixel & 0xff00ff00 | red | blue;
					// Rows are read bottom to top. With width 2 and height 3, source (0,0) goes to
					// index 5 and (0,1) to index 2 of a bitmap that is height pixels wide.
					bitmapSource[(width * height - i - height * j) - 1] = pixel;
				}
			}
		} catch (Exception e) {
			return bmp;
		}
		bmp = Bitmap.createBitmap(bitmapSource, height, width, Bitmap.Config.ARGB_8888);
		return bmp;
	}

	public 	Bitmap	readFreezedBitmap() {
		String	pathToDirectory = Utils.main.imageAdapter.pathToDirectory;
		String	path = pathToDirectory + File.separator + "last_freezed_image.jpg"; 
	    Bitmap bitmap = null;  
	    try {  
	    	// If decodeFile fails with OutOfMemoryError the result is null; if the rotation fails,
	    	// the decoded bitmap is returned without rotation.
	    	bitmap  = BitmapFactory.decodeFile(path);  
	    	// A missing or unreadable file gives null, and setPicture falls back to the camera.
	    	if (bitmap == null) return null;
	        Matrix matrix = new Matrix();  
	        matrix.setRotate(90);  
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() , bitmap.getHeight(), matrix, true);  
	    }
	    catch(OutOfMemoryError e) {  
	    }
		return bitmap;
	}
	
	/**
	 * Overwrites the same file that readFreezedBitmap decodes. It is run through post, so the
	 * Toast on failure is shown from the UI thread.
	 */
	public	void	writeFreezedBitmap(Bitmap	bitmap) {
		String	pathToDirectory = Utils.main.imageAdapter.pathToDirectory;
		String	path = pathToDirectory + File.separator + "last_freezed_image.jpg"; 
		File	imagePath = new File(path);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			try { if (fos != null) fos.close(); } catch (Exception e2) {}
			Toast toast = Toast.makeText(Utils.main, R.string.write_error, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	public void setScale(float scale) {
		glUniform1f(scaleH, scale);
	}

	public void setTransX(float transX) {
		// During a double draw, the offsets are stored for the next frame. For example, with
		// deltaX 1 and transX -0.3, previousX is -0.3 and nextX is 0.7.
		if (doubleDraw) {
			previousX = transX;
			nextX = deltaX + transX;
		}
		else
			glUniform1f(transXH, transX);
	}

	public void setFilter(int filter) {
		glUniform1i(filterH, filter);
	}

}
