/*
 * Streams preview frames from the legacy android.hardware.Camera into the native mcl layer through
 * a singleton SurfaceView. Init opens camera 0, binds it to an offscreen SurfaceTexture, picks a
 * preview size and queues one of two callback buffers. Start then begins the preview and notifies
 * the listener, Stop pauses it, and Release closes everything and drops the singleton. The camera,
 * texture, listener and singleton are static, and the calls that open, start, stop or release the
 * camera hold sLock. The SurfaceHolder callbacks drive Init, Start and Release from the view's
 * surface lifecycle.
 */
package com.syviria.mcl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syviria.mclswig.mcl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class mclCamera
	extends SurfaceView
	implements Camera.PreviewCallback, SurfaceHolder.Callback
{
	private SurfaceHolder mHolder;
	/**
	 * Shared by every instance; null means no camera is open. Guarded by sLock.
	 */
	static private Camera mCamera;
	static private SurfaceTexture Tex;
	private static IMXRCameraListener camListener;
	private static mclCamera myMCLCamera;
	/**
	 * Two preview buffers that alternate as callback buffers; reallocated by Init and chageFacing
	 * for the chosen size.
	 */
	private byte[][] camData=null;
	/**
	 * Index, 0 or 1, of the buffer most recently handed to the camera.
	 */
	private int	     camDataBufferID = 0;
	
	private mclSize	CamSizeDesired = new mclSize();
	private mclSize	CamSizeActual = new mclSize();
	
	/**
	 * Set by Start and cleared by Stop, Release and chageFacing; together with
	 * mCanSupportAutoFocus it gates autoFocus.
	 */
	private static boolean mIsReadyForAutoFocus;
	private static boolean mCanSupportAutoFocus;
	
	/**
	 * Last requested size, kept so Start can call Init when no camera is open.
	 */
	private static int width = 640;
	private static int height = 480;
	private static Object sLock = new Object();
	public static boolean isCameraWorking()
	{
		synchronized(sLock)
		{
			return null != mCamera;
		}
	}
	/**
	 * Registers itself for surface callbacks; instances come only from getInstance.
	 */
	private mclCamera(Context context)
	{
        super(context);
		Log.i( "libmcl", "CamLayer" );
		mHolder = getHolder();
        mHolder.addCallback(this);
	}
	
	/**
	 * Returns a fixed string without querying the camera.
	 */
	public static String GetSupportedResolutions()
	{
		
		Log.i( "libmcl", "CamLayer GetSupportedResolutions" );
		
		return "test";
	}
	
	/**
	 * The context is used only when no instance exists yet. Release nulls myMCLCamera when it
	 * closes a camera, so the next call builds a new view.
	 */
	public static mclCamera getInstance( Context context)
	{
		if (myMCLCamera == null)
		{
			myMCLCamera = new mclCamera(context);
		}
		return myMCLCamera;
	}
	
	public void Init(int desiredWidth, int desiredHeight)
	{
		Log.i( "libmcl", "CamLayer Init" );
		synchronized (sLock)
		{
			// Closing any open camera first lets Init be called again, for example to change size.
			if( mCamera != null ) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				if (Tex != null)
					Tex.release();
				Tex = null;
				mCamera.release();
				mCamera = null;
			}
			
			width = desiredWidth;
			height = desiredHeight;
			CamSizeDesired.Set(width, height);
			
			try
			{
				mCamera = Camera.open(0);
			} catch (RuntimeException ex)
			{
				if (null != camListener)
				{
					camListener.onCameraOpenFailed(ex.getMessage());
				}
				// sLock is reentrant, so Release can run while Init holds it.
				Release();
				return;
			}
			
			if(mCamera!=null)
			{
				if (Build.VERSION.SDK_INT>=14) 
				{
					try {
						    // The preview goes to an offscreen texture, so frames arrive through
						    // the callback without this view's surface being attached to the
						    // camera.
						    Tex = new SurfaceTexture(-1);
						    mCamera.setPreviewTexture(Tex);
					} catch (IOException ex) 
					{
						if (null != camListener)
						{
							camListener.onCameraOpenFailed(ex.getMessage());
						}
						// Here the camera is already open, so Release closes it and drops the
						// singleton before returning.
						Release();
						return;
					}
				}			
			}
			else
			{
				return;
			}
	
			
			// If no supported size is at least the desired size, the camera's current preview
			// size is used.
			CamSizeActual = InitGetBestCameraDimemsions(CamSizeDesired);
			Log.i( "libmcl", "CamLayer Desired Size: " + CamSizeDesired.Width + "x" + CamSizeDesired.Height);
			Log.i( "libmcl", "CamLayer Actual Size: " + CamSizeActual.Width + "x" + CamSizeActual.Height);
			// Each buffer is W*H*2 bytes; at 640x480 that is 614400.
			camData = new byte		[2]	[CamSizeActual.Width*CamSizeActual.Height*2];
					
            Camera.Parameters params = mCamera.getParameters();
			params.setPreviewSize(CamSizeActual.Width, CamSizeActual.Height);
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
				mCanSupportAutoFocus = true;
			}
			mCamera.setParameters(params);
	        
	        // Only buffer 0 is queued; onPreviewFrame queues the other after each frame. The
	        // preview is not started here; Start does that.
	        mCamera.addCallbackBuffer(camData[camDataBufferID]);
	        mCamera.setPreviewCallbackWithBuffer(this);
		}	
	}
	
	
	// Picks the supported preview size closest to the desired one that is at least as large in both dimensions;
	// when none is, the current preview size.
	public mclSize InitGetBestCameraDimemsions (mclSize SizeDesired ) 
	{
		mclSize SizeActual = new mclSize();
		int i=0;
		
		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Size> sizes    = params.getSupportedPreviewSizes();
		ArrayList<Integer> sqErrors = new ArrayList<Integer>(sizes.size());
		
		for (i=0 ; i<sizes.size() ; i++)							{
			sqErrors.add(Integer.MAX_VALUE);
			if (sizes.get(i).width  >= SizeDesired.Width )	{
				if (sizes.get(i).height >= SizeDesired.Height)	{
					int dX 		= sizes.get(i).width  - SizeDesired.Width;
					int dY 		= sizes.get(i).height - SizeDesired.Height;
					sqErrors.set(i, dX*dX+dY*dY);
				}
			}
		}
		int minError        = Integer.MAX_VALUE;
		int execptedIndex	= -1;
		for (i = 0; i < sizes.size() ; i++)	{
			if (sqErrors.get(i) < minError)	{
				minError 		= sqErrors.get(i);
				execptedIndex	= i; 
			} 
		}
		// An empty size list leaves the index at -1, which also falls back to the current preview
		// size.
		if (execptedIndex>=0 && sqErrors.get(execptedIndex) < Integer.MAX_VALUE) {
			SizeActual.Set( sizes.get(execptedIndex).width, sizes.get(execptedIndex).height );
		} else {
			Log.i( "libmcl", "CamLayer Could Not Find Suitable Camera Size" );
			Camera.Size def = params.getPreviewSize();
			SizeActual.Set( def.width, def.height );
		}
		
		return SizeActual;
	}
	
	/**
	 * Clears the autofocus flag before taking the lock. Exceptions from the camera are printed,
	 * not thrown.
	 */
	public void Release()
	{	
		Log.i( "libmcl", "CamLayer Release" );
		mIsReadyForAutoFocus = false;
		synchronized (sLock)
		{
			try {
				if( mCamera != null ) {
					mCamera.stopPreview();
					mCamera.setPreviewCallback(null);
					if (Build.VERSION.SDK_INT>=14) {
						if (Tex!=null)
							Tex.release();
						Tex = null;
					}
					mCamera.release();
					mCamera = null;
					myMCLCamera = null;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With no camera open, it first re-runs Init with the last requested size. The listener is
	 * told of success only when a camera exists afterwards, and nothing is reported when Init
	 * fails.
	 */
	public void Start()
	{
		Log.i( "libmcl", "CamLayer Start" );
		synchronized (sLock)
		{
			if (null != mCamera)
			{
				mCamera.startPreview();
			}
			else
			{
				Init(width, height);
				if (null != mCamera)
				{
					mCamera.startPreview();
				}
			}
			
			if (null != mCamera)
			{
				mIsReadyForAutoFocus = true;
				if (null != camListener)
				{
					camListener.onCameraOpenCompleted();
				}
			}
		}
	}
	
	/**
	 * Stops the preview but keeps the camera open, so a later Start resumes without
	 * reinitialising.
	 */
	public void Stop()
	{
		Log.i( "libmcl", "CamLayer Stop" );
		mIsReadyForAutoFocus = false;
		synchronized (sLock)
		{
			if (null != mCamera)
			{
				mCamera.stopPreview();
			}
		}
	}
	
	/**
	 * Passes a null callback, so the focus result is not reported.
	 */
	public void autoFocus()
	{
	    synchronized (sLock)
        {
	        if (null != mCamera && mCanSupportAutoFocus && mIsReadyForAutoFocus)
	        {
	            mCamera.autoFocus(null);
	        }
        }
	}
	
	
	/**
	 * Opens the camera with the given id and picks CamSizeActual again for it. Buffers
	 * here are width*height*3/2 bytes; 640x480 gives 460800. Start then begins the preview and
	 * notifies the listener.
	 */
	public void chageFacing (int target){

		// Cleared first so autoFocus cannot run on the camera being replaced.
		mIsReadyForAutoFocus = false;
		synchronized (sLock)
		{
			// Runs under sLock.
			if( mCamera != null )
				mCamera.cancelAutoFocus();
			Log.i("mxr", "chageFacing called.............");
			if( mCamera != null ) {
					mCamera.stopPreview();
					mCamera.setPreviewCallback(null);
					if (Build.VERSION.SDK_INT>=14) {
						Tex.release();
					}
				mCamera.release();
				mCamera = null;
			}
	
			try {
				mCamera = Camera.open(target);
			} catch (RuntimeException ex) {
				if (null != camListener)
					camListener.onCameraOpenFailed(ex.getMessage());
				Release();
				return;
			}
			if (Build.VERSION.SDK_INT>=14)
			{
			    try {
					    Tex = new SurfaceTexture(1);
					    mCamera.setPreviewTexture(Tex);
	    			} catch (IOException ex) {
					ex.printStackTrace();
					if (null != camListener)
						camListener.onCameraOpenFailed(ex.getMessage());
					Release();
					return;
	    			}
			}
			
			if(mCamera!=null)
			{
				// Keeps the size last requested through Init and picks the closest match the new
				// camera supports.
				CamSizeActual = InitGetBestCameraDimemsions(CamSizeDesired);
				Log.i( "libmcl", "CamLayer Desired Size: " + CamSizeDesired.Width + "x" + CamSizeDesired.Height);
				Log.i( "libmcl", "CamLayer Actual Size: " + CamSizeActual.Width + "x" + CamSizeActual.Height);
				camData = new byte		[2]	[CamSizeActual.Width*CamSizeActual.Height*3/2];
						
	            Camera.Parameters params = mCamera.getParameters();
				params.setPreviewSize(CamSizeActual.Width, CamSizeActual.Height);
		        mCamera.setParameters(params);
		        
		        mCamera.addCallbackBuffer(camData[camDataBufferID]);
		        mCamera.setPreviewCallbackWithBuffer(this);
			}	
			// Start runs under the same reentrant lock and, with mCamera set, only starts the
			// preview, sets the autofocus flag and notifies the listener.
			Start();
		}
	}
	/** Finds the id of the front-facing camera, or -1 if there is none. */
	@SuppressLint("NewApi")
	public int findFrontCamera()
	{
		int cameraId = -1; 
		
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
		{
		
			Camera.CameraInfo pInfo = new Camera.CameraInfo();  
			int num = Camera.getNumberOfCameras();     
			for (int Id = 0; Id < num; Id++)
			{  
				Camera.getCameraInfo(Id, pInfo);  
				if (pInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{  
					cameraId = Id;  
					
					break;  
				}  
			}
		}
		return cameraId;
		
	}
	
	@SuppressLint("NewApi")
	public int findBackCamera()
	{
		int cameraId = -1; 
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{	
			Camera.CameraInfo pInfo = new Camera.CameraInfo();  
			int num = Camera.getNumberOfCameras();      
			for (int Id = 0; Id < num; Id++)
			{  
				Camera.getCameraInfo(Id, pInfo);  
				if (pInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{  
					cameraId = Id;  
					break;  
				}  
			}
		}
		return cameraId;
	}
	
	
	/**
	 * Returns 1 whenever more than one camera exists, without checking which way they face;
	 * otherwise, or before Gingerbread, it returns 0.
	 */
	public int hasFrontCamera () {					
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			int num = Camera.getNumberOfCameras();
			if(num > 1) {
				return 1;
			}			
		}		
		return 0;
	
	}
		
	/**
	 * Init and chageFacing replace this object rather than update it, so a held reference keeps
	 * the older size.
	 */
	public mclSize  getActualCameraSize(){
		return CamSizeActual;
	}
	
	public void onPreviewFrame( byte[] data, Camera camera )
	{

		// The frame is forwarded before sLock is taken, using whatever the two sizes hold at that
		// moment.
		mcl.mclTransferCamImg(CamSizeActual.Width, CamSizeActual.Height, CamSizeDesired.Width, CamSizeDesired.Height, data);
		
		synchronized (sLock) {
			// Release or chageFacing on another thread may have closed or replaced the camera.
			if (mCamera != camera)
				return;
			// Alternates the buffers: a frame in camData[0] queues camData[1], and the next frame
			// queues camData[0].
			camDataBufferID = 1-camDataBufferID;
			mCamera.addCallbackBuffer(camData[camDataBufferID]);
		}
	}
	
	public void setListener(IMXRCameraListener listener)
	{
		camListener = listener;
	}

	public void surfaceChanged( SurfaceHolder holder, int format, int width,
			int height )
	{
    	Log.i( "libmcl", "CamLayer surfaceChanged" );
        Start();
	}

	public void surfaceCreated( SurfaceHolder holder )
	{
    	Log.i( "libmcl", "CamLayer surfaceCreated" );
    	// Reopens with the desired size recorded by the last Init.
    	Init(CamSizeDesired.Width	, CamSizeDesired.Height);
    	
	}

	public void surfaceDestroyed( SurfaceHolder holder )
	{
    	Log.i( "libmcl", "CamLayer surfaceDestroyed" );
    	Release();
	}
}
