/*
 * Robolectric tests for MainActivity that start the activity once per test and then call its
 * WebView's client and chrome client directly, as the WebView would. Each result is read back
 * through Robolectric shadows: the last loaded URL, started intents, permission requests, toasts,
 * broadcasts and the finishing flag. The file chooser tests need a fixed order: show the chooser,
 * take the started chooser intent, then feed a result back under request code 99. The helpers at
 * the end share the fields set in launch, so they work only after it has run.
 */
package com.torbetro.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order matters: the permission test compares this array element by element, and the denial
     * test puts the camera result first.
     */
    private static final String[] PHOTO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};

    /**
     * All four fields are set again before each test by launch, so no test sees another's
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void launch() {
        // FileProvider keeps the external storage folder that it first sees, while Robolectric
        // gives each test a new one; all tests share one so the photo paths stay inside it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external-storage").toAbsolutePath());
        // setup() moves the activity through create, start and resume, so the URL is loaded and
        // delayed work is posted before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void launchLoadsTheShopWithJavaScriptAndDomStorage() {
        assertEquals(MainActivity.openUrl, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }

    @Test
    public void topViewShowsForFiveSeconds() {
        View topView = activity.findViewById(R.id.topview);
        // The two idle steps fall on either side of the 5000 ms mark: the view is still visible at
        // 4900 ms and gone by 5100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, topView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, topView.getVisibility());
    }

    @Test
    public void webViewShowsOncePageHasFinished() {
        // The view starts invisible and stays hidden until onPageFinished is called.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        shadowWebView.getWebViewClient().onPageFinished(webView, MainActivity.openUrl);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void webLinksStayInTheWebViewAndOtherSchemesGoToTheSystem() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // Returning false while the last loaded URL changes shows that the client loads http and
        // https links into the view itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://shop.example/cart"));
        assertEquals("http://shop.example/cart", shadowWebView.getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example/goods/1"));
        assertEquals("https://shop.example/goods/1", shadowWebView.getLastLoadedUrl());

        // A non-web scheme returns true and is handed to the system as ACTION_VIEW, and the view's
        // last URL stays on the earlier page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("tel:10086"), sent.getData());
        assertEquals("https://shop.example/goods/1", shadowWebView.getLastLoadedUrl());

        // With checkActivities on, Robolectric throws when no activity matches the intent. The
        // link is still reported as handled and the activity stays open, so that failure is
        // caught.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void javaScriptAlertIsConfirmedWithoutADialog() {
        // The receiver lambda ignores the outcome. getResult reads true only if the chrome client
        // confirmed the alert.
        JsResult result = new JsResult(done -> { });
        assertTrue(shadowWebView.getWebChromeClient().onJsAlert(webView, MainActivity.openUrl, "hello", result));
        assertTrue(result.getResult());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pagePermissionsAreGrantedOnlyToTheShopsOrigin() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        PageRequest shop = new PageRequest("https://shop.example");
        chrome.onPermissionRequest(shop);
        assertArrayEquals(shop.getResources(), shop.granted);

        // The rejected origins differ from the shop's by host, by port (8443), by scheme, or by
        // having no origin at all. Each must be denied with nothing granted.
        for (String origin : new String[]{"https://other.example", "https://shop.example:8443", "http://shop.example", null}) {
            PageRequest other = new PageRequest(origin);
            chrome.onPermissionRequest(other);
            assertNull(origin, other.granted);
            assertTrue(origin, other.denied);
        }
    }

    @Test
    public void fileChooserOffersGalleryAndCameraAndAsksForPermissions() {
        // The params argument is null, so the chooser cannot depend on the page's accept types.
        assertTrue(showFileChooser(value -> { }));
        ShadowActivity.IntentForResult started = startedChooser();
        // Code 99 is shared by the chooser, the permission request and the onActivityResult calls
        // in later tests.
        assertEquals(99, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("Upload Image", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The camera intent is the first extra initial intent beside the gallery pick, and it
        // writes to a FileProvider content URI such as .../Pictures/IMG_123.jpg.
        Intent capture = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("content", captureUri(started).getScheme());
        assertEquals("com.torbetro.application.fileprovider", captureUri(started).getAuthority());
        assertTrue(captureUri(started).getPath().matches(".*/Pictures/IMG_\\d+\\.jpg"));

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(99, asked.requestCode);
        assertArrayEquals(PHOTO_PERMISSIONS, asked.requestedPermissions);

        // Once both permissions are granted, a second chooser makes no new request, so the last
        // request is the same object.
        shadowOf(activity.getApplication()).grantPermissions(PHOTO_PERMISSIONS);
        showFileChooser(value -> { });
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void chooserResultReachesThePage() {
        // Every callback value is collected, null included, so the index of each entry shows which
        // result produced it.
        List<Uri[]> delivered = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        showFileChooser(delivered::add);
        ShadowActivity.IntentForResult started = startedChooser();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, delivered.get(0));

        showFileChooser(delivered::add);
        started = startedChooser();
        // A null data intent falls back to the camera photo. It is delivered as a file URI with
        // the same file name as the content URI, and a media-scan broadcast is sent for it as the
        // second broadcast recorded.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        Uri photo = delivered.get(1)[0];
        assertEquals("file", photo.getScheme());
        assertEquals(captureUri(started).getLastPathSegment(), photo.getLastPathSegment());
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(photo, scan.getData());

        showFileChooser(delivered::add);
        started = startedChooser();
        // An intent with no data URI takes the same photo path as a null one.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(captureUri(started).getLastPathSegment(), delivered.get(2)[0].getLastPathSegment());
        // The new chooser is not drained. The earlier chooser intent serves only to find request
        // code 99 for the cancelled result, and cancelling delivers null.
        showFileChooser(delivered::add);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(delivered.get(3));
        assertEquals(3, shadowOf(activity.getApplication()).getBroadcastIntents().size());

        showFileChooser(delivered::add);
        // After recreation the new activity does not hold the old page callback, so a later result
        // adds nothing and the count stays at four.
        controller.recreate();
        controller.get().onActivityResult(99, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(4, delivered.size());
    }

    @Test
    public void deniedCameraPermissionClosesTheActivity() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(99, PHOTO_PERMISSIONS, new int[]{granted, granted});
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        // Denying the first permission (camera) is enough to show the toast and finish, even
        // though the second was granted.
        activity.onRequestPermissionsResult(99, PHOTO_PERMISSIONS, new int[]{denied, granted});
        assertEquals("Failed to obtain camera permissions", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsThroughPageHistoryBeforeLeaving() {
        // Two history entries make exactly one step back possible. The first press goes back, and
        // the second leaves without another goBack call.
        shadowWebView.pushEntryToHistory(MainActivity.openUrl);
        shadowWebView.pushEntryToHistory("https://shop.example/goods/1");
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private boolean showFileChooser(android.webkit.ValueCallback<Uri[]> page) {
        return shadowWebView.getWebChromeClient().onShowFileChooser(webView, page, null);
    }

    /**
     * Skips any other activities started for result until it reaches the chooser intent.
     */
    private ShadowActivity.IntentForResult startedChooser() {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Intent.ACTION_CHOOSER.equals(started.intent.getAction()));
        return started;
    }

    /**
     * Reads the output URI that the camera intent was told to write to.
     */
    private static Uri captureUri(ShadowActivity.IntentForResult started) {
        Intent capture = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        return capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /**
     * A full press is sent as key down then key up.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A page's request for camera or microphone, as the WebView hands it to the chrome client. */
    private static class PageRequest extends PermissionRequest {
        private final Uri origin;
        /**
         * Stays null until grant is called. The tests tell a denial from a grant by this field and
         * denied.
         */
        String[] granted;
        boolean denied;

        PageRequest(String origin) {
            // A null origin is kept null so that a request with no origin can be tested.
            this.origin = origin == null ? null : Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            // Only video capture is requested, so a full grant is this one-element array.
            return new String[]{RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
