/*
 * Runs as a foreground service that polls a server for messages tied to this device's IMEI and
 * raises a notification through Index.RUNNOTFI when one arrives. onCreate starts a background
 * HandlerThread and schedules the pollMessages runnable on it, first after one second and then
 * every five minutes. Each poll parses a JSON array into the public static H_* fields, which
 * RUNNOTFI then reads; these statics are the only data passed between the two classes. onDestroy
 * cancels the pending poll and stops the thread.
 */
package tw.calsabex.www.home01;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeService extends Service {
    /**
     * Channel ID and name for the persistent notification built in MystartForeg.
     */
    private static final String HOME01_SERVICE_ID="HOME01_SERVICE_ID";
    private static final String HOME01_SERVICE_NAME="HOME01_SERVICE_NAME";
    private static final int PUSH_NOTIFIHOME_ID = 1;
    /**
     * Written by the poll thread and read by Index.RUNNOTFI. After each poll they hold the values
     * of the last item in the response.
     */
    public static String IMEI,H_ID,H_kind,H_title,H_say,H_money,H_name;
    private Handler handler;
    /**
     * RUNNOTFI passes this to Integer.parseInt as the notify ID, so it must stay a numeric string.
     */
    public static String INDEX_NOTFI_ID="10";
    public static int PendingIntent_ID = 1;


    @Override
    public void onCreate(){
        HandlerThread pollThread = new HandlerThread("HomeService");  //連線不佔用主執行緒
        pollThread.start();
        handler = new Handler(pollThread.getLooper());
        // On Android 8.0 and later the channel must exist before startForeground can use it. If
        // the notification manager is unavailable, onCreate returns early, and neither the device
        // ID nor the first poll is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("xxx", "xxx", NotificationManager.IMPORTANCE_LOW);

            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); //建立通知服務
            if (null == service) {
                return;
            }
            service.createNotificationChannel(channel);  //如果版本高於8.0則建立通知頻道

            Notification notification = new NotificationCompat.Builder(this, "xxx")
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)  //不可被清除
                    .setPriority(NotificationCompat.PRIORITY_MAX) // 設置此重要性
                    .build();

            startForeground(101, notification);  //執行服務
        }

        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );  //取得手機識別碼
        // This call needs READ_PHONE_STATE. Index starts this service only on paths where that
        // permission is granted or not requested at runtime.
        IMEI = mTelephonyMgr.getDeviceId();
        // The first poll runs one second after creation; later polls are rescheduled by the
        // runnable itself.
        handler.postDelayed(pollMessages, 1000);
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        startForeground(HomeService.PUSH_NOTIFIHOME_ID, MystartForeg());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-entering the foreground on each start request keeps the service in the foreground.
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if
        // the process is killed.
        startForeground(HomeService.PUSH_NOTIFIHOME_ID, MystartForeg());
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the ongoing notification whose tap opens Index. CLEAR_TOP with SINGLE_TOP reuses a
     * running Index and delivers the intent to onNewIntent instead of creating a new instance.
     */
    private Notification MystartForeg() {
        NotificationManager Myhome_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists is accepted, so repeating this on every
            // start request is harmless.
            NotificationChannel homeChannel = new NotificationChannel(HOME01_SERVICE_ID, HOME01_SERVICE_NAME, NotificationManager.IMPORTANCE_LOW);
            if (Myhome_manager != null) {
                Myhome_manager.createNotificationChannel(homeChannel);
            }
        }
        NotificationCompat.Builder BuilderHome=new NotificationCompat.Builder(this,HOME01_SERVICE_ID);
        Intent nfIntent = new Intent(this, Index.class).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent=PendingIntent.getActivity(this,1,nfIntent,0);
        //通知檯設定
        BuilderHome.setContentTitle("PORTAL.EXAMPLE")
                .setContentIntent(pendingIntent)
                .setContentText("已連線")
                .setAutoCancel(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setShowWhen(true)
                .setSmallIcon(R.mipmap.ic_launcher);
        Notification HomeNotficaion=BuilderHome.build();
        HomeNotficaion.flags |= Notification.FLAG_AUTO_CANCEL;

        return HomeNotficaion;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new MyBinder, and calling getService on it also refreshes the
        // foreground notification.
        return new MyBinder();
    }

    private Runnable pollMessages=new Runnable(){
        public void fetchMessages(){
            try {
                // The server identifies the device only by the mei query parameter.
                URL url=new URL("http://www.portal.example/mobile_msg_json.html?mei="+IMEI);
                HttpURLConnection open_con = (HttpURLConnection) url.openConnection();
                open_con.setDoInput(true);
                open_con.setRequestMethod("GET");
                // Connecting and reading each give up after 8 seconds. The resulting exception is
                // caught below, and run still schedules the next poll.
                open_con.setConnectTimeout(8000);
                open_con.setReadTimeout(8000);
                int response = open_con.getResponseCode();
                // Any status other than 200 is skipped silently until the next poll.
                if (200==response) {

                    InputStream input =open_con.getInputStream();
                    StringBuilder resultBuilder;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    resultBuilder = new StringBuilder();
                    String line;
                    while (null != (line = reader.readLine())) {
                        resultBuilder.append(line);
                    }
                    reader.close();
                    // The body must be a JSON array of objects; any other body throws and ends up
                    // in the catch below.
                    JSONArray jResult = new JSONArray(resultBuilder.toString());
                    H_title = null;  //沒有訊息時不再重發上一則
                    // Each item overwrites the same fields, so with three items only the third
                    // survives and at most one notification is posted per poll. An empty array
                    // such as [] leaves H_title null. optString returns an empty string for a
                    // missing key, never null, so trimming kind cannot fail.
                    for (int i = 0; i < jResult.length(); i++) {
                        JSONObject item = jResult.getJSONObject(i);
                        H_ID = item.optString("id");
                        H_title = item.optString("title");
                        H_name = item.optString("name");
                        H_say = item.optString("say");
                        H_money = item.optString("num");
                        H_kind=item.optString("kind").trim(); //移除空白字元
                    }
                    // A notification is posted only when the loop ran and its last item had a
                    // non-empty title.
                    if (!"".equals(H_title)) {
                        if (H_title!=null) {
                            INDEX_NOTFI_ID = H_ID;
                            PendingIntent_ID += 1;

                            // This runs on the poll thread. RUNNOTFI reads the fields just set and
                            // picks the notification ID and target screen from H_kind.
                            Index.RUNNOTFI(getBaseContext());
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void run() {
            fetchMessages();
            // The next poll is rescheduled after the fetch returns, even on failure, so polls are
            // 300000 ms (five minutes) apart plus the fetch time.
            handler.postDelayed(pollMessages,300000);

         }
    };

    @Override
    public void onDestroy() {
        // The pending poll is removed before the looper quits so no scheduled run fires after
        // teardown. Quitting the looper ends pollThread.
        handler.removeCallbacks(pollMessages);
        handler.getLooper().quit();
        super.onDestroy();
    }
    class MyBinder extends Binder{

        public HomeService getService(){
            startForeground(HomeService.PUSH_NOTIFIHOME_ID, MystartForeg());
            return HomeService.this;
        }
    }

}
