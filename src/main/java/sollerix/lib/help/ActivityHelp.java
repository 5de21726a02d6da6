/*
 * Shows a single HTML help page chosen by the "formKey" extra. onCreate loads the page text
 * through HelpHtml into a web view, and every link the user follows is handed to an outside viewer
 * instead of being loaded in place. The back key closes the screen with a reverse slide.
 */
package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.utils.LocaleSupport;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

public class ActivityHelp extends FragmentActivity {
  private TnWebView webView;

  public ActivityHelp() {
    // Applies the app locale before any resources are loaded.
    LocaleSupport.applyLocale(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityMap.refreshOverlayOnUiThread();
    Bundle bundle = this.getIntent().getExtras();
    // An absent formKey is passed on as an empty string.
    String formKey = bundle.getString("formKey", "");
    this.getActionBar().hide();
    super.setContentView(R.layout.activity_help);

    String htmlPage = HelpHtml.loadPage(this, formKey);

    webView = (TnWebView) this.findViewById(R.id.webViewHelp);
    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
        return true;
      }
    });

    // The wait frame is hidden right after loadDataWithBaseURL is called, not when the page finishes loading.
    webView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", null);
    super.findViewById(R.id.frameWait).setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
    // Slide-in animation, mirrored by the back animation in onKeyDown.
    super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      // Back always finishes at once, with the reverse animation.
      case KeyEvent.KEYCODE_BACK:
        this.finish();
        this.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        return (true);
    }
    return (super.onKeyDown(keyCode, event));
  }
}
