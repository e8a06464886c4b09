/*
 * Drives MainActivity by calling the JsModel it registers as "vip", then checks which URL the
 * WebView last loaded and which toast was shown. start() builds the activity and grabs its WebView
 * shadow and interface. card() and broadcast() idle the main looper before anything is read. Card
 * state sits in static fields of Reader, so each test lays its card with putCard first.
 */
package com.lorvolia.vipsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.webkit.WebView;

import com.hcReader.AndroidUSB;
import com.hcReader.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// The card, USB, back and login jobs, run from MainActivity with the stand-in reader; the page's part is to call "vip".
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * This is the page loaded at startup, so card() still returning it means the page was sent
     * nothing.
     */
    private static final String LOGIN = "https://www.portal.example/Member/login";
    private ActivityController<MainActivity> controller;
    private ShadowWebView web;
    private JsModel vip;

    /**
     * A reader added here exists before setup() creates the activity; permitted says whether the
     * app already holds USB permission for it.
     */
    private void start(boolean reader, boolean permitted) {
        if (reader) {
            MainActivityTest.attachReader(permitted);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = shadowOf((WebView) controller.get().findViewById(R.id.webView));
        vip = (JsModel) web.getJavascriptInterface("vip");
    }

    // What the page is told after it calls getUnique(type).
    private String card(int type) {
        vip.getUnique(type);
        // Lets anything getUnique posted to the main looper run before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastLoadedUrl();
    }

    private void broadcast(Intent intent) {
        controller.get().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsCardNumber() {
        start(true, true);
        Reader.putCard("A1B2C3D4", "FFFFFFFFFFFF");
        assertEquals("javascript:showNum2('A1B2C3D4')", card(2));
        assertEquals("javascript:showNum3('A1B2C3D4')", card(3));
        // With the card gone, the last URL stays the type 3 one, so nothing reached the page.
        Reader.putCard(null, null);
        assertEquals("javascript:showNum3('A1B2C3D4')", card(2));
    }

    @Test
    public void noReaderLeavesPageAlone() {
        start(false, false);
        Reader.putCard("A1B2C3D4", "FFFFFFFFFFFF");
        // With no USB device the card is never read, and the login page stays.
        assertEquals(LOGIN, card(2));
    }

    @Test
    public void rekeysNewAndRekeyedCards() {
        start(true, true);
        Reader.putCard("01020304", "FFFFFFFFFFFF");
        assertEquals("javascript:showNum1('01020304')", card(1));
        // The null manager is never touched, because only the card methods are called.
        Reader reader = new AndroidUSB(controller.get(), null);
        reader.rf_card((byte) 1, new byte[4]);
        // This returns 0 only if sector 0's key A now equals 00FFFFFFFFFF. That shows the type 1
        // read above rewrote the key of a card that came with FFFFFFFFFFFF.
        assertEquals(0, reader.rf_authentication((byte) 1, (byte) 0, Reader.hexStringToBytes("00FFFFFFFFFF")));
        Reader.putCard("0A0B0C0D", "00FFFFFFFFFF");
        assertEquals("javascript:showNum1('0A0B0C0D')", card(1));
        Reader.putCard("05060708", "FFFFFFFFFFFF");
        assertEquals("javascript:showNum1('05060708')", card(1));
    }

    @Test
    public void cardThatNeitherKeyOpensFails() {
        start(true, true);
        Reader.putCard("A1B2C3D4", "112233445566");
        // Key 112233445566 matches neither key, so nothing is loaded and a failure toast is shown;
        // the next card still reads, so one failure leaves nothing stuck.
        assertEquals(LOGIN, card(1));
        assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
        Reader.putCard("01020304", "FFFFFFFFFFFF");
        assertEquals("javascript:showNum1('01020304')", card(1));
    }

    @Test
    public void usbPermissionOpensReader() {
        start(true, false);
        Reader.putCard("A1B2C3D4", "FFFFFFFFFFFF");
        // With permission denied the reader stays closed, so the following card read leaves the
        // login page.
        broadcast(new Intent("com.usb.printer.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertEquals("操作被拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(LOGIN, card(2));
        broadcast(new Intent("com.usb.printer.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals("读卡器连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:showNum2('A1B2C3D4')", card(2));
    }

    @Test
    public void usbAttachAndDetach() {
        start(false, false);
        Reader.putCard("A1B2C3D4", "FFFFFFFFFFFF");
        MainActivityTest.attachReader(true);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(ShadowToast.showedToast("有设备插入"));
        assertEquals("读卡器连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:showNum2('A1B2C3D4')", card(2));
        controller.pause().stop().start().resume();
        // After the pause–resume cycle the detach broadcast must add exactly one toast, which
        // fails if the receiver was registered twice or not at all.
        int toasts = ShadowToast.shownToastCount();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("有设备拔出", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndDestroy() {
        start(true, true);
        web.setCanGoBack(true);
        controller.get().onBackPressed();
        // With history, back goes back one page and the activity keeps running; without history,
        // it finishes.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        web.setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        // Destroy must also release the WebView and unregister every receiver the activity added.
        assertTrue(shadowOf(controller.get().getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void savesLogin() {
        start(true, true);
        vip.saveLogin();
        // The false default makes the assertion fail when the flag was never written.
        assertTrue(controller.get().getSharedPreferences(SpConfig.SP_NAME, Context.MODE_PRIVATE).getBoolean(SpConfig.SP_IS_LOGIN, false));
    }
}
