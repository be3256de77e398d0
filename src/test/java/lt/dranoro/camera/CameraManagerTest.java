/*
 * Takes CameraManager through a whole life under Robolectric. It covers opening on a surface,
 * preview, focus, capture, preview frames, zoom, flash, release when the surface is lost,
 * reopening, and a surface lost before its queued opening runs. Callbacks come from other threads,
 * so events is a synchronized Vector and the test polls it.
 */
package lt.dranoro.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import lt.dranoro.Config;
import lt.dranoro.TestActivity;
import lt.dranoro.camera.CameraManager.FlashLight;
import lt.dranoro.tasks.TaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

	/**
	 * Polls up to five seconds for the list to reach the size, then checks the size exactly, so an
	 * extra event also fails.
	 */
	private static void await(List<Object> events, int size) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (events.size() < size && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(size, events.size());
	}

	@Test
	public void previewsCapturesFocusesZoomsAndReleasesTheCamera() throws Exception {
		TestActivity.config = new Config();
		// Asks the configuration for a camera manager. The field is cleared once the activity has
		// started, so later activities are not affected.
		TestActivity.config.useCameraManager = true;
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		TestActivity.config = null;
		// Reports flash hardware so the flashlight can be switched.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		final CameraManager cm = activity.getCameraManager();
		final List<Object> events = new Vector<Object>();
		cm.setResolution(700, 500);
		cm.setPreviewResolution(400, 300);
		cm.setOnCameraAvailableListener(() -> events.add("available"));
		cm.setOnPictureListener(jpeg -> events.add(jpeg));
		cm.setOnPicturePreviewListener(frame -> events.add(frame));
		cm.setOnFocusListener(() -> events.add("focused"));

		// The host's part: a surface that exists, and its callbacks.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> method.getName().equals("getSurface")
						? new Surface() : null);
		// The proxy answers getSurface with a new Surface and every other call with null. It is
		// put straight into the manager's field.
		ReflectionHelpers.setField(cm, "surfaceHolder", holder);
		cm.surfaceCreated(holder);
		cm.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		// The first event is the available callback, which comes after the camera opens.
		await(events, 1);
		while (!cm.isCameraReady()) {
			Thread.sleep(10);
		}
		Camera camera = ReflectionHelpers.getField(cm, "camera");
		Thread.sleep(100);
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		// Asking for 700 by 500 and a 400 by 300 preview leads, with the sizes this camera offers,
		// to a 640-wide camera, a 480-high picture and a 320-wide preview.
		assertEquals(640, cm.getCameraWidth());
		assertEquals(480, camera.getParameters().getPictureSize().height);
		assertEquals(320, cm.getPreviewWidth());

		cm.focus();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// The focus listener is called once the auto-focus callback reports success.
		assertEquals("focused", events.get(1));

		cm.capture();
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
		ReflectionHelpers.setField(camera, "mJpegCallback", null);
		cm.capture();
		// A second capture while the first still waits for its picture sets no new callback.
		assertNull(ReflectionHelpers.getField(camera, "mJpegCallback"));
		byte[] picture = { 1, 2 };
		jpeg.onPictureTaken(picture, camera);
		// The picture reaches the listener as the very same array.
		assertSame(picture, events.get(2));

		cm.capturePreview();
		byte[] frame = { 3 };
		while (events.size() < 4) {
			// Frames are fed again and again until the listener reports one, since it can arrive
			// after the first feed.
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(10);
		}
		assertSame(frame, events.get(3));

		Camera.Parameters params = camera.getParameters();
		params.set("zoom-supported", "true");
		params.set("max-zoom", 30);
		// The level is a fraction of the maximum zoom. 0.5 of 30 gives 15, and 2 is clamped to 30,
		// which reads back as 1.
		cm.setZoomLevel(0.5f);
		assertEquals(15, camera.getParameters().getZoom());
		assertEquals(0.5f, cm.getZoomLevel(), 0);
		cm.setZoomLevel(2);
		assertEquals(30, camera.getParameters().getZoom());
		assertEquals(1, cm.getZoomLevel(), 0);

		assertTrue(cm.setFlashlight(FlashLight.TORCH));
		// TORCH shows up on this camera as FLASH_MODE_ON.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());

		// A pause during a capture ends it, so the next surface's camera takes pictures again.
		cm.capture();
		cm.surfaceDestroyed(holder);
		// Losing the surface releases the camera and leaves the manager not ready.
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(cm.isCameraReady());
		cm.surfaceCreated(holder);
		cm.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		await(events, 5);
		Camera reopened = ReflectionHelpers.getField(cm, "camera");
		cm.capture();
		// The reopened camera accepts a new capture, so the capture pending at the pause does not
		// block it.
		assertNotNull(ReflectionHelpers.getField(reopened, "mJpegCallback"));

		// A surface gone before its queued camera opening runs leaves no camera open.
		cm.surfaceDestroyed(holder);
		TaskManager queue = new TaskManager(new Handler(Looper.getMainLooper()), 2);
		CountDownLatch hold = new CountDownLatch(1);
		// The first task blocks until hold is counted down, so later tasks wait behind it.
		queue.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		// From here the camera manager's queued work goes to this task manager.
		ReflectionHelpers.setField(activity, "taskManager", queue);
		cm.surfaceCreated(holder);
		cm.surfaceDestroyed(holder);
		hold.countDown();
		queue.onDestroy(5000);
		// Shutting down the queue after the hold ends gives the queued opening its turn. The
		// surface was already lost by then, so no camera may be left open.
		assertNull(ReflectionHelpers.getField(cm, "camera"));
	}
}
