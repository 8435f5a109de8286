/*
 * Tests the Index activity under Robolectric. A launcher start with READ_PHONE_STATE loads the
 * portal page built from the device ID in a JavaScript WebView with a desktop user agent, and
 * starts HomeService; without the permission it first requests permissions and waits for the
 * result. Further checks cover a missing network, the HOMEGET extra, the back key, downloads, a
 * launcher start that is not the task root, and the geolocation grant from the chrome client.
 */
package tw.calsabex.www.home01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    /**
     * Package-visible so that HomeServiceTest uses the same ID; it is the mei value in every
     * portal URL.
     */
    static final String DEVICE_ID = "356938035643809";
    /**
     * The page a launcher start loads: the portal's mobile.html with appurl, the device ID as mei,
     * and this app's package name as app.
     */
    private static final String PORTAL_PAGE = "http://www.portal.example/mobile.html?appurl=www.portal2.example&mei="
            + DEVICE_ID + "&app=tw.calsabex.www.home01";

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Only the device ID is set before each test; start() grants READ_PHONE_STATE, so tests
        // that build Index directly run without that permission.
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(application, Index.class);
    }

    private Index start(Intent intent) {
        // Granting before buildActivity means that onCreate finds the permission and loads the
        // portal page without requesting permissions.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(Index.class, intent).setup().get();
    }

    private static ShadowWebView web(Index index) {
        return shadowOf((WebView) index.findViewById(R.id.myweb));
    }

    private void assertShowsPortal(Index index) {
        assertEquals(View.INVISIBLE, index.findViewById(R.id.IndexWebBut).getVisibility());
        WebView webView = index.findViewById(R.id.myweb);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The user agent is replaced with a desktop browser string, so only its fixed start is
        // compared.
        assertTrue(webView.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (Windows NT 6.1; WOW64)"));
        assertEquals(PORTAL_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(HomeService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launcherStartShowsThePortalAndStartsHomeService() {
        assertShowsPortal(start(launcherIntent()));
    }

    @Test
    public void withoutPhoneStateItAsksForPermissionsThenAGrantShowsThePortal() {
        // Without READ_PHONE_STATE, onCreate requests eight permissions under request code 321
        // instead of loading the page.
        Index index = Robolectric.buildActivity(Index.class, launcherIntent()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(index).getLastRequestedPermission();
        assertEquals(321, request.requestCode);
        assertEquals(8, request.requestedPermissions.length);

        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        int[] granted = new int[8];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Robolectric does not grant permissions on this callback, so the grant is made first; a
        // result in which all eight are granted then shows a toast and loads the portal.
        index.onRequestPermissionsResult(321, request.requestedPermissions, granted);

        assertEquals("權限獲取成功", ShadowToast.getTextOfLatestToast());
        assertShowsPortal(index);
    }

    @Test
    public void aRefusalOpensTheAppSettingsOrFinishesWhenARationaleIsDue() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        int[] refused = {PackageManager.PERMISSION_DENIED};
        Index index = Robolectric.buildActivity(Index.class, launcherIntent()).setup().get();

        // A denial with no rationale due opens this app's details screen in Settings and leaves
        // Index open.
        index.onRequestPermissionsResult(321, permissions, refused);
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", "tw.calsabex.www.home01", null), settings.getData());
        assertFalse(index.isFinishing());

        // Once a rationale is due, the same denial finishes Index instead.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        index.onRequestPermissionsResult(321, permissions, refused);
        assertTrue(index.isFinishing());
    }

    @Test
    public void withoutNetworkItShowsTheErrorPage() throws Exception {
        // A null active network counts as no connection, so a toast and the bundled error page
        // replace the portal.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        Index index = start(launcherIntent());

        assertEquals("網路無法使用....", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/error.html", web(index).getLastLoadedUrl());
        // Opening the asset checks that error.html exists among the app's assets; open throws an
        // IOException when it does not.
        application.getAssets().open("error.html").close();
    }

    @Test
    public void homeGetExtraIsAddedToThePortalPage() {
        Index index = start(launcherIntent().putExtra("HOMEGET", "mobile_msg.html"));

        // The HOMEGET extra is appended unchanged as one more query parameter.
        assertEquals(PORTAL_PAGE + "&HOMEGET=mobile_msg.html", web(index).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewElseMovesTheTaskToTheBack() {
        Index index = start(launcherIntent());
        ShadowWebView web = web(index);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // While the WebView can go back, both onBackPressed and the back key call goBack, so two
        // calls are counted and the task stays in front.
        web.setCanGoBack(true);
        index.onBackPressed();
        assertTrue(index.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(shadowOf(index).isTaskMovedToBack());

        // With no history, the back key moves the task to the back rather than finishing, and
        // goBack is not called again.
        web.setCanGoBack(false);
        assertTrue(index.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, web.getGoBackInvocations());
        assertTrue(shadowOf(index).isTaskMovedToBack());
        assertFalse(index.isFinishing());
    }

    @Test
    public void aDownloadOpensItsUrl() {
        Index index = start(launcherIntent());
        String file = "http://www.portal.example/files/list.pdf";

        // The listener receives URL, user agent, content disposition, MIME type and length; the
        // test checks only that the URL becomes the data of an ACTION_VIEW intent.
        web(index).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);

        Intent view = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(file), view.getData());
    }

    @Test
    public void aLauncherStartThatIsNotTheTaskRootFinishes() {
        ActivityController<Index> controller = Robolectric.buildActivity(Index.class, launcherIntent());
        // Set before create, so onCreate already sees a launcher intent on an activity that is not
        // the task root.
        shadowOf(controller.get()).setIsTaskRoot(false);

        controller.create();

        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theChromeClientGrantsGeolocation() {
        Index index = start(launcherIntent());
        Object[] answer = new Object[3];

        // The callback records what the chrome client passes in: the origin unchanged, allow true
        // and retain false.
        web(index).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.portal.example",
                (origin, allow, retain) -> {
                    answer[0] = origin;
                    answer[1] = allow;
                    answer[2] = retain;
                });

        assertEquals(Arrays.asList("http://www.portal.example", true, false), Arrays.asList(answer));
    }
}
