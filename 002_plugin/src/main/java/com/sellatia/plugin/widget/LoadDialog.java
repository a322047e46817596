/*
 * A dialog with no title whose only content is a padded text view holding the message.
 */
package com.sellatia.plugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * A dialog that shows a loading message.
 */
public class LoadDialog extends Dialog {

    public LoadDialog(Context context, boolean cancelable, String message) {
        super(context);
        // This must come before setContentView, because the platform requires window features to
        // be requested first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        TextView textView = new TextView(context);
        // 24 dp in pixels, truncated by the cast: density 1.33 gives 31.92, which becomes 31.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(message);
        setContentView(textView);
    }
}
