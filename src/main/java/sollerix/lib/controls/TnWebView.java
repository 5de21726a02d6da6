/*
 * A web view that cannot take focus or clicks, and that holds on to the back key when it has no
 * page history.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class TnWebView extends WebView {
    public TnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableInteraction();
    }

    public TnWebView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        disableInteraction();
    }

    private void disableInteraction() {
        super.setFocusable(false);
        super.setClickable(false);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the key as handled, so a back press with nothing to go back to is
        // not passed on; other keys get WebView's own handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !super.canGoBack()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
