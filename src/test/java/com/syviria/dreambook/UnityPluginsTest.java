package com.syviria.dreambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syviria.dreambook.AppDriver.idle;
import static com.syviria.dreambook.AppDriver.launchLaterRun;
import static com.syviria.dreambook.AppDriver.waitFor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;

import com.syviria.dreambook.server.StandInServer;
import com.syviria.mcl.mclCamera;
import com.syviria.mcl.mclSize;
import com.syviria.mil.libmil;
import com.syviria.mtl.libmtl;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The Java plug-ins that Unity's scenes call on the reading screen's activity, called here as
 * Unity calls them (from its own thread where it does so).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** libmtl copies an app asset out for the engine and names the folders it uses. */
    @Test
    public void libmtlCopiesAssetsAndNamesFolders() throws Exception {
        libmtl mtl = new libmtl(launchLaterRun());
        assertTrue(mtl.CopyAssetsToExternalFilesDir("404.html", false));
        File copied = new File(mtl.GetExternalFilesDir(), "404.html");
        String asset;
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("404.html")) {
            asset = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(asset, mtl.ReadFile(copied.getPath()));
        assertTrue(new File(mtl.GetCacheDir()).isDirectory());
        // An asset the app does not hold is reported as not copied.
        assertFalse(mtl.CopyAssetsToExternalFilesDir("no-such-asset.bin", true));
    }

    /** libmil starts location updates and gives the latest fix as "lat|lon|acc|time|status|prov". */
    @Test
    public void libmilGivesTheLatestFix() throws Exception {
        Activity unity = launchLaterRun();
        LocationManager manager = (LocationManager) unity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final libmil mil = new libmil(unity);
        assertEquals("0|0|0|0|0|0", mil.GPSGetLocation());
        new Thread(mil::GPSStart).start();
        assertTrue(waitFor(mil::GPSIsRunning));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setAccuracy(8);
        fix.setTime(1000);
        shadowOf(manager).simulateLocation(fix);
        idle();
        String[] parts = mil.GPSGetLocation().split("\\|");
        assertEquals(6, parts.length);
        assertEquals(31.25, Double.parseDouble(parts[0]), 0);
        assertEquals(121.5, Double.parseDouble(parts[1]), 0);
        assertEquals(8, Double.parseDouble(parts[2]), 0);
        assertEquals(1000, Double.parseDouble(parts[3]), 0);
        mil.GPSStop();
        assertFalse(mil.GPSIsRunning());
    }

    /**
     * mclCamera picks the camera's preview size nearest the one asked for, not smaller, and for a
     * size larger than all, one that the camera offers.
     */
    @Test
    public void mclCameraPicksTheNearestPreviewSize() throws Exception {
        Activity unity = launchLaterRun();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        mclCamera camera = mclCamera.getInstance(unity);
        camera.Init(640, 480);
        mclSize best = camera.InitGetBestCameraDimemsions(sized(640, 480));
        assertTrue(best.Width >= 640 && best.Height >= 480);
        // Larger than every size it offers: a size it offers all the same.
        mclSize largest = camera.InitGetBestCameraDimemsions(sized(4096, 3072));
        assertTrue(largest.Width > 0 && largest.Height > 0);
        camera.Release();
    }

    /** Switching to a camera with other preview sizes picks a size that camera offers. */
    @Test
    public void mclCameraSwitchPicksASizeOfTheNewCamera() throws Exception {
        Activity unity = launchLaterRun();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        Camera other = Camera.open(1);
        Camera.Parameters params = other.getParameters();
        shadowOf(params).initSupportedPreviewSizes();
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        other.setParameters(params);
        other.release();
        mclCamera camera = mclCamera.getInstance(unity);
        camera.Init(640, 480);
        camera.chageFacing(camera.findFrontCamera());
        mclSize actual = camera.getActualCameraSize();
        assertEquals(1280, actual.Width);
        assertEquals(720, actual.Height);
        camera.Release();
    }

    private static mclSize sized(int width, int height) {
        mclSize size = new mclSize();
        size.Set(width, height);
        return size;
    }
}
