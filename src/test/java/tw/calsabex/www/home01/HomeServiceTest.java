/*
 * Tests HomeService under Robolectric, with Java's HTTP proxy settings sending its portal requests
 * to a PortalStandIn on loopback. Each test fixes the device ID, may add a portal message, creates
 * the service, then moves the clock with waitFor, which also drains the service's own thread named
 * HomeService. The checks cover the foreground notification, the first poll one second after
 * start, how a message's kind picks the notification ID, screen and page, survival of bad answers,
 * and what a tap opens.
 */
package tw.calsabex.www.home01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeServiceTest {
    private static final String DEVICE_ID = IndexTest.DEVICE_ID;
    private static final String PORTAL = "http://www.portal.example/";

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(application.getSystemService(NotificationManager.class));
    private final PortalStandIn portal = new PortalStandIn();
    /**
     * Set by startService; stopServiceAndPortal destroys it, so every test must start the service
     * first.
     */
    private ServiceController<HomeService> service;

    public HomeServiceTest() throws IOException {
    }

    @Before
    public void device() {
        // The permission and the device ID are set before each test so that the ID the service
        // uses matches DEVICE_ID in the expected page URLs.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
        portal.useAsProxy();
    }

    @After
    public void stopServiceAndPortal() throws InterruptedException {
        service.destroy();
        // Joining every live HomeService thread after destroy keeps a late poll from this test
        // from running into the next one; join waits until each thread has ended.
        for (Looper looper : pollLoopers()) {
            looper.getThread().join();
        }
        portal.stop();
        // Both PortalStandIn and LoopbackServer set these properties; clearing them keeps later
        // tests from being proxied to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The service polls on a thread of its own: waiting lets the clock run, then lets that thread finish its work. */
    static void waitFor(Duration time) {
        // idleFor moves Robolectric's clock and runs main-looper tasks that fall due within the
        // time; each poll thread's looper is then idled so its due work runs as well.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        pollLoopers().forEach(looper -> shadowOf(looper).idle());
    }

    private static List<Looper> pollLoopers() {
        // Only loopers of live threads named HomeService count, so threads ended by earlier tests
        // are skipped.
        return ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("HomeService") && looper.getThread().isAlive())
                .collect(Collectors.toList());
    }

    private HomeService startService() {
        // Only onCreate runs here, yet the tests below see polls, so polling starts from onCreate
        // with no start command.
        service = Robolectric.buildService(HomeService.class).create();
        return service.get();
    }

    private void startWithMessage(String kind) throws Exception {
        // The arguments in order are device, id, title, name, say, num and kind; title, name and
        // say become the notification's title, text and subtext.
        portal.addMessage(DEVICE_ID, "7", "社區公告", "管理室", "明天停水", "1", kind);
        startService();
    }

    private Notification poll(String kind, int notificationId) throws Exception {
        startWithMessage(kind);
        waitFor(Duration.ofSeconds(1));
        return notifications.getNotification(notificationId);
    }

    private static void assertOpens(Notification notification, Class<?> screen, String page) {
        // The page is checked in the static Index.WEBStr, which the opened screen loads; the
        // screen is the class saved in the notification's content intent.
        assertEquals(page, Index.WEBStr);
        assertEquals(screen.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private void assertTapShowsThePage(Notification notification, Class<? extends kuList> screen) throws Exception {
        notification.contentIntent.send();
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        kuList shown = Robolectric.buildActivity(screen, started).setup().get();
        WebView web = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getWebViewClient() instanceof mWebView);
        assertEquals(Index.WEBStr, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void startCommandRunsInTheForegroundAndBindingHandsBackTheService() {
        HomeService service = startService();

        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(new Intent(application, HomeService.class), 0, 1));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("PORTAL.EXAMPLE", shadowOf(foreground).getContentTitle());
        assertEquals("已連線", shadowOf(foreground).getContentText());
        assertEquals(Index.class.getName(), shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());
        assertSame(service, ((HomeService.MyBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void aListMessageIsPostedASecondAfterStart() throws Exception {
        startWithMessage("LIST");
        // At 999 ms nothing is posted yet; one more millisecond reaches the first poll, which
        // posts a LIST message under ID 11.
        waitFor(Duration.ofMillis(999));
        assertNull(notifications.getNotification(11));

        waitFor(Duration.ofMillis(1));
        Notification posted = notifications.getNotification(11);
        assertEquals("社區公告", shadowOf(posted).getContentTitle());
        assertEquals("管理室", shadowOf(posted).getContentText());
        assertEquals("明天停水", posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        assertOpens(posted, kuList.class, PORTAL + "mobile_list.html?mei=" + DEVICE_ID);
    }

    @Test
    public void aHouseMessageWithSpacesOpensItsMessagePage() throws Exception {
        // The kind is trimmed before it is compared, and a HOUSE message goes under ID 88 to
        // kuMessage with a page carrying k, the message id and mei.
        assertOpens(poll(" HOUSE ", 88), kuMessage.class, PORTAL + "mobile_msg.html?k=HOUSE&id=7&mei=" + DEVICE_ID);
    }

    @Test
    public void anyOtherKindOpensTheMessagesPage() throws Exception {
        // Kinds other than LIST and HOUSE also post under ID 88 to kuMessage, but their page
        // carries only mei.
        assertOpens(poll("NEWS", 88), kuMessage.class, PORTAL + "mobile_msg.html?mei=" + DEVICE_ID);
    }

    @Test
    public void theMainThreadGoesOnWhileASlowPortalAnswers() throws Exception {
        LoopbackServer slowPortal = new LoopbackServer();
        slowPortal.useAsProxy();
        slowPortal.answer(200, "[{\"id\":\"7\",\"title\":\"社區公告\",\"kind\":\"LIST\"}]");
        CountDownLatch answerNow = new CountDownLatch(1);
        slowPortal.holdAnswersUntil(answerNow);
        startService();

        // The latch is still held, so had the portal request run on the main looper this call
        // would never return; it returns because the request waits on the HomeService thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        answerNow.countDown();
        waitFor(Duration.ZERO);
        slowPortal.stop();
        assertNotNull(notifications.getNotification(11));
    }

    @Test
    public void badAnswersPostNothingAndPollingGoesOn() throws Exception {
        assertNotNull(poll("LIST", 11));
        application.getSystemService(NotificationManager.class).cancelAll();
        LoopbackServer brokenPortal = new LoopbackServer();
        brokenPortal.useAsProxy();
        // Pairs of status and body: a 500 with valid JSON, a 200 that is not JSON, an empty array,
        // and a message lacking title and the other fields; none of them may post.
        String[][] answers = {{"500", "[{\"id\":\"8\",\"title\":\"錯誤\",\"kind\":\"LIST\"}]"},
                {"200", "not json"}, {"200", "[]"}, {"200", "[{\"id\":\"8\",\"kind\":\"LIST\"}]"}};
        for (String[] answer : answers) {
            brokenPortal.answer(Integer.parseInt(answer[0]), answer[1]);
            waitFor(Duration.ofSeconds(300));
            assertNull(answer[1], notifications.getNotification(11));
        }
        brokenPortal.stop();

        // Once the good portal answers again the next poll posts again, showing that the failures
        // above did not end polling.
        portal.useAsProxy();
        waitFor(Duration.ofSeconds(300));
        assertEquals("社區公告", shadowOf(notifications.getNotification(11)).getContentTitle());
    }

    @Test
    public void tappingAListNotificationShowsTheListPage() throws Exception {
        assertTapShowsThePage(poll("LIST", 11), kuList.class);
    }

    @Test
    public void tappingAMessageNotificationShowsTheMessagePage() throws Exception {
        assertTapShowsThePage(poll("HOUSE", 88), kuMessage.class);
    }
}
