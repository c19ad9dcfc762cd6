package com.syrabex.gorillatracks.driverscreens;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.syrabex.gorillatracks.testing.ShadowFileImageDecoder;
import com.syrabex.gorillatracks.testing.ShadowFusedLocationProviderClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests of the driver's field jobs (inspections, accident, fuel, documents): the
 * driver has a signature on file unless a test's stand-in data say otherwise, the device stands
 * at a GPS fix the geocoder knows, and a camera app answers photo requests by writing a JPEG where
 * the app asked for it, as a camera would.
 */
@Config(shadows = {ShadowFusedLocationProviderClient.class, ShadowFileImageDecoder.class, DriverJobTest.ShadowGeocoderService.class})
public abstract class DriverJobTest extends DriverFlowTest {

    @Override
    protected Backend createBackend(int port) throws IOException {
        return new Backend(port, standInData(Backend.defaultData()));
    }

    /** The stand-in's data: the driver's signature is on file. A test needing others changes them here. */
    protected String standInData(String json) {
        return json.replace("\"login\": \"driver\",", "\"login\": \"driver\", \"signatureLink\": \"/files/signature-1.png\",");
    }

    @Before
    public void startDevice() {
        // FileProvider keeps the roots it read first (an earlier test's storage) in a static cache
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        standAtKnownPlace();
    }

    /**
     * The device stands at a GPS fix that ShadowGeocoderService, when among the test's shadows,
     * resolves to Dallas, TX.
     */
    public static void standAtKnownPlace() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.7767);
        fix.setLongitude(-96.7970);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        Address dallas = new Address(Locale.US);
        dallas.setLatitude(fix.getLatitude());
        dallas.setLongitude(fix.getLongitude());
        dallas.setLocality("Dallas");
        dallas.setAdminArea("TX");
        ShadowGeocoderService.sKnown = dallas;
    }

    /** The device stands at the known GPS fix with no network, and the stand-in backend answers nothing. */
    public static void standOfflineAtKnownPlace(Backend backend) {
        standAtKnownPlace();
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        backend.setOffline(true);
    }

    /**
     * Stand-in for the platform's geocoding service, which Robolectric's device lacks: it knows
     * the address of one place and resolves coordinates within about a kilometre of it.
     */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderService {
        static Address sKnown;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address known = sKnown;
            return known != null && Math.abs(known.getLatitude() - latitude) < 0.01
                    && Math.abs(known.getLongitude() - longitude) < 0.01
                    ? Collections.singletonList(known) : Collections.<Address>emptyList();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The message of the dialog shown last; the dialog is dismissed. */
    protected static String dialogMessage() {
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        dialog().dismiss();
        waitUntil(() -> true);
        return message;
    }

    /** Puts a camera app on the device that answers MediaStore.ACTION_IMAGE_CAPTURE. */
    protected static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.activityInfo.exported = true;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.camera", "com.example.camera.Capture"));
    }

    /**
     * Answers the camera request the activity started last: writes a JPEG to the file behind the
     * EXTRA_OUTPUT uri (external_files is the app's external files folder in its FileProvider
     * paths) and returns RESULT_OK.
     */
    protected static void takePhoto(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            throw new AssertionError("no camera request: " + (request == null ? null : request.intent));
        }
        Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(app().getExternalFilesDir(null), uri.getPath().replaceFirst("^/external_files/", ""));
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        waitUntil(() -> true);
    }

    /** The content type of the named file in a multipart summary's file list. */
    protected static String contentType(JSONArray files, String fileName) throws JSONException {
        for (int i = 0; i < files.length(); i++) {
            if (fileName.equals(files.getJSONObject(i).getString("fileName"))) {
                return files.getJSONObject(i).getString("contentType");
            }
        }
        return null;
    }

    protected static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }
}
