/*
 * Bridges a web page to a USB card reader: the page calls getUnique, which reads the card's 4-byte
 * serial number, beeps, and either posts the number back to the page or, for type 1, authenticates
 * sector 0 and rewrites the card key before reporting it. verifyPass, modifyPass and getUnique
 * call each other and share the cardNum and verifyPass fields, so a failed default-key check leads
 * to one retry with update_pass. Nothing happens until setReader supplies an opened reader.
 * saveLogin stores a login flag in shared preferences.
 */
package com.lorvolia.vipsys;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.hcReader.Reader;

import java.util.Arrays;

public class JsModel {
    private Context context;
    //加密密码
    public final String default_pass = "FFFFFFFFFFFF";
    public final String update_pass = "00FFFFFFFFFF";
    //唯一号
    private byte[] snr = new byte[4];
    private String cardNum = "";
    private WebView webView;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private Reader reader;
    /**
     * This is the key for the next authentication; it holds update_pass only during the single
     * retry and is reset to default_pass after either outcome.
     */
    private String verifyPass = default_pass;

    public JsModel(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    //操作失败提示
    private void error() {
        if (webView != null) {
            // Calls through the JavaScript interface arrive off the UI thread, so the toast and
            // any loadUrl call are posted to the WebView's thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    ToastTool.showToast(context, "操作失败");
                }
            });
        }
    }

    //修改卡密码
    private void modifyPass() {
        try {
            // The hex string is 12+2+2+2+2+12 = 32 characters, giving 16 bytes written whole to
            // block 3, with the new key first and default_pass last.
            byte[] block_key_modify = reader.hexStringToBytes(update_pass + "FF" + "07" + "80" + "69" + default_pass);
            byte block = 3;
            if (reader.rf_write(block, block_key_modify) >= 0) {
                Log.i("unique", "改密成功");
                //写成功后把卡号返回给网页
                if (webView != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // cardNum is the serial from the getUnique call that led here.
                            if (!TextUtils.isEmpty(cardNum)) {
                                webView.loadUrl("javascript:showNum1('" + cardNum + "')");
                            }
                        }
                    });
                }
            } else {
                Log.i("unique", "改密失败");
                error();
            }
        } catch (Exception e) {
            Log.i("unique", e.toString());
            error();
        }
    }

    private void verifyPass(String pass) {
        try {
            byte[] pwd = reader.hexStringToBytes(pass);
            byte mode = 1;
            byte sector = 0;
            if (reader.rf_authentication(mode, sector, pwd) >= 0) {
                Log.i("unique", "密码检验成功");
                verifyPass = default_pass;
                modifyPass();
            } else if (!update_pass.equals(pass)) {
                //默认密码不对时改用修改后的密码重试
                verifyPass = update_pass;
                getUnique(1);
            } else {
                verifyPass = default_pass;
                error();
            }
        } catch (Exception e) {
            error();
        }
    }


    //获取卡唯一号
    @JavascriptInterface
    public void getUnique(final int type) {
        if (reader == null) {
            return;
        }
        // The previous serial is cleared before each read.
        Arrays.fill(snr, (byte) 0);
        short len = reader.rf_card((byte) 1, snr);
        // A negative length means no card was found; the method then returns with no toast.
        if (len >= 0) {
            cardNum = reader.bytesToHexString(snr, 0, len);
            Log.i("unique", "唯一号：" + cardNum);
            reader.dv_beep((short) 30);
            // Type 1 goes on to authentication and key change; types 2 and 3 only send the number
            // to showNum2 or showNum3; any other type reads the card but reports nothing.
            if (type == 1) {
                verifyPass(verifyPass);
            } else {
                //卡号返回到网页
                if (webView != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(cardNum)) {
                                if (type == 1) {
                                    webView.loadUrl("javascript:showNum1('" + cardNum + "')");
                                } else if (type == 2) {
                                    webView.loadUrl("javascript:showNum2('" + cardNum + "')");
                                } else if (type == 3) {
                                    webView.loadUrl("javascript:showNum3('" + cardNum + "')");
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * MainActivity calls this only after OpenReader succeeds, so getUnique sees a null reader
     * until then.
     */
    public void setReader(Reader reader) {
        this.reader = reader;
    }

    @JavascriptInterface
    public void saveLogin() {
        sharedPreferences = context.getSharedPreferences(SpConfig.SP_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putBoolean(SpConfig.SP_IS_LOGIN, true);
        // apply writes the flag in the background without waiting for disk.
        editor.apply();
    }
}
