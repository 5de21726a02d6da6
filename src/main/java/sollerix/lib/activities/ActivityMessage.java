/*
 * Shows one push message as an HTML page in a web view. The message comes from the launching
 * intent, from a later intent, or from deliverMessage. deliverMessage reaches the activity only
 * while it is resumed, because current is set in onResume and cleared in onPause and onDestroy.
 * Messages that arrive after loading also raise a short toast. Links in the page open outside the
 * app, and Back closes the screen.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.help.HelpHtml;
import sollerix.lib.utils.DateTime;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ActivityMessage extends BaseActivity {

    /**
     * The resumed instance, or null when there is none; deliverMessage uses it to push messages
     * into an open screen.
     */
    private static ActivityMessage current;
    private TnWebView webView;

    //region UI

    private void showMessage(FcmMessage message, boolean fromLoad) {
        String msg = message.getTitle();
        // The title becomes an h1 only when it is not empty; the sent time follows in bold, then a
        // rule and the body as a paragraph.
        String heading = msg.length() > 0 ? "<h1>" + msg + "</h1>" : msg;

        DateTime sent_on = new DateTime(message.getTime());
        String dateFormat = sent_on.formatLongDateTime(this);

        heading += "<b>" + dateFormat + "</b>";

        heading += "<br/><hr/><br/>";
        heading += "<p>" + message.getMessage() + "</p>";

        // The themed help page supplies the opening HTML and its styles; the message parts and the
        // closing tags are appended to it.
        String html = HelpHtml.loadThemedHelp(super.getAssets());
        html += heading + "</body></html>";

        webView.loadDataWithBaseURL("same://message", html, "text/html", "utf-8", null);

        //Only announce messages that arrive while the activity is open
        if (!fromLoad)
            Toast.makeText(ActivityMessage.this, R.string.msg_new_message, Toast.LENGTH_SHORT).show();
    }

    private boolean loadMessageFromIntent(Intent intent, boolean fromLoad) {
        if (intent == null)
            return false;

        // A non-zero args_id builds the message from that id; 0, also the default when the extra
        // is absent, falls back to the parcelable args_object.
        long message_id = intent.getLongExtra("args_id", 0L);
        FcmMessage message = (message_id == 0) ? (FcmMessage) intent.getParcelableExtra("args_object") : new FcmMessage(message_id);
        // With no message this returns false, and onCreate then closes the activity.
        if (message == null)
            return false;

        showMessage(message, fromLoad);

        return true;
    }

    public static boolean deliverMessage(FcmMessage message) {
        // Reading current once into a local keeps the null check and the call on the same
        // instance, even if onPause clears the field in between.
        ActivityMessage activity = current;
        // False tells the caller that no open screen took the message.
        if (activity == null)
            return false;

        // Any exception thrown while posting counts as not delivered.
        try {
            activity.showMessageOnUiThread(message);
            return true;
        } catch (Exception ex) {
            //Not much we can do here
            return false;
        }
    }

    private void showMessageOnUiThread(FcmMessage message) {
        // The web view and the toast must be touched on the UI thread, so the work is posted
        // there.
        ActivityMessage.super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(message, false);
            }
        });
    }

    //endregion

    //region Activity

    @Override
    protected boolean handleBackPress() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        webView = (TnWebView) findViewById(R.id.webViewHelp);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link clicked in the page opens in another app through ACTION_VIEW;
                // returning true keeps the web view on the message.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                return true;
            }
        });

        if (!loadMessageFromIntent(super.getIntent(), true)) {
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        current = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.finish();

            return (true);
        }

        return (super.onKeyDown(keyCode, event));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A later intent replaces the shown message and, because fromLoad is false, also shows the
        // toast.
        loadMessageFromIntent(intent, false);
    }

    @Override
    protected void onPause() {
        current = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = ActivityMessage.this;
    }


    //endregion
}
