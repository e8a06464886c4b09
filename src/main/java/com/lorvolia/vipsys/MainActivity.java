/*
 * Hosts a WebView that opens the portal login page, exposes a JsModel to its scripts under the
 * name "vip", and connects the USB card reader that model needs. onCreate must run initview before
 * initDevice, because initDevice uses both model and mPermissionIntent. initDevice opens the
 * reader straight away if permission is already held; otherwise it requests permission, and the
 * broadcast receiver, active between onStart and onStop, opens the reader once the user grants it.
 * Plugging a device in runs initDevice again, and the new reader replaces the one in the model
 * only when it opens.
 */
package com.lorvolia.vipsys;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hcReader.AndroidUSB;
import com.hcReader.Reader;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private JsModel model;

    private UsbManager manager = null;
    PendingIntent mPermissionIntent;
    /**
     * The same action string is used both for the PendingIntent and for the receiver filter, so
     * the permission result comes back to mUsbBroadcast.
     */
    private String ACTION_USB_PERMISSION = "com.usb.printer.USB_PERMISSION";
    private UsbDevice usbDevice = null;
    private Reader reader = null;

    private String PRODUCE_URL = "https://www.portal.example";
    private String DEV_URL = "https://www.portal.example";


    private BroadcastReceiver mUsbBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //根据申请的相同的Action接收广播信息
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // 处理捕捉的Intent广播
                try {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) { //获取权限成功
                        // This broadcast only follows requestPermission in initDevice, which has
                        // already set reader and usbDevice.
                        if (reader.OpenReader(usbDevice) >= 0) {
                            // 读写器连接成功
                            model.setReader(reader);
                            ToastTool.showToast(MainActivity.this, "读卡器连接成功");
                        } else {
                            ToastTool.showToast(MainActivity.this, "读写器连接失败");
                        }
                    } else {
                        ToastTool.showToast(MainActivity.this, "操作被拒绝");
                    }

                } catch (Exception e) {
                    // Any exception thrown while opening is shown as a toast rather than crashing
                    // the receiver.
                    ToastTool.showToast(MainActivity.this, e.getMessage());
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                //设备拔出
                ToastTool.showToast(getApplicationContext(), "有设备拔出");
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                //设备插入
                ToastTool.showToast(getApplicationContext(), "有设备插入");
                //初始化usbreader
                initDevice();
            }
        }
    };

    private void initDevice() {
        reader = new AndroidUSB(this, manager);
        // A null device means no reader is plugged in; the model keeps any earlier reader.
        usbDevice = reader.GetUsbReader();
        if (usbDevice == null) {
            Toast.makeText(this, "未找到读写器.", Toast.LENGTH_LONG).show();
            return;
        }
        if (manager.hasPermission(usbDevice)) {
            if (reader.OpenReader(usbDevice) >= 0) {
                // 读写器连接成功
                model.setReader(reader);
                ToastTool.showToast(this, "读卡器连接成功");
            } else {
                ToastTool.showToast(this, "读卡器连接失败");
            }
        } else {
            // 没有权限询问用户是否授予权限
            manager.requestPermission(usbDevice, mPermissionIntent);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initview(){
        // The permission request sends its broadcast through this intent once the user answers the
        // dialog.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True blocks the load. For example, ".../Member/index" under PRODUCE_URL + "/"
                // stays in the WebView, while any other host, or the base URL without a trailing
                // slash, is not loaded at all.
                return !url.startsWith(PRODUCE_URL + "/");
            }
        });
        model = new JsModel(this, webView);
        // Page scripts reach getUnique and saveLogin as methods of window.vip.
        webView.addJavascriptInterface(model,"vip");
        webView.loadUrl(PRODUCE_URL + "/Member/login");
    }

    @Override
    public void onBackPressed() {
        // Back goes through the page history first and closes the activity only when there is none
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Without a UsbManager, neither the page nor the reader is set up, so webView stays null;
        // onDestroy allows for that.
        if (manager == null) {
            return;
        }
        initview();
        initDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView == null) {
            return;
        }
        // Passing false clears only the in-memory cache and keeps disk files.
        webView.clearCache(false);
        webView.clearHistory();
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        //注册需要监听的广播
        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Registration in onStart is paired with unregistering in onStop, so USB events are only
        // handled while the activity is visible.
        registerReceiver(mUsbBroadcast, usbFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mUsbBroadcast);
    }
}
