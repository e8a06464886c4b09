/*
 * Checks how MainActivity starts with and without a card reader: its WebView settings, the first
 * page, the "vip" interface, which URLs the WebView keeps, and the toast that reports the reader.
 * attachReader() is shared with JobsTest.
 */
package com.lorvolia.vipsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// Starts the app as its launcher does: MainActivity under Robolectric.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Puts a USB device built without a constructor into the application's UsbManager, with its
     * name field set directly. permitted says whether the app already holds permission, and an
     * activity built afterwards can find the device.
     */
    static void attachReader(boolean permitted) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
    }

    @Test
    public void startsPortalAndConnectsReader() {
        attachReader(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://www.portal.example/Member/login", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("vip") instanceof JsModel);
        // The https portal URL loads inside the WebView (false), while the client takes over the
        // http one (true).
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.portal.example/Member/card"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.portal.example/Member/card"));
        assertEquals("读卡器连接成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsWithoutReader() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // No device was added, so startup reports that no reader was found.
        assertEquals("未找到读写器.", ShadowToast.getTextOfLatestToast());
    }
}
