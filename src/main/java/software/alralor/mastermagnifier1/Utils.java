package software.alralor.mastermagnifier1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Extends GLES20 only so its static GL calls can be written without a prefix. Every GL call here
 * needs a current GL context on the calling thread.
 */
public class Utils extends GLES20 {
	
	static MainActivity main=null;					//Main application instance
	
	static void setMain(MainActivity mainActivity) {
		main=mainActivity;
		// Resets texture unit numbering, so textures created before this call would clash with new
		// ones.
		numTex=0;
        DisplayMetrics dms = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getMetrics(dms);
        screenWidth=dms.widthPixels;
        screenHeight=dms.heightPixels;
	}
		
	// ------------------------------------------- VERTEX BUFFER --------------------------------------------- //
	static boolean showStatus=true;
    public static int screenWidth;
    public static int screenHeight;
	public static int numTex=0;						//The next texture number to use
	public static final int maxTex=256;				//The maximum textures available
	static int maxVx=3456;							//Max vertices in vertex buffer

    static FloatBuffer basicVx;
    static int locVxPos=0;	
    static float vx[];
    static int textureWidth=0;
    static int textureHeight=0;	
	static void init() {
		// Each vertex holds its own index as a single float (0, 1, 2, ... maxVx-1), so shaders can
		// compute positions from vxPos.
		vx = new float[maxVx];
		// Fill the array with a vertex
		for (int n =0; n<maxVx;n++) {
			vx[n]=n;
		};

		// A basic vertex		
		basicVx = ByteBuffer.allocateDirect(vx.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		basicVx.put(vx).position(0);
		// One float per vertex from client memory at attribute 0. The buffer must be direct and in
		// native order for GL to read it.
		glVertexAttribPointer(locVxPos,1,GLES20.GL_FLOAT,false,0,basicVx);
		glEnableVertexAttribArray(locVxPos);
	}
	
	//Should be used from the application to read the shader to a string
	public static String readTextFileFromRawResource(final int resourceId) {
		final InputStream inputStream = main.getResources().openRawResource(resourceId);
		final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		final StringBuilder body = new StringBuilder();
		try {
			while ((line = bufferedReader.readLine()) != null) {
				body.append(line);
				// readLine drops line ends. They are put back so preprocessor lines stay separate
				// and error line numbers match the resource.
				body.append('\n');
			}
		} catch (IOException e) {
			// A read failure returns null, which is then passed on as shader source.
			return null;
		} finally {
			try { bufferedReader.close(); } catch (IOException e) {}
		}
		return body.toString();		
	}

	// Compiles the shading program from resources
	public static int compileProgram(int vResource, int fResource) {
	
		final String vShaderCode = readTextFileFromRawResource(vResource);
		int vertexShader = glCreateShader(GL_VERTEX_SHADER);
		glShaderSource(vertexShader, vShaderCode);
		glCompileShader(vertexShader);
		if (showStatus) {
			String vShaderName = main.getResources().getResourceEntryName(vResource);
			int[] compileStatus = new int[1];
			glGetShaderiv(vertexShader, GL_COMPILE_STATUS, compileStatus, 0);
			if (compileStatus[0]==GL_TRUE) 
				Log.d("Hejsan",vShaderName+": Compilation successful");
			else 
			if (compileStatus[0]==GL_FALSE) 
				Log.d("Hejsan",vShaderName+": Compilation failed");
			if (compileStatus[0]==GL_FALSE) Log.d("Hejsan",glGetShaderInfoLog(vertexShader));
		}
			
		final String fShaderCode = readTextFileFromRawResource(fResource);
		int fragmentShader = glCreateShader(GL_FRAGMENT_SHADER);
		glShaderSource(fragmentShader, fShaderCode);
		glCompileShader(fragmentShader);
		if (showStatus) {
			String fShaderName = main.getResources().getResourceEntryName(fResource);
			int[] compileStatus = new int[1];
			glGetShaderiv(fragmentShader, GL_COMPILE_STATUS, compileStatus, 0);
			if (compileStatus[0]==GL_TRUE) 
				Log.d("Hejsan",fShaderName+": Compilation successful");
			else 
			if (compileStatus[0]==GL_FALSE) 
				Log.d("Hejsan",fShaderName+": Compilation failed");
			if (compileStatus[0]==GL_FALSE) Log.d("Hejsan",glGetShaderInfoLog(fragmentShader));
		}
		
		int progHandle = glCreateProgram();																							// Create the program and attach the shaders
		glAttachShader(progHandle, vertexShader);
		glAttachShader(progHandle, fragmentShader);
		// GL only marks attached shaders for deletion. They are freed when the program is deleted.
		glDeleteShader(vertexShader);
		glDeleteShader(fragmentShader);
	    return progHandle;

	} 

	// Link program and check for errors
	public static int linkProgram(int progHandle) {
		glLinkProgram(progHandle);
		if (showStatus) {
			int[] linkStatus = new int[1];
			glGetProgramiv(progHandle, GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0]==GL_TRUE) 
				Log.d("Hejsan","Link successful");
			else 
			if (linkStatus[0]==GL_FALSE) 
				Log.d("Hejsan","Link failed");
			if (linkStatus[0]==GL_FALSE) Log.d("Hejsan",glGetProgramInfoLog(progHandle));
		}
		return progHandle;
	}

	// Create a program from shader resources
	public static int createProgram(int vResource, int fResource) {

	    int progHandle=compileProgram(vResource,fResource);
		// The attribute binding only takes effect at link time, so it must come between compile
		// and link. It matches locVxPos used in init.
		glBindAttribLocation(progHandle, locVxPos, "vxPos");

	    return linkProgram(progHandle);
		
	}		
	
	// --------------------------------------------- TEXTURE SECTION ------------------------------------------------------
	  
	public static int createTexture(int resource) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		// Keeps the bitmap at its stored pixel size instead of scaling it to screen density.
		options.inScaled=false;
    	Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), resource, options);
    	return createTexture(bitmap);
	}

	public static int createTexture(String path) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inScaled=false;
    	Bitmap bitmap = BitmapFactory.decodeFile(path, options);
    	return createTexture(bitmap);
	}

	// Create a texture
	public static int createTexture(Bitmap bitmap) {
    	// Uses the unit numTex before the increment on return, so the unit matches the one encoded
    	// in the returned number.
    	glActiveTexture(GL_TEXTURE0+numTex);
		int[]iTemp=new int[1];
		glGenTextures(1,iTemp,0);
		glBindTexture(GL_TEXTURE_2D, iTemp[0]);
		// OpenGL ES 2.0 samples a texture whose sides are not powers of two only with clamped
		// wrap; with repeat it is incomplete and reads black.
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_NEAREST);
		glTexParameteri(GLES20.GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_NEAREST);
		// An image that could not be decoded leaves the texture empty.
		if (bitmap != null) {
	    	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// These hold the size of the most recently created texture only.
			textureWidth=bitmap.getWidth();
			textureHeight=bitmap.getHeight();
		}
    	// Packs the texture unit and the GL name into one int: unit = value / maxTex, name = value
    	// % maxTex. For example, unit 2 with name 5 gives 5 + 2*256 = 517, and 517 / 256 = 2, 517
    	// % 256 = 5. This only round-trips while the GL name is below maxTex.
    	return iTemp[0]+(numTex++)*maxTex;
	}
	
	public static int createTextureWithMipmap(int resource) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inScaled=false;
    	Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), resource, options);
    	return createTextureWithMipmap(bitmap);
	}
	
	public static int createTextureWithMipmap(String path) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inScaled=false;
    	Bitmap bitmap = BitmapFactory.decodeFile(path, options);
    	return createTextureWithMipmap(bitmap);
	}
	
	public static int createTextureWithMipmap(Bitmap bitmap) {
    	glActiveTexture(GL_TEXTURE0+numTex);
		int[]iTemp=new int[1];
		glGenTextures(1,iTemp,0);
		glBindTexture(GL_TEXTURE_2D, iTemp[0]);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		glTexParameteri(GLES20.GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_LINEAR_MIPMAP_LINEAR);
		glTexParameteri(GLES20.GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_NEAREST);
		// An image that could not be decoded leaves the texture empty.
		if (bitmap != null) {
	    	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	    	// Level 0 must be uploaded before mipmaps can be generated from it. In OpenGL ES 2.0 this
	    	// needs power-of-two dimensions.
	    	glGenerateMipmap(GL_TEXTURE_2D);
	        textureWidth=bitmap.getWidth();
			textureHeight=bitmap.getHeight();
		}
    	return iTemp[0]+(numTex++)*maxTex;
	}
	
	// Change an existing texture
	public static void changeTexture(int tNumber,Bitmap bitmap) {
		// The decode calls return null when the image cannot be decoded, which is what this
		// catches.
		if (bitmap == null) {
			error("Not enough memory to make bitmap!");
		} else {
			// Callers must pass the packed number from createTexture. Dividing by maxTex recovers
			// the unit and the remainder recovers the GL name.
			glActiveTexture(GL_TEXTURE0+tNumber/maxTex);
			glBindTexture(GL_TEXTURE_2D, tNumber%maxTex);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		};
	}
	
	// Change an existing texture
	public static void changeTexture(int tNumber, int resource) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inScaled=false;
		Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), resource, options);
		changeTexture(tNumber,bitmap);
	};
	
		// Change an existing texture from file
	public static void changeTexture(int tNumber, String path) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inScaled=false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		changeTexture(tNumber,bitmap);
	};

	// Delete a texture
	public static void deleteTexture(int tNumber) {
		boolean before=glIsTexture(tNumber%maxTex);
		glDeleteTextures(1,new int[]{tNumber%maxTex},0);
		boolean after=glIsTexture(tNumber%maxTex);
		// numTex only drops when the texture existed, is gone after the delete and held the last
		// unit handed out, so no live texture's unit is handed out again. Deleting twice, or
		// deleting an unknown number, leaves the count alone.
		if ((before) && (!after) && tNumber/maxTex==numTex-1) numTex--;
	};	
	
	public static void uniformTexture(int H, int tNumber) {
		// The sampler uniform takes the unit index, not the GL name, so the same unit is made
		// active before binding.
		glUniform1i(H,tNumber/maxTex);
		glActiveTexture(GL_TEXTURE0+(tNumber/maxTex));
		glBindTexture(GL_TEXTURE_2D, tNumber%maxTex);

	}
	
//---------------------------------------------------- CAMERA TEXTURE ---------------------------------------------------------------------	
	
	static final int GL_TEXTURE_EXTERNAL_OES=0x8D65;
	public static SurfaceTexture createCameraTexture(GLSurfaceView view) {
		if (showStatus) {												//Show the extension for external
		if (glGetString(GL_EXTENSIONS).contains("GL_OES_EGL_image_external"))
			Log.d("Hejsan","GL_OES_EGL_image_external extension is available!");
		else
			Log.d("Hejsan","GL_OES_EGL_image_external extension is not available!");
		}

        glActiveTexture(GL_TEXTURE0+numTex);
		int[] iTemp=new int[1];
		glGenTextures(1, iTemp,0);
		SurfaceTexture textureCamera;
		textureCamera =  new SurfaceTexture(iTemp[0]);                  //Use this texture for the camera picture
		textureCamera.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			public void onFrameAvailable(SurfaceTexture s) {
				// Each new camera frame asks the view to redraw. This drives rendering when the
				// view only renders on request.
				view.requestRender();
			}
		});
        cameraTexture=iTemp[0]+(numTex++)*maxTex;
        return textureCamera;
	}
	
	// Creates a camera texture and starts the preview - and generates redraw on new pictures
	public static SurfaceTexture createCameraTexture(GLSurfaceView view,Camera camera) {
	
		if (showStatus) {												//Show the extension for external

		if (glGetString(GL_EXTENSIONS).contains("GL_OES_EGL_image_external"))
			Log.d("Hejsan","GL_OES_EGL_image_external extension is available!");
		else
			Log.d("Hejsan","GL_OES_EGL_image_external extension is not available!");
		}

        glActiveTexture(GL_TEXTURE0+numTex);
		int[] iTemp=new int[1];
		glGenTextures(1, iTemp,0);
		SurfaceTexture textureCamera;
		textureCamera =  new SurfaceTexture(iTemp[0]);                  //Use this texture for the camera picture
		textureCamera.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			public void onFrameAvailable(SurfaceTexture s) {
				view.requestRender();
			}
		});
          
		try {															//This is to set up the camera texture with the camera
			camera.setPreviewTexture(textureCamera);
			camera.startPreview();
			if (showStatus) Log.d("Hejsan","Camera started preview OK");				
        } catch (Exception ex) {
        	if (showStatus) Log.d("Hejsan","Camera error: "+ex);
        }		
        // Assigned after the preview starts, so cameraTexture always refers to the latest camera
        // texture. Earlier ones are only reachable through their packed numbers.
        cameraTexture=iTemp[0]+(numTex++)*maxTex;
        return textureCamera;
	}

	// Creates a camera texture and starts the preview - the given listener is called on new pictures
	public static SurfaceTexture createCameraTexture(GLSurfaceView view,Camera camera, SurfaceTexture.OnFrameAvailableListener listener) {
	
		if (showStatus) {												//Show the extension for external

		if (glGetString(GL_EXTENSIONS).contains("GL_OES_EGL_image_external"))
			Log.d("Hejsan","GL_OES_EGL_image_external extension is available!");
		else
			Log.d("Hejsan","GL_OES_EGL_image_external extension is not available!");
		}

        glActiveTexture(GL_TEXTURE0+numTex);
		int[] iTemp=new int[1];
		glGenTextures(1, iTemp,0);
		SurfaceTexture textureCamera;
		textureCamera =  new SurfaceTexture(iTemp[0]);                  //Use this texture for the camera picture
		textureCamera.setOnFrameAvailableListener(listener);
          
		try {															//This is to set up the camera texture with the camera
			camera.setPreviewTexture(textureCamera);
			camera.startPreview();
			if (showStatus) Log.d("Hejsan","Camera started preview OK");				
        } catch (Exception ex) {
        	if (showStatus) Log.d("Hejsan","Camera error: "+ex);
        }		
        cameraTexture=iTemp[0]+(numTex++)*maxTex;
        return textureCamera;
	}

	/**
	 * Holds a packed number in the same unit/name form that createTexture returns.
	 */
	static int cameraTexture=0;												//The number of the camera texture
	
	public static void uniformCameraTexture(int H) {
        glUniform1i(H, cameraTexture/maxTex);  
		glActiveTexture(GL_TEXTURE0+(cameraTexture/maxTex));
		// Camera frames must be bound to the external target, not GL_TEXTURE_2D. Filtering and
		// wrap are set again on every call.
		glBindTexture(GL_TEXTURE_EXTERNAL_OES, cameraTexture%maxTex);
		glTexParameterf(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_WRAP_S,GL_REPEAT);
		glTexParameterf(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_WRAP_T,GL_REPEAT);
		glTexParameteri(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_MIN_FILTER,GL_NEAREST);
		glTexParameteri(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_MAG_FILTER,GL_NEAREST);
	}

	public static void uniformCameraTexture(int H,int textureNumber) {
        glUniform1i(H, textureNumber/maxTex);  
		glActiveTexture(GL_TEXTURE0+(textureNumber/maxTex));
		glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureNumber%maxTex);
		glTexParameterf(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_WRAP_S,GL_REPEAT);
		glTexParameterf(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_WRAP_T,GL_REPEAT);
		glTexParameteri(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_MIN_FILTER,GL_NEAREST);
		glTexParameteri(GL_TEXTURE_EXTERNAL_OES,GL_TEXTURE_MAG_FILTER,GL_NEAREST);
	}
	
	
//---------------------------------------------------- DEPTH TEXTURE ---------------------------------------------------------------------	

	public static boolean testDepthTextureExtension() {							
		boolean extensionOK;
		if (glGetString(GL_EXTENSIONS).contains("OES_depth_texture"))
			{	
			if (showStatus) Log.d("Hejsan","OES_depth_texture extension is available!");
			extensionOK=true;															
			} else {
			extensionOK=false;
			if (showStatus) Log.d("Hejsan","OES_depth_texture extension is not available!");
			}
		return extensionOK;
	}


	// Creates a depth texture and gives back the framebuffer number
	public static int createDepthTexture(int tNumber,int width,int height) {

		if (showStatus) {												//Show the extension for external

		if (glGetString(GL_EXTENSIONS).contains("OES_depth_texture"))
			Log.d("Hejsan","OES_depth_texture extension is available!");
		else
			Log.d("Hejsan","OES_depth_texture extension is not available!");
		}

		int[]iTemp=new int[1];
		int[]frameTexture=new int[1];
		
		// tNumber here is a raw texture unit, not a packed number, and numTex is not advanced.
		glActiveTexture(GL_TEXTURE0+tNumber);
		
		// Create depth map texture
		glGenTextures(1,frameTexture,0);
		glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);

		// Set up texture
		glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_DEPTH_COMPONENT, width, height, 0, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_INT,null);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
		glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);

		// Create framebuffer
		glGenFramebuffers(1, iTemp,0);
		glBindFramebuffer(GLES20.GL_FRAMEBUFFER, iTemp[0]);

		// Attach the depth texture to the framebuffer
		glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,GLES20.GL_TEXTURE_2D, frameTexture[0], 0);

		// Check status, while the new framebuffer is still bound
		if (showStatus) Log.d("Hejsan","DepthTexture "+(glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)==GLES20.GL_FRAMEBUFFER_COMPLETE?"OK":"FAIL"));

		// The default framebuffer is restored, so the caller gets only the framebuffer name. The
		// depth texture name is not returned.
		glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		return iTemp[0];
	}


	// Create a framebuffer plus texture - just provide the width and height, returns the buffer number with the texture number
	public static int[] createTextureBuffer(int width,int height,boolean depth) {
		
		int[]iTemp=new int[1];
		int[]frameTexture=new int[1];
		
		// Create new color framebuffer
		glGenFramebuffers(1, iTemp,0);	
		glBindFramebuffer(GLES20.GL_FRAMEBUFFER, iTemp[0]);			

		// Create texture
		glGenTextures(1,frameTexture,0);
		glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);

		//Set up texture
		glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
		glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
		// Clamped, so a screen-sized texture whose sides are not powers of two is complete.
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Allocates an empty RGBA image of the requested size for rendering into.
		glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
		if (depth) {
			int[]renderTexture=new int[1];
			// The depth attachment is a renderbuffer, so depth cannot be sampled later, unlike
			// createDepthTexture.
			glGenRenderbuffers(1,renderTexture,0);
			glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderTexture[0]);
			glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);
			glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,renderTexture[0]);
		}

		if (showStatus) Log.d("Hejsan","DepthTexture "+(glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)==GLES20.GL_FRAMEBUFFER_COMPLETE?"OK":"FAIL"));
			
		// Returns {framebuffer, texture} as raw GL names, not packed numbers. The framebuffer is
		// left bound.
		return new int[]{iTemp[0],frameTexture[0]};
	}
	
	public static int[] createTextureBuffer(int width,int height) {
		return createTextureBuffer(width,height,false);
	}
	
	// Create a framebuffer with color and depth render buffers - just provide the width and height, returns the framebuffer number
	public static int createDepthRenderer(int width,int height) {
		int[]iTemp=new int[1];
		int[]renderTexture=new int[1];
		
		// Create new color framebuffer
		glGenFramebuffers(1, iTemp,0);	
		glBindFramebuffer(GLES20.GL_FRAMEBUFFER, iTemp[0]);			

		// Attach color render buffer
		glGenRenderbuffers(1,renderTexture,0);
		glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderTexture[0]);
		// OpenGL ES 2.0 colour renderbuffers take GL_RGBA4, GL_RGB5_A1 or GL_RGB565, not GL_RGBA.
		glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGBA4, width, height);
		glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER,renderTexture[0]);

		// Attach depth render buffer
		glGenRenderbuffers(1,renderTexture,0);
		glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderTexture[0]);
		glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
		glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,renderTexture[0]);

		if (showStatus) Log.d("Hejsan","DepthBuffer "+(glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)==GLES20.GL_FRAMEBUFFER_COMPLETE?"OK":"FAIL"));
			
		// The new framebuffer stays bound when this returns.
		return iTemp[0];
	}

	public static void error(String what) {
		// Uses main as the context, so setMain must have been called first.
		Toast.makeText(main,what, Toast.LENGTH_SHORT).show();
	}


}
