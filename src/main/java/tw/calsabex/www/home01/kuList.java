/*
 * Builds a full-screen WebView in code, with no layout file, that runs JavaScript and handles its
 * own links through mWebView, then loads whatever page the static Index.WEBStr holds when the
 * activity is created.
 */
package tw.calsabex.www.home01;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/** 通知開啟的畫面：顯示 Index.WEBStr 的網頁 */
public class kuList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView kuWebView = new WebView(this);
        kuWebView.setWebViewClient(new mWebView());
        kuWebView.getSettings().setJavaScriptEnabled(true);  //啟用JS
        setContentView(kuWebView);
        kuWebView.loadUrl(Index.WEBStr);
    }
}
