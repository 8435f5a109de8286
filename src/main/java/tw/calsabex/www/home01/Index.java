/*
 * Hosts the app's main WebView, which loads a remote page keyed by the device IMEI and package
 * name, and starts HomeService for background message polling. Setup runs as a fixed chain of
 * SHOW_* calls, either at once or after the phone-state permission is granted. Each step relies on
 * the one before it: device ID, then layout, then WebView, then page load. Static fields such as
 * ShowWebView, APPURL and WEBStr are shared with other classes. The static RUNNOTFI is called from
 * HomeService's poll thread to turn the latest polled message into a notification.
 */
package tw.calsabex.www.home01;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

public class Index extends AppCompatActivity{

    private Intent ServiceIntent;
    private SwipeRefreshLayout swipeLayout;
    private Button MsgPlusBut;
    private NotificationManager gNotMgr=null;
    private SQLData MyData;

    private static final String TAG = "MyIndex";

    public static String IMEI,APPURL;
    /**
     * The whole list is requested at once, but onCreate checks only the first entry and
     * onRequestPermissionsResult reads only its result. READ_PHONE_STATE alone therefore decides
     * whether setup proceeds.
     */
    private String[] permissions={Manifest.permission.READ_PHONE_STATE, ////讀取手機狀態
                                  Manifest.permission.INTERNET,  //網路需求
                                  Manifest.permission.ACCESS_NETWORK_STATE, //取得網路狀態
                                  Manifest.permission.VIBRATE, ///震動
                                  Manifest.permission.ACCESS_FINE_LOCATION, //GPS
                                  Manifest.permission.ACCESS_COARSE_LOCATION, //AGPS
                                  Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,  //讀寫外接檔案系統
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE  //寫入檔案
    };

    public static  String J_title="", J_name="",J_say="",J_money="",WEBStr ,J_URL;
    String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

    /**
     * Because it is static, it outlives this instance; it is null until SHOW_WEBVIEW assigns it
     * from the current layout.
     */
    public static WebView ShowWebView;
    public static boolean MyWebStart=false;

    String MyUserAgentStr ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the launcher starts this activity while it is not the root of its task, a task is
        // already running. This extra copy closes so the user returns to that task.
        if(!isTaskRoot()){
            final Intent intent = getIntent();
            if(intent!=null){
                final String action = intent.getAction();
                if(intent.hasCategory(Intent.CATEGORY_LAUNCHER)&&Intent.ACTION_MAIN.equals(action)){
                    finish();
                    return;
                }
            }
        }
        this.openDatabase();
        if (Build.VERSION.SDK_INT>=23) {
            // Without READ_PHONE_STATE, setup is deferred to onRequestPermissionsResult with
            // request code 321. The call order matters: SHOW_MOBILE builds APPURL and SHOW_OTHER
            // sets the layout that SHOW_WEBVIEW looks up, and both must happen before SHOW_NETWORK
            // loads the page.
            if (ContextCompat.checkSelfPermission(this, permissions[0]) !=
                    PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, permissions, 321);
            else{SHOW_MOBILE();SHOW_OTHER();SHOW_WEBVIEW();SHOW_NETWORK();SHOW_SERVICE();SHOW_NOTIFCATION();}
        }
        else{
            // Below API 23 permissions are granted at install, so setup always runs immediately.
            SHOW_MOBILE();SHOW_OTHER();SHOW_WEBVIEW();SHOW_NETWORK();SHOW_SERVICE();SHOW_NOTIFCATION();
        }
        // The HOMEGET value is appended raw as a query parameter, e.g. APPURL + "&HOMEGET=abc",
        // which replaces the page SHOW_NETWORK just loaded. It is then removed from the intent so
        // later reads no longer see it.
        if (getIntent().getStringExtra("HOMEGET")!=null) {
            String url = getIntent().getStringExtra("HOMEGET");
            ShowWebView.loadUrl(APPURL+"&HOMEGET="+url);
            getIntent().removeExtra("HOMEGET");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        final String flag = intent.getStringExtra("flag");
        if (!TextUtils.isEmpty(flag)){
            if(flag.equals("home")){
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * getDeviceId needs READ_PHONE_STATE, which is why this runs only after that permission is
     * confirmed. APPURL embeds the IMEI and package name without encoding.
     */
    public void SHOW_MOBILE() {
        TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        IMEI = mTelephonyMgr.getDeviceId();
        String myApp=getApplication().getPackageName();
        APPURL="http://www.portal.example/mobile.html?appurl=www.portal2.example&mei="+IMEI+"&app="+myApp;
    }

    public void SHOW_NETWORK() {
        // With no connected network the bundled error page is shown, so the WebView never tries to
        // load APPURL offline.
        if (!this.HasNetwork()) {
            Toast.makeText(getApplicationContext(), "網路無法使用....", Toast.LENGTH_SHORT).show();
            ShowWebView.loadUrl("file:///android_asset/error.html");
        } else {
            ShowWebView.loadUrl(APPURL);
        }
    }

    private boolean HasNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as offline.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Must run after SHOW_OTHER, because findViewById finds myweb only once the layout is set.
     */
    public void SHOW_WEBVIEW() {
        ShowWebView = findViewById(R.id.myweb);
        ShowWebView.setWebViewClient(new mWebView()); //跳出網頁
        ShowWebView.setWebChromeClient(new mChrome()); //網頁執行過程
        ShowWebView.getSettings().setJavaScriptEnabled(true);  //啟用JS
        ShowWebView.getSettings().setLoadWithOverviewMode(true);
        ShowWebView.getSettings().setAllowFileAccess(true);  //允許網頁可動態讀取本機資訊
        ShowWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        ShowWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        ShowWebView.getSettings().setGeolocationEnabled(true); //允許定位
        ShowWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        ShowWebView.getSettings().setGeolocationDatabasePath(this.getFilesDir().getPath());
        ShowWebView.getSettings().setAppCacheEnabled(true); ///緩存模式
        ShowWebView.getSettings().setDatabaseEnabled(true);  //資料庫快取
        ShowWebView.getSettings().setLoadsImagesAutomatically(true);  ///自動下載圖片
        ShowWebView.getSettings().setDefaultTextEncodingName("utf-8");
        ShowWebView.getSettings().setDomStorageEnabled(true);  //本地儲存狀態
        ShowWebView.getSettings().setJavaScriptEnabled(true); //啟用JS
        // This switch is static and applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(true);
        MyUserAgentStr=ShowWebView.getSettings().getUserAgentString();
        // The default user agent is saved first and then replaced with a desktop browser string,
        // so the server sees a desktop client.
        ShowWebView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
        // Downloads are not handled by the WebView. Each URL is passed to whatever app handles
        // ACTION_VIEW for it.
        ShowWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);  ///開啟瀏覽器下載
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        });

    }

    public void SHOW_OTHER() {
        // The layout is set here rather than in onCreate, so this call must come before
        // SHOW_WEBVIEW.
        setContentView(R.layout.activity_index);
        findViewById(R.id.IndexWebBut).setVisibility(View.INVISIBLE);
        // Both StrictMode policies only log violations, such as main-thread disk or network access
        // and leaked SQLite or closeable objects; they never stop the app.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
                .penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

        StrictMode.VmPolicy vmPolicy=new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
                .penaltyLog().build();
        StrictMode.setVmPolicy(vmPolicy);
    }

    public void SHOW_SERVICE() {
        // HomeService then promotes itself to the foreground in onStartCommand and begins polling.
        ServiceIntent=new Intent(Index.this, HomeService.class);
         if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
             startService(ServiceIntent);
         } else {
             startService(ServiceIntent);
         }
    }

    public void SHOW_NOTIFCATION() {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the answer for permissions[0] is examined. On grant, the same setup chain as in
        // onCreate runs, with SHOW_NETWORK moved after the toast.
        if (requestCode==321 && grantResults.length>0) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    SHOW_MOBILE();SHOW_OTHER();SHOW_WEBVIEW();SHOW_SERVICE();SHOW_NOTIFCATION();
                    Toast.makeText(this,"權限獲取成功",Toast.LENGTH_SHORT).show();
                    SHOW_NETWORK();
                } else {
                    // A false result after a denial means the user chose not to be asked again, so
                    // the app's settings page opens for a manual grant. Otherwise the activity
                    // simply closes.
                    if(!shouldShowRequestPermissionRationale(permissions[0])) {
                        Intent intent=new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package",getPackageName(),null));
                        startActivityForResult(intent,123);
                    } else{
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when there is no
        // history left.
        if (ShowWebView.canGoBack()) {
            ShowWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        // With no page history and no fragment back stack, back moves the whole task to the
        // background instead of finishing, so this activity and its WebView state stay alive.
        if (pKeyCode == KeyEvent.KEYCODE_BACK && ShowWebView.canGoBack()){
            ShowWebView.goBack();return true;
        } else if(pKeyCode==KeyEvent.KEYCODE_BACK&&pEvent.getAction()==KeyEvent.ACTION_DOWN&&getFragmentManager().getBackStackEntryCount()==0){
            ConfirmExit();return true;
        }
        return super.onKeyDown(pKeyCode, pEvent);
    }

    public void ConfirmExit() {
        moveTaskToBack(true);
    }

    private void openDatabase() {  //開啟資料庫
        MyData=new SQLData(this);
    }

    private void closeDatabase() { //關閉資料庫
        MyData.close();
    }

    private void SQLadd() {
        SQLiteDatabase db = MyData.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("NAME","");
        values.put("MOBILE","");
        values.put("URL","");
        db.insert("MEMBER",null,values);
    }

    private void SQLdel() {
        String whereclause=Build.ID+"=";
        SQLiteDatabase db=MyData.getWritableDatabase();
        db.delete("MEMBER",whereclause,null);

    }
    private void SQLupdate() {
        String whereclause=Build.ID+"=";
        SQLiteDatabase db=MyData.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("NAME","");
        values.put("MOBILE","");
        values.put("URL","");
        db.update("MEMBER",values,whereclause,null);
    }
    private Cursor getCursor() {
        SQLiteDatabase db=MyData.getReadableDatabase();
        return db.query("MEMBER",new String[]{Build.ID,"NAME","MOBILE","URL"},null,null,null,null,null);
    }
    private void SQLshow() {
        Cursor c = getCursor();
        StringBuilder result = new StringBuilder("Result:\n");
        while(c.moveToNext()) {
            int id=c.getInt(0);
            String name=c.getString(1);
            String mobile=c.getString(2);
            String url=c.getString(3);
            result.append(id);
            result.append(": ");
            result.append(name);
            result.append(": ");
            result.append(mobile);
            result.append(": ");
            result.append(url);
            result.append("\n");
        }
    }



    /**
     * Called from HomeService's poll thread only after a poll set a non-empty H_title, so H_kind
     * comes from the same JSON item and is not null. H_kind picks the target screen, WEBStr and
     * notification ID. "LIST" opens kuList with ID 11. "HOUSE" opens kuMessage with an H_ID page
     * and ID 88. Anything else opens kuMessage with the general page and ID 88.
     */
    public static void RUNNOTFI(Context appcontext) {
        Intent notifyIntent;

        if (HomeService.H_kind.equals("LIST")) {
            WEBStr = "http://www.portal.example/mobile_list.html?mei=" +HomeService.IMEI;
            HomeService.INDEX_NOTFI_ID = "11";
           notifyIntent = new Intent(appcontext, kuList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (HomeService.H_kind.equals("HOUSE")) {
            WEBStr = "http://www.portal.example/mobile_msg.html?k=HOUSE&id=" + HomeService.H_ID + "&mei=" +HomeService.IMEI;
            // Because these share ID 88, a later HOUSE or general message replaces the earlier one
            // in the notification shade rather than adding another.
            HomeService.INDEX_NOTFI_ID = "88";
            notifyIntent = new Intent(appcontext, kuMessage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            WEBStr = "http://www.portal.example/mobile_msg.html?mei=" +HomeService.IMEI;
            HomeService.INDEX_NOTFI_ID = "88";
            notifyIntent = new Intent(appcontext, kuMessage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and
        // updates it in place rather than creating another.
        PendingIntent pendingIntent=PendingIntent.getActivity(appcontext,0,notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        // This channel ID must match the channel created below, or Android 8.0 and later will not
        // show the notification.
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(appcontext,"HOME01_POST_ID");
            notiBuilder.setContentTitle(HomeService.H_title)
                    .setContentIntent(pendingIntent)
                    .setContentText(HomeService.H_name)
                    .setSubText(HomeService.H_say)
                    .setTicker(HomeService.H_say) //通知控制台
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(false)
                    .setNumber(1)
                    .setAutoCancel(true)
                    .setLights(Color.WHITE,1000,1000)
                    .setVibrate(new long[]{1000,500,1000,400,1000,300,1000,200,1000,100}) //震動
                    .setDefaults(NotificationCompat.DEFAULT_ALL)  ///全部方式
                    .setLargeIcon(BitmapFactory.decodeResource(appcontext.getResources(), R.mipmap.ic_launcher))//快捷APP圖示
                    .setSmallIcon(R.mipmap.ic_launcher).setGroup("HOME01");
        NotificationManager notificationManager=(NotificationManager) appcontext.getSystemService(NOTIFICATION_SERVICE);
        // The channel is created right before each notify; repeating this is harmless because an
        // existing channel ID is kept unchanged.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("HOME01_POST_ID", "HOME01_POST_NAME", NotificationManager.IMPORTANCE_DEFAULT);
            //取得通知服務
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(channel);
            }

        }
         if (notificationManager!=null) {
             // Every branch above sets INDEX_NOTFI_ID to "11" or "88", so parseInt always gets a
             // number here.
             notificationManager.notify(Integer.parseInt(HomeService.INDEX_NOTFI_ID), notiBuilder.build());
         }
    }


}
