package lt.dranoro.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

import lt.dranoro.activities.SMActivity;
import lt.dranoro.interfaces.LifeCycle;
import lt.dranoro.utils.L;

/**
 * Wrapper class for Android Camera class, that makes using
 * camera easier in DranoRo Framework. To add camera functionality
 * to your activity, simply instantiate this class and put it
 * where you want the camera preview to be displayed.<br/><br/>
 * Make sure you are doing this inside activity's onCreate
 * method like this:<br/>
 * <pre>
 * {@code
 *
 *   RelativeLayout mainLayout = new RelativeLayout(this);
 *   cameraManager = new CameraManager(this);
 *   mainLayout.addView(cameraManager, new RelativeLayout.LayoutParams(
 *        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
 * }
 * </pre>
 */
public class CameraManager extends SurfaceView implements LifeCycle,
		Camera.PreviewCallback, SurfaceHolder.Callback {

	private SurfaceHolder surfaceHolder = null;
	private Camera camera = null;
	private SMActivity activity = null;

	private OnPictureListener onPictureListener = null;
	private OnPicturePreviewListener onPicturePreviewListener = null;
	private OnCameraAvailableListener onCameraAvailableListener = null;
	private OnFinishedFocusListener onFinishedFocusListener = null;
	/**
	 * Set by capture and cleared in onPictureCallback. While it is set, startPreview and
	 * stopPreview only record the requested state.
	 */
	private volatile boolean takingPicture = false;

	private int cameraWidth = 0;
	private int cameraHeight = 0;
	private int previewWidth = 0;
	private int previewHeight = 0;

	/**
	 * Last requested preview state. It lets surfaceChanged and surfaceDestroyed skip stopping a
	 * preview that is already stopped.
	 */
	private boolean stopPreview = false;

	private FlashLight flashLight = FlashLight.OFF;

	private int jpegQuality = 100;
	/**
	 * Null until the first isFlashlightAvailable call; the result is cached after that.
	 */
	private Boolean flashAvailable = null;

	/**
	 * Fraction of the camera's maximum zoom, applied again each time the camera is opened.
	 */
	private float zoomLevel = 0;

	/**
	 * These flags are written from tasks run through activity.getTM() and read on other threads,
	 * hence volatile.
	 */
	private volatile boolean cameraValid = false;
	private volatile boolean surfaceCreated = false;
	private volatile boolean surfaceChanged = false;
	/**
	 * True from surfaceCreated until surfaceDestroyed, so a camera opened after the surface is gone
	 * is released at once.
	 */
	private boolean surfaceExists = false;

	/**
	 * Enumeration, specifying camera flash light mode.
	 */
	public enum FlashLight {
		/**
		 * Flash light will be turned off to take picture.
		 */
		OFF,
		/**
		 * Flash light will be turned on to take picture.
		 */
		ON,
		/** 
		 * Flash light will be turned on or off when taking picture,
		 * depending on the current illumination.
		 */
		AUTO,
		/**
		 * Flash light will be on and available for picture taking
		 * and in preview mode.
		 */
		TORCH
	}
	
	/**
	 * Callback called when camera finishes taking picture.
	 * onPictureTaken asynchronously provides byte array containing
	 * JPEG form of the picture taken using the camera. The preview is
	 * restarted, unless stopPreview was called meanwhile, and the JPEG
	 * data is given to the onPictureListener on the UI thread.
	 */
	private Camera.PictureCallback onPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {
			// Cleared before startPreview, because startPreview returns early while a picture is
			// being taken. A stopPreview made during the capture keeps the preview stopped.
			takingPicture = false;
			if (!stopPreview)
				startPreview();
			// The listener always runs on the UI thread, while this callback may arrive elsewhere.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (onPictureListener != null) {
						onPictureListener.run(data);
					}
				}
			});
		}
	};
	
	/**
	 * Listener interface for the event of taken picture being available.
	 */
	public interface OnPictureListener {
		/**
		 * Method, called by the CameraManager instance, when
		 * picture being taken is available. Picture is provided
		 * in JPEG format with the given quality.
		 */
		public void run(byte[] result);
	}
	
	/**
	 * Listener interface for the event of preview picture being available.
	 */
	public interface OnPicturePreviewListener {
		/**
		 * Method, called by the CameraManager instance, when
		 * preview picture being taken is available. Picture is provided
		 * in native planar array byte format. See Camera.onPreviewFrame().
		 */
		public void run(byte[] result);
	}
	
	/**
	 * Listener interface for the event of camera initialization.
	 * When this event is called, camera object is already initialized
	 * and instance of CameraManager can be safely used.
	 */
	public interface OnCameraAvailableListener {
		/**
		 * Method, called by the CameraManager instance, when camera 
		 * is safely initialized.
		 */
		public void run();
	}
	
	/**
	 * Listener interface for the event of camera autofocus finished focusing.
	 */
	public interface OnFinishedFocusListener {
		/**
		 * Method, called by the CameraManager instance, when camera 
		 * finishes auto focusing.
		 */
		public void run();
	}

	/**
	 * Constructor.
	 * Creates a new SurfaceView, that will display the camera preview.
	 * 
	 * @param activity SMActivity object, that owns this manager.
	 */
	public CameraManager(SMActivity activity) {
		super(activity); // get the class context
		this.activity = activity;

		surfaceHolder = getHolder(); // introduce the holder
		surfaceHolder.addCallback(this); // start callback

		// Before API 11 a camera preview surface must be declared as push buffers.
		if (activity.getUtilities().getSystem().getAndroidVersion() < Build.VERSION_CODES.HONEYCOMB) {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
	 * Checks, if phone has camera available.
	 * 
	 * @return true, if available, false otherwise.
	 */
	public boolean isCameraAvailable() {
		return activity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Checks, if phone has flashlight available.
	 * 
	 * @return true, if available, false otherwise.
	 */
	@SuppressWarnings("deprecation")
	public boolean isFlashlightAvailable() {
		// The system feature is checked once. After the camera is open, an empty list of flash
		// modes overrides it to false, and that false stays cached.
		if (flashAvailable == null) {
			flashAvailable = activity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		}
		if (cameraValid && camera.getParameters().getSupportedFlashModes() == null) {
			flashAvailable = false;
		}
		return flashAvailable;
	}

	/**
	 * Checks, if phone has autofocus available.
	 * 
	 * @return true, if available, false otherwise.
	 */
	public boolean isAutofocusAvailable() {
		return activity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	}

	/**
	 * Checks, if camera is ready to be used. Camera will be
	 * ready only after it was opened and both surfaceCreated and
	 * surfaceChanged were handled.
	 * 
	 * @return true, if camera is ready to take pictures, false otherwise.
	 */
	public boolean isCameraReady() {
		if (cameraValid && surfaceCreated && surfaceChanged)
			return true;
		return false;
	}

	/**
	 * Specifies resolution of the resulting pictures, that
	 * are returned by camera when taking a picture.
	 * 
	 * @param width Maximum horizontal picture resolution.
	 * @param height Maximum vertical picture resolution.
	 */
	public void setResolution(int width, int height) {
		// These are upper bounds for choosing the picture size when the surface is created. Once
		// the camera opens they are replaced by the size actually chosen.
		cameraWidth = width;
		cameraHeight = height;
	}

	/**
	 * Specifies resolution of the camera preview pictures.
	 * 
	 * @param width Maximum horizontal preview picture resolution.
	 * @param height Maximum vertical preview picture resolution.
	 */
	public void setPreviewResolution(int width, int height) {
		// These are upper bounds for choosing the preview size when the surface is created. They
		// are then replaced by the chosen size.
		previewWidth = width;
		previewHeight = height;
	}

	/**
	 * Sets the zoom level of camera, if that is available.
	 * 
	 * @param zoomLevel Zoom level, from 0 to 1, default 0.
	 */
	public void setZoomLevel(float zoomLevel) {
		// Values of 0 or below are ignored completely, so they never reset an earlier zoom.
		if (zoomLevel < 0.000000001f)
			return;
		// The level is stored before the validity check, so surfaceCreated can apply it once the
		// camera opens.
		this.zoomLevel = zoomLevel;

		if (!cameraValid)
			return;

		// get the parameters
		Camera.Parameters params = camera.getParameters();

		if (zoomLevel > 0.000000001f && params.isZoomSupported()) {
			int maxZoom = params.getMaxZoom();
			// Truncated to an index, e.g. maxZoom 30 and level 0.5 give zoom 15.
			int currentZoom = (int) (maxZoom * zoomLevel);
			L.d("Zoom is supported. Maximum supported zoom level: %d.", maxZoom);
			// A level above 1 yields an index past maxZoom, which is clamped to maxZoom, and the
			// level to 1.
			if (currentZoom <= maxZoom) {
				L.d("Selected zoom level is: %d.", currentZoom);
				params.setZoom(currentZoom);
			} else {
				this.zoomLevel = 1;
				params.setZoom(maxZoom);
				L.d("Selected zoom level is: %d.", maxZoom);
			}
			camera.setParameters(params);
		} else {
			L.d("Zoom is not supported or 0 zoom level specified.");
		}
	}

	/**
	 * Returns the current zoom level.
	 * 
	 * @return float value from 0 to 1.
	 */
	public float getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Sets the flashlight mode.
	 * 
	 * @param flashLight
	 *            Flashlight mode.
	 * @return true, if the mode was applied to the camera, false otherwise.
	 */
	public boolean setFlashlight(FlashLight flashLight) {
		// The mode is stored before the checks, so surfaceCreated applies it again after the
		// camera opens.
		this.flashLight = flashLight;

		if (!cameraValid || !isFlashlightAvailable()) {
			L.d("Camera is not valid by the time setFlashlight method is called.");
			return false;
		}

		// get the parameters
		Camera.Parameters params = camera.getParameters();

		// Only the local parameter falls back to ON. The stored mode stays TORCH for the next time
		// it is applied.
		if (flashLight == FlashLight.TORCH
				&& !params.getSupportedFlashModes().contains(
						Camera.Parameters.FLASH_MODE_TORCH)) {
			L.w("Device doesn't support TORCH flashlight, switching to mode ON.");
			flashLight = FlashLight.ON;
		}

		// set flash light based on the mode
		switch (flashLight) {
		case OFF:
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			L.d("Flashlight is turned off.");
			break;
		case ON:
			params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			L.d("Flashlight is turned on.");
			break;
		case AUTO:
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			L.d("Flashlight set to automatic mode.");
			break;
		case TORCH:
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			L.d("Flashlight set to torch mode.");
			break;
		}

		// The camera rejects unsupported values by throwing, which is reported here as false.
		try {
			camera.setParameters(params);
		} catch (RuntimeException e) {
			L.w("Unable to set cammera parameters. Setting camera mode to: %d.", flashLight.ordinal());
			return false;
		}
		return true;
	}

	/**
	 * Resets auto focus to initial state.
	 */
	public void resetAutofocus() {
		if (!cameraValid)
			return;
		
		// Any focus in progress is cancelled before the focus mode is reset.
		camera.cancelAutoFocus();
		Camera.Parameters params = camera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes != null) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				// Exposure compensation is reset only on cameras that support auto focus mode.
				params.setExposureCompensation(0);
			}
		}
		camera.setParameters(params);
	}

	/**
	 * Sets the jpeg compression quality level.
	 * 
	 * @param quality
	 *            number from 1 to 100, where 1 is fully compressed jpeg.
	 */
	public void setJpegQuality(int quality) {
		// Clamped to 1..100, e.g. 0 becomes 1 and 150 becomes 100. The value is used only when
		// surfaceCreated opens the camera.
		if (quality < 1)
			jpegQuality = 1;
		else if (quality > 100)
			jpegQuality = 100;
		else
			jpegQuality = quality;
	}

	/**
	 * Sets the event listener, that gets invoked when camera finishes taking
	 * picture and shares the picture (in JPEG) to user.
	 * 
	 * @param listener OnPictureListener objects, that tells, what needs to be done when picture is taken. 
	 */
	public void setOnPictureListener(OnPictureListener listener) {
		onPictureListener = listener;
	}
	
	/**
	 * Sets the event listener, that gets invoked when a preview frame
	 * requested by capturePreview() is available in planar array format.
	 * 
	 * @param listener OnPicturePreviewListener objects, that tells, what needs to be done when preview frame is available. 
	 */
	public void setOnPicturePreviewListener(OnPicturePreviewListener listener) {
		onPicturePreviewListener = listener;
	}

	/**
	 * Sets the event listener, that gets invoked when camera is available for
	 * use (safe to use).
	 * 
	 * @param listener OnCameraAvailableListener objects, that tells, what needs to be done when camera is initialized.
	 */
	public void setOnCameraAvailableListener(OnCameraAvailableListener listener) {
		onCameraAvailableListener = listener;
	}

	/**
	 * Sets the the event listener, that gets invoked when camera finishes
	 * auto focusing.
	 * 
	 * @param listener
	 *            OnFinishedFocusListener objects, that tells, what needs to be done when camera finished focusing.
	 */
	public void setOnFocusListener(OnFinishedFocusListener listener) {
		onFinishedFocusListener = listener;
	}

	/**
	 * Returns the horizontal resolution of pictures taken
	 * by the camera.
	 * 
	 * @return Maximum horizontal picture resolution.
	 */
	public int getCameraWidth() {
		return cameraWidth;
	}

	/**
	 * Returns the vertical resolution of pictures taken
	 * by the camera.
	 * 
	 * @return Maximum vertical picture resolution.
	 */
	public int getCameraHeight() {
		return cameraHeight;
	}

	/**
	 * Returns the horizontal resolution of pictures taken
	 * by the camera in preview.
	 * 
	 * @return Maximum horizontal preview picture resolution.
	 */
	public int getPreviewWidth() {
		return previewWidth;
	}

	/**
	 * Returns the vertical resolution of pictures taken
	 * by the camera in preview.
	 * 
	 * @return maximum vertical preview picture resolution.
	 */
	public int getPreviewHeight() {
		return previewHeight;
	}

	/**
	 * Stops live camera preview, but can be restarted by the startPreview() method.
	 */
	public void stopPreview() {
		if (!cameraValid) {
			L.w("Unable to stop preview because camera is not available.");
			return;
		}
		stopPreview = true;
		// During a capture only the flag changes, and the camera call is skipped.
		if (takingPicture)
			return;
		camera.stopPreview();
	}

	/**
	 * Starts, restarts the live camera preview after stopPreview().
	 */
	public void startPreview() {
		if (!cameraValid) {
			L.w("Unable to start preview because camera is not available.");
			return;
		}
		stopPreview = false;
		if (takingPicture)
			return;
		// Runs as a task, so the preview has not necessarily started when this method returns.
		activity.getTM().execute(new Runnable() {
			
			@Override
			public void run() {
				camera.startPreview();
				camera.autoFocus(new AutoFocusCallback() {
					public void onAutoFocus(boolean success,
							Camera focusedCamera) {
					}
				});
			}
		});
	}

	/**
	 * Takes picture using the device camera. The result is delivered
	 * to the OnPictureListener.
	 */
	public void capture() {
		if (takingPicture) {
			L.d("Already taking picture, wait until finished.");
			return;
		}
		if (!cameraValid) {
			L.w("Make sure onResume is called first and is successful.");
			return;
		}
		// Set before takePicture, so a second capture is refused until the JPEG callback clears
		// the flag. Only the JPEG callback is supplied.
		takingPicture = true;
		camera.takePicture(null, null, null, onPictureCallback);
	}
	
	/**
	 * Attaches PreviewCallback callback to camera once it is ready.
	 */
	public void capturePreview() {
		activity.getTM().execute(new Runnable() {
			@Override
			public void run() {
				// Polls every 50 ms until the camera is open and both surface callbacks have
				// finished.
				while (!isCameraReady()) {
					// No camera could be opened for this surface.
					if (surfaceCreated && !cameraValid)
						return;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) { }
				}
				// One-shot: exactly one frame reaches onPreviewFrame.
				camera.setOneShotPreviewCallback(CameraManager.this);
			}
		});
	}
	
	/**
	 * Camera utilizes autofocus to focus on the current scene.
	 * onFinishedFocusListener, if set, is notified when focusing finishes.
	 */
	public void focus() {
		if (!cameraValid) {
			L.w("Unable to use focus, because camera is not available.");
			return;
		}
		// The listener is notified whether or not focusing succeeded.
		camera.autoFocus(new AutoFocusCallback() {
			public void onAutoFocus(boolean success,
					Camera focusedCamera) {
				if (onFinishedFocusListener != null)
					onFinishedFocusListener.run();
			}
		});
	}

	@Override
	public void onResume() {
		// The camera is not opened here. Showing the view recreates the surface, and
		// surfaceCreated then opens the camera.
		setVisibility(VISIBLE);
	}

	@Override
	public void onPause() {
		// Hiding the view lets its surface be destroyed, and surfaceDestroyed then releases the
		// camera.
		setVisibility(INVISIBLE);
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		L.d("Releasing camera manager.");
		// The callback is removed first, so no surface event reaches this manager after the camera
		// is released.
		surfaceHolder.removeCallback(this);
		surfaceHolder = null;
		if (camera != null) {
			// Called while cameraValid may still be true, because stopPreview returns early once
			// it is false.
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format,
			final int width, final int height) {
		L.d("surfaceChanged.");
		// Cleared so isCameraReady stays false until this task has finished.
		surfaceChanged = false;
		activity.getTM().execute(new Runnable() {
			@Override
			public void run() {
				// Waits for the surfaceCreated task, which opens the camera that is used below.
				while (!surfaceCreated) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						L.i("Camera surface creation thread was interrupted. Info: %s.", e.toString());
					}
				}
				
				if (!cameraValid) {
					L.w("No camera is open for the preview.");
					return;
				}

				if (surfaceHolder.getSurface() == null) {
					L.w("Preview surface does not exist.");
					return;
				}

				// The preview must be stopped before its display or size is changed.
				if (!stopPreview)
					stopPreview();

				// retreive the parameters
				Camera.Parameters parameters = camera.getParameters();

				// get the display
				WindowManager wm = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();

				// based on the display, adjust the preview parameters
				if (display.getRotation() == Surface.ROTATION_0) {
					parameters.setPreviewSize(height, width);
					// In the natural display rotation, the preview image is turned 90 degrees.
					camera.setDisplayOrientation(90);
				}

				if (display.getRotation() == Surface.ROTATION_90)
					parameters.setPreviewSize(width, height);

				if (display.getRotation() == Surface.ROTATION_180)
					parameters.setPreviewSize(height, width);

				// In 270-degree display rotation, the preview image is turned 180 degrees.
				if (display.getRotation() == Surface.ROTATION_270) {
					parameters.setPreviewSize(width, height);
					camera.setDisplayOrientation(180);
				}

				// set the surface to be used for live preview
				try {
					// A failure here is only logged, and the preview is still started.
					camera.setPreviewDisplay(surfaceHolder);
				} catch (IOException exception) {
					L.w("Unable to set preview display. Error: %s.", exception.toString());
				}

				// start the preview
				startPreview();

				// refresh the autofocus function of the camera. The camera refuses it while the
				// queued preview start has not run yet, and that refusal must not stop this task.
				try {
					camera.autoFocus(new AutoFocusCallback() {
						public void onAutoFocus(boolean success,
								Camera focusedCamera) {
						}
					});
				} catch (RuntimeException e) {
					L.w("Unable to refresh autofocus. Error: %s.", e.toString());
				}

				// The listener runs on the worker task, not the UI thread. isCameraReady is still
				// false while it runs.
				if (onCameraAvailableListener != null)
					onCameraAvailableListener.run();
				surfaceChanged = true;
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		L.d("surfaceCreated.");
		// Cleared so the surfaceChanged task waits until the task below has opened and configured
		// the camera, or found none.
		surfaceCreated = false;
		surfaceExists = true;
		activity.getTM().execute(new Runnable() {
			@Override
			public void run() {
				// get the camera if available
				camera = Camera.open();

				// if no camera was found, try getting one of the available ones
				if (camera == null) {
					// Camera.open() returns null when there is no back-facing camera, so each
					// camera index is tried in turn.
					int numberOfCameras = Camera.getNumberOfCameras();
					for (int i = 0; i < numberOfCameras; i++) {
						camera = Camera.open(i);
						if (camera != null)
							break;
					}
				}
				if (camera == null) {
					L.e("Unable to locate any available cameras");
					surfaceCreated = true;
					return;
				}
				
				// Set before the parameters are applied, so setZoomLevel and setFlashlight below
				// reach the camera.
				synchronized (CameraManager.this) {
					if (!surfaceExists) {
						camera.release();
						camera = null;
						surfaceCreated = true;
						return;
					}
					cameraValid = true;
				}

				// loop through all the available sizes, looking for the best
				// for the pictures
				Camera.Size target = null;
				L.d("Supported camera resolutions:");
				for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
					L.d("%dx%d", size.width, size.height);
					if (target == null) {
						target = size;
						continue;
					}
					// A candidate that fits within cameraWidth x cameraHeight replaces the target
					// when it is no smaller in either dimension and larger in one. It also
					// replaces the target when the target itself does not fit. Example: limits
					// 1280x960 and sizes 640x480, 2048x1536, 1280x960 select 1280x960. With limits
					// left at 0 nothing fits, and the first listed size is kept.
					boolean targetFits = target.width <= cameraWidth
							&& target.height <= cameraHeight;
					boolean sizeFits = size.width <= cameraWidth
							&& size.height <= cameraHeight;
					boolean sizeLarger = (target.width < size.width && target.height == size.height)
							|| (target.width == size.width
									&& target.height < size.height || (target.width < size.width && target.height < size.height));
					if (sizeFits && sizeLarger || (!targetFits && sizeFits))
						target = size;
				}
				L.d("Selected camera resolution: %dx%d.", target.width, target.height);
				Camera.Size previewTarget = null;
				L.d("Supported camera preview resolutions:");
				for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
					L.d("%dx%d", size.width, size.height);
					// Without a continue, the first size is compared with itself, which never
					// replaces it.
					if (previewTarget == null) {
						previewTarget = size;
					}
					boolean targetFits = previewTarget.width <= previewWidth
							&& previewTarget.height <= previewHeight;
					boolean sizeFits = size.width <= previewWidth
							&& size.height <= previewHeight;
					boolean sizeLarger = (previewTarget.width < size.width && previewTarget.height == size.height)
							|| (previewTarget.width == size.width
									&& previewTarget.height < size.height || (previewTarget.width < size.width && previewTarget.height < size.height));
					if (sizeFits && sizeLarger || (!targetFits && sizeFits))
						previewTarget = size;
				}
				L.d("Selected camera preview resolution: %dx%d.", previewTarget.width, previewTarget.height);

				// retreive the parameters of the camera
				Camera.Parameters parameters = camera.getParameters();

				// set the preview and picture size for the camera
				parameters.setPictureSize(target.width, target.height);
				parameters.setPreviewSize(previewTarget.width, previewTarget.height);

				// set the quality of the jpeg image
				parameters.setJpegQuality(jpegQuality);

				// set final values of the preview size and picture size
				previewWidth = previewTarget.width;
				previewHeight = previewTarget.height;
				cameraWidth = target.width;
				cameraHeight = target.height;

				// set the new parameters to the camera
				camera.setParameters(parameters);
				// The stored zoom and flash mode are applied again now that the camera is open.
				setZoomLevel(zoomLevel);
				setFlashlight(flashLight);
				
				// Set last, so surfaceChanged and capturePreview see a fully configured camera.
				surfaceCreated = true;
			}
		});
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		L.d("surfaceDestroyed.");
		surfaceCreated = false;
		surfaceExists = false;
		if (camera != null) {
			// The preview is stopped before cameraValid is cleared, since stopPreview does nothing
			// once it is false.
			if (!stopPreview)
				stopPreview();
			camera.release();
			camera = null;
			// The released camera delivers no picture, so a capture in progress ends here.
			takingPicture = false;
		}
		cameraValid = false;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		L.d("onPreviewFrame.");
		if (cameraValid) {
			// Removes any preview callback. The listener runs on the thread delivering frames, not
			// the UI thread.
			camera.setPreviewCallback(null);
			if (onPicturePreviewListener != null) {
				onPicturePreviewListener.run(data);
			}
		}
	}
	
}
