/*
 * Grants every page's geolocation request at once, without asking the user and without remembering
 * the grant.
 */
package tw.calsabex.www.home01;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class mChrome extends WebChromeClient {

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);  //允許網頁定位
    }
}
