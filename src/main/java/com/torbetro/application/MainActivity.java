/*
 * Shows one web page in a WebView, covered by a top view for its first five seconds, and lets the
 * page upload a photo taken with the camera or picked from the gallery. When the page opens a file
 * chooser, onShowFileChooser stores the page's callback and takePhoto starts a system chooser,
 * asking for camera and storage permission if either is missing. onActivityResult passes the
 * result to chooseAbove, which answers the stored callback once and then clears it. imageUri, set
 * in setupIntentPhoto, is shared with chooseAbove and updatePhotos as the camera's output file.
 */
package com.torbetro.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Page loaded at start-up; isAppOrigin also compares its scheme, host and port against each
     * web permission request.
     */
    public static String openUrl="https://shop.example/addons/yun_shop/?menu#/newDiy?page_id=3&i=2";
    private WebView webView;
    private View topView;
    /**
     * On API 32 and below this is WRITE_EXTERNAL_STORAGE, and on API 33 and up READ_MEDIA_IMAGES,
     * so on API 34 the request asks for CAMERA and READ_MEDIA_IMAGES.
     */
    final String WRITE_PERMISSION = Build.VERSION.SDK_INT < 33 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;
    private ValueCallback<Uri> mUploadMessage;
    private Uri imageUri;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private static final int REQUEST_CAMERA_AND_WRITE = 99;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Goes on only for request code 99 with at least two results and the first one, CAMERA,
        // granted. Any other case, including other request codes, shows a toast and closes the
        // activity.
        if (requestCode == REQUEST_CAMERA_AND_WRITE
                && grantResults.length > 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        }else{
            Toast.makeText(this, "Failed to obtain camera permissions", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, and the content view is set before
        // findViewById, which would return null without it.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setStatusBar();
        webView = this.findViewById(R.id.webview);
        topView=findViewById(R.id.topview);

        // onTick does nothing; after 5000 ms the single onFinish hides topView, so the cover shows
        // for five seconds whatever the page's load time.
        new CountDownTimer(5000,1000){
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                topView.setVisibility(View.GONE);
            }
        }.start();

        WebSettings localSettings = webView.getSettings();
        localSettings.setJavaScriptEnabled(true); // 支持javascript
        localSettings.setDomStorageEnabled(true); // 保存本地缓存

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put( "android-webview-demo", "testRequestHeaders");
                // http and https links stay in this WebView; any other scheme is handed to the
                // system through an ACTION_VIEW intent, and ignored when no app handles it.
                if (url.startsWith("http://") || url.startsWith("https://")){
                    webView.loadUrl(url);
                    // The URL is loaded by hand and the default result, false, is returned.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                //根据url中的不同内容，在页面中设置打开的逻辑，比如在页面中判断要打开的url，调用系统的打开方式
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //改变控件
                webView.setVisibility(View.VISIBLE);
            }
        });
        // The page's alert() calls are confirmed at once and no dialog is shown, because returning
        // true tells the WebView the alert was handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Camera or microphone access is granted only to pages whose origin matches
                // openUrl.
                if (isAppOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Returning true obliges the activity to call this callback exactly once;
                // chooseAbove does so, passing null when the chooser is cancelled.
                mUploadCallbackAboveL = filePathCallback;
                takePhoto();
                return true;
            }
        });

        webView.loadUrl(openUrl);

    }

    private static boolean isAppOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        Uri home = Uri.parse(openUrl);
        // Uri.getPort gives -1 when no port is written, so an origin with an explicit :443 does
        // not match a home URL without one (443 differs from -1).
        return home.getScheme() != null && home.getScheme().equalsIgnoreCase(origin.getScheme())
                && home.getHost() != null && home.getHost().equalsIgnoreCase(origin.getHost())
                && home.getPort() == origin.getPort();
    }

    protected void setStatusBar() {
        View decorView = getWindow().getDecorView();
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears any system UI flags set before.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; only on its first page does the key
        // reach the activity and close it.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void takePhoto() {
        // The chooser is launched before the permission check, so both show together and the
        // permission answer may come while the chooser is open.
        setupIntentPhoto();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, WRITE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, WRITE_PERMISSION}, REQUEST_CAMERA_AND_WRITE);
        }
    }

    protected void setupIntentPhoto() {
        String picturesDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
        // Files are named by the current time in milliseconds, e.g. IMG_1700000000000.jpg, in the
        // public Pictures folder.
        String path = picturesDir + "IMG_" + System.currentTimeMillis() + ".jpg";

        // This file URI is what the page receives for a camera photo and what updatePhotos sends
        // to the media scanner.
        imageUri = Uri.fromFile(new File(path));
        Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app gets a content URI for the file; a file URI may not leave the app.
        imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)));

        // Gallery picking is the chooser's main intent and the camera capture is added as an extra
        // initial option.
        Intent imagePickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(imagePickerIntent, "Upload Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{imageCapture});
        // Code 99 is also the permission request code; chooseAbove does not check requestCode.
        startActivityForResult(chooserIntent, REQUEST_CAMERA_AND_WRITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        chooseAbove(requestCode, resultCode, data);
    }

    public void chooseAbove(int requestCode, int resultCode, Intent data) {
        // A result that reaches a recreated activity has no page callback to deliver to.
        if (mUploadCallbackAboveL == null) {
            return;
        }
        // A result with no data URI means the camera app saved the photo to imageUri, as
        // EXTRA_OUTPUT asked; a picked image arrives as data.getData().
        if (RESULT_OK == resultCode) {
            updatePhotos();
            Uri[] results = null;
            //本处先对系统进行容错处理
            if (data != null) {
                Uri result = data.getData();
                if (result != null) {
                    //获取系统返回的照片的Uri
                    results = new Uri[]{result};
                    Log.e("Base", "mainvc 系统里取到的图片：" + result.toString());
                    mUploadCallbackAboveL.onReceiveValue(results);
                }else{
                    // Data present but without a URI is treated like the camera case and answered
                    // with imageUri.
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
                }
            } else {
                //照相机的Uri
                results = new Uri[]{imageUri};
                Log.e("Base", "mainvc 自己命名的图片：" + imageUri.toString() +"-results ："+results[0]);
                mUploadCallbackAboveL.onReceiveValue(results);
            }
        }else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        // Cleared so a later result, or a second chooser call, never answers an already-answered
        // callback.
        mUploadCallbackAboveL = null;
    }

    private void updatePhotos() {
        // The scan uses imageUri even when the result was a picked gallery image.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }
}
