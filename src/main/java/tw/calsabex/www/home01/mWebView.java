package tw.calsabex.www.home01;

import android.webkit.WebViewClient;

/** 網頁在程式的 WebView 內開啟，不跳到外部瀏覽器 */
public class mWebView extends WebViewClient {
}
