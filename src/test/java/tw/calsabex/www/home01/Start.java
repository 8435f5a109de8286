/*
 * Runs one pass through the whole app and prints what it shows instead of asserting: the page
 * Index loads, each notification's title, text and subtext, and the page a tap would open. The
 * service is built from the exact intent that Index started, and its first poll is awaited with
 * HomeServiceTest.waitFor.
 */
package tw.calsabex.www.home01;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import portal.PortalStandIn;

/**
 * The README's start command: runs the app under Robolectric, its host here, with the portal stand-in
 * holding a message for the device. Index starts from its launcher intent, the HomeService that it
 * starts polls the portal, and the message's notification is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The device ID can be chosen with the system property device; the same value is given to
        // the portal message and to TelephonyManager, so the poll finds the message.
        String deviceId = System.getProperty("device", "356938035643809");
        PortalStandIn portal = new PortalStandIn();
        portal.addMessage(deviceId, "1", "社區公告", "管理室", "明天上午停水", "1", "HOUSE");
        // The proxy settings must be in place before HomeService polls, so that its requests reach
        // the portal server on loopback.
        portal.useAsProxy();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);

        Index index = Robolectric.buildActivity(Index.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(application, Index.class)).setup().get();
        System.out.println("Index shows " + shadowOf((WebView) index.findViewById(R.id.myweb)).getLastLoadedUrl());

        Intent service = shadowOf(application).getNextStartedService();
        // Unlike HomeServiceTest, this also calls onStartCommand, so the service also goes through
        // its start command as it would on a device.
        ServiceController<HomeService> homeService = Robolectric.buildService(HomeService.class, service).create().startCommand(0, 1);
        System.out.println("HomeService started; polling the portal");
        // One second reaches the service's first poll.
        HomeServiceTest.waitFor(Duration.ofSeconds(1));

        for (Notification posted : shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText()
                    + " / " + posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        }
        System.out.println("Its tap opens " + Index.WEBStr);
        // The service is destroyed before the portal stops, which ends its polling first.
        homeService.destroy();
        portal.stop();
    }
}
