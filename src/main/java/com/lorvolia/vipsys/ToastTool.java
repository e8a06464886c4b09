/*
 * Shows the given text as a short toast in the given context.
 */
package com.lorvolia.vipsys;

import android.content.Context;
import android.widget.Toast;

public class ToastTool {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
