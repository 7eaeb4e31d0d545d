/*
 * Runs the app's two-tab main screen. Two fragments declared in the layout are shown one at a
 * time, the bottom tab icons and labels are recoloured to match, and an "update_TabBar" broadcast
 * switches back to the first tab. On each resume it posts a signed login check, and under a host
 * and download-status condition also a version check; both go through one Volley queue, and each
 * reply is routed back by a numeric request type. A Handler fed by UpdateManager either records a
 * download status or opens the install-sources setting, and that setting's result starts the APK
 * install. From API 23 the screen also requests runtime permissions, and when launched with a
 * "fileName" extra it writes a marker file into private storage.
 */
package com.brivavan.shopbusiness;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.brivavan.shopbusiness.RegisterLogin.denglu_ac;
import com.brivavan.shopbusiness.common.CustomDialog;
import com.brivavan.shopbusiness.common.MyCommon;
import com.brivavan.shopbusiness.common.OSUtils;
import com.brivavan.shopbusiness.common.UpdateManager;
import com.brivavan.shopbusiness.common.mJsonRequest;
import com.brivavan.shopbusiness.common.xj_AM_Base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseTabActivity extends FragmentActivity {
    /**
     * Static, so it outlives this activity instance. It stays empty until the Handler stores the
     * "status" of an "update_download_tag" message, and onResume only checks for updates while it
     * is still empty.
     */
    public static String tag_for_downloading = "";

    private RequestQueue mainQueue;
    private UpdateManager mUpdateManager;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {   //   切换回首页标签
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("update_TabBar")){
                setChioceItem(0);
            }
        }
    };
    /**
     * UpdateManager receives this handler in onCreate and sends messages through it. Each message
     * carries its kind as a "tag" string in its data Bundle; tags other than the two below are
     * ignored.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.getData().getString("tag")){
                case "update_download_tag":
                    tag_for_downloading = msg.getData().getString("status");
                    break;
                case "apply_install":
                    toInstallPermissionSettingIntent();
                    break;
            }
        }
    };

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private Fragment fragment_one;
    private Fragment fragment_two;

    private ImageView one_image;
    private ImageView two_image;
    private TextView one_text;
    private TextView two_text;
    private RelativeLayout one_layout;
    private RelativeLayout two_layout;

    /**
     * Index 0 holds the first tab's fragment and index 1 the second, and setChioceItem indexes
     * this array directly.
     */
    private Fragment[] mFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_tab);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));    //状态栏颜色
        // Finishing every tracked activity before adding this one leaves this screen as the only
        // entry, so a later popAllActivity, as on forced logout, closes it too.
        xj_AM_Base.getScreenManager().popAllActivity();//结束所有Activity
        xj_AM_Base.getScreenManager().pushActivity(BaseTabActivity.this);//将活动添加到List里
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_TabBar");
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws.
        registerReceiver(mBroadcastReceiver, intentFilter);
        try {
            Intent intent = getIntent();
            String fileName = intent.getStringExtra("fileName");
            if(fileName != null){
                // With fileName "a.txt" this writes "1-0" to <filesDir>/ltshopbusiness/a.txt,
                // after out_write may delete other files in that folder. A missing extra skips the
                // write.
                out_write(getFilesDir().getAbsolutePath() + "/ltshopbusiness",fileName,"1-0");
            }
        } catch (Exception e){Log.e("onCreate",e.getMessage());}
        mFragments = new Fragment[2];
        fragmentManager = getSupportFragmentManager();
        fragment_one = fragmentManager.findFragmentById(R.id.fragement_one);
        fragment_two = fragmentManager.findFragmentById(R.id.fragement_two);
        mFragments[0] = fragment_one;
        mFragments[1] = fragment_two;
        // Both fragments are hidden and only the first is shown, so the first tab is visible by
        // default; the tab icons keep their layout defaults until setChioceItem runs.
        fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0]).hide(mFragments[1]);
        fragmentTransaction.show(mFragments[0]).commit();
        one_image = findViewById(R.id.one_image);
        two_image = findViewById(R.id.two_image);
        one_text = findViewById(R.id.one_text);
        two_text = findViewById(R.id.two_text);
        one_layout = findViewById(R.id.one_layout);
        two_layout = findViewById(R.id.two_layout);
        TabClickListener tcl = new TabClickListener();
        one_layout.setOnClickListener(tcl);
        two_layout.setOnClickListener(tcl);

        // ImageLoader is a process-wide singleton that is initialised here, and the request queue
        // created here is the one stopped in onDestroy.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(BaseTabActivity.this));
        mainQueue = Volley.newRequestQueue(BaseTabActivity.this);
        mUpdateManager = new UpdateManager(BaseTabActivity.this,mHandler);
        // Runtime permission prompts exist only from API 23; below that, permissions are granted
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermission();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        // Stops the dispatcher threads of the queue created in onCreate.
        mainQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The version check runs on every resume while the image host equals this fixed value and
        // no download status is recorded. Once the Handler stores a status, later resumes skip it,
        // while the login check below runs every time.
        if(MyCommon.getImgHost.equals("http://shopimg.example/") && tag_for_downloading.equals("")){
            checkUpdate();
        }
        checkLogin();
        // When OSUtils reports "other" and the named push process is not running, the push service
        // is started explicitly by class name inside this package.
        if(OSUtils.getOSName().equals("other") && !MyCommon.isProcessWork(getApplicationContext(),"com.leting.shopbusiness:pushservice")){
            Intent intent=new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.xiaomi.push.service.XMPushService"));
            startService(intent);
            Log.e("2222","44444444444");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one toInstallPermissionSettingIntent uses, so returning OK from
        // the unknown-sources setting lets UpdateManager install the downloaded package.
        if(resultCode == RESULT_OK && requestCode == 1) {
            mUpdateManager.installApk();
        }
    }

    public void clearChioce(){  //清除选择状态
        one_image.setImageResource(R.mipmap.tab_home_gray);
        one_text.setTextColor(Color.GRAY);
        two_image.setImageResource(R.mipmap.tab_mine_gray);
        two_text.setTextColor(Color.GRAY);
    }

    /**
     * Each call builds a fresh transaction that hides both fragments and then shows the chosen
     * one. Index 0 uses commitAllowingStateLoss, which does not throw if the call arrives after
     * state is saved, as the broadcast can cause; index 1 uses a plain commit. Any other index
     * greys both tabs but commits nothing, so the visible fragment stays as it was.
     */
    public void setChioceItem(int index){   //显示对应fragment、设置选中
        fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0]).hide(mFragments[1]);
        clearChioce();  //清空、重置图片和字体颜色
        switch(index){
            case 0:
                one_image.setImageResource(R.mipmap.tab_home_red);
                one_text.setTextColor(Color.parseColor("red"));
                fragmentTransaction.show(mFragments[0]).commitAllowingStateLoss();
                break;
            case 1:
                two_image.setImageResource(R.mipmap.tab_mine_red);
                two_text.setTextColor(Color.parseColor("red"));
                fragmentTransaction.show(mFragments[1]).commit();
                break;
        }
    }

    /**
     * One instance serves both tab layouts and maps the clicked view's id to tab 0 or 1.
     */
    class TabClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.one_layout:
                    setChioceItem(0);
                    break;
                case R.id.two_layout:
                    setChioceItem(1);
                    break;
            }
        }
    }

    /**
     * The fields are read in order: user, userAppInfo, then the three strings. If the stored
     * profile is missing, or lacks either object, the catch leaves all three as empty strings and
     * the request is still sent. The reply comes back as request type 1.
     */
    private void checkLogin(){      //  检测登录状态
        String user_code = "";
        String os = "";
        String regId = "";
        try {
            String data_str = MyCommon.get_sp(BaseTabActivity.this,"FrontUser","data_str");
            JSONObject object = new JSONObject(data_str);
            JSONObject user = object.getJSONObject("user");
            JSONObject userAppInfo = object.getJSONObject("userAppInfo");
            user_code = user.getString("userCode");
            os = userAppInfo.getString("appOs");
            regId = userAppInfo.getString("regId");
        }catch (Exception e){Log.e("checkLogin",e.getMessage());}
        String timestr = MyCommon.getTimestr();
        // The sign is derived from the same timestamp sent as "timeStr", so both must come from
        // this single getTimestr call.
        String mysign_str = MyCommon.getSign(timestr);
        JSONObject mJSOData = new JSONObject();
        try {
            mJSOData.put("timeStr",timestr);
            mJSOData.put("sign",mysign_str);
            mJSOData.put("userCode",user_code);
            mJSOData.put("os",os);
            mJSOData.put("regId",regId);
        }catch (Exception e){Log.e("checkLogin",e.getMessage());}
        com_post_data_json_hidden(MyCommon.getHttpUrl("Business/CheckLogin"),mJSOData,1);
    }

    private void checkUpdate(){
        String timestr = MyCommon.getTimestr();
        // This uses getSignTest rather than the getSign used by the login check; the reply comes
        // back as request type 2.
        String mysign_str = MyCommon.getSignTest(timestr);
        OSUtils.getOSName();
        JSONObject mJSOData = new JSONObject();
        try {
            mJSOData.put("timeStr",timestr);
            mJSOData.put("sign",mysign_str);
            mJSOData.put("name","乐庭商家");
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json_hidden(MyCommon.getApiHost + "Version/GetByName",mJSOData,2);
    }

    /**
     * Posts the JSON body through mJsonRequest. A reply with "error" 0 passes its "data" value, of
     * any JSON type, together with requestType to receive_data_json; a nonzero "error" shows
     * "message" as a toast. Parse failures are only logged, and network errors show Volley's
     * message as a toast.
     */
    protected void com_post_data_json_hidden (final String httpurl, JSONObject RequestJSObject, final int requestType){
        Log.e(httpurl,RequestJSObject.toString());
        JsonRequest<JSONObject> jsonObjectRequest = new mJsonRequest(Request.Method.POST, httpurl,RequestJSObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(httpurl, "response -> " + response);
                        try{
                            int error = response.getInt("error");
                            if(error == 0){
                                Object data = response.get("data");
                                receive_data_json(data, requestType);
                            }else{
                                String message = response.getString("message");
                                Toast.makeText(BaseTabActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){Log.e(httpurl, e.getMessage());}
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, error.getMessage(), error);
                Toast.makeText(BaseTabActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // The initial timeout is 500000 ms, with 1 retry and a backoff multiplier of 1.0, so the
        // retry's timeout grows to 500000 + 500000 × 1.0 = 1000000 ms. The worst case is about
        // 1500 s before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        mainQueue.add(jsonObjectRequest);
    }

    /**
     * Routes replies by request type: 1 is the login check and 2 the version check. When type 1
     * reports loginOut as true, a dialog that cannot be cancelled appears, so the user must
     * confirm; confirming finishes every tracked activity, clears the stored "FrontUser" data and
     * opens the login screen.
     */
    protected void receive_data_json(Object data, int param) {
        try{
            if(param == 1){
                JSONObject jsonObject = (JSONObject)data;
                Boolean LoginOut = jsonObject.getBoolean("loginOut");
                if(LoginOut){
                    CustomDialog.Builder builder = new CustomDialog.Builder(BaseTabActivity.this);
                    builder.setTitle("提示").setMessage("账户已在其它设备登录，您被迫下线").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            xj_AM_Base.getScreenManager().popAllActivity();//结束所有Activity
                            MyCommon.clear_sp(BaseTabActivity.this,"FrontUser");//清空用户数据
                            Intent intent = new Intent(BaseTabActivity.this, denglu_ac.class);//跳转到登录页
                            startActivity(intent);
                        }
                    });
                    CustomDialog dialog = builder.CreateOk();
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Kept outside the first try, so a failure while handling type 1 does not stop type 2
        // handling; the two types are never both true for one call anyway.
        if(param == 2){
            try {
                JSONObject object = (JSONObject)data;
                String version = object.getString("version");
                String url = object.getString("url");
                // Only a result of 1 from comparing the server version with the installed one
                // stores the URL in UpdateManager's static apkUrl2 and opens the update dialog;
                // any other result does nothing.
                int i = MyCommon.checkVersionNameDaxiao(version, mUpdateManager.getVersion());
                if(i == 1){
                    UpdateManager.apkUrl2 = url;
                    mUpdateManager.showUpdateDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Back does not finish this activity. It cancels all notifications this app has posted and
     * brings the home screen to the front, leaving this task in the background.
     */
    @Override
    public void onBackPressed() {
        NotificationManager mn=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mn.cancelAll();

        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    /**
     * Other files are deleted only when the folder holds more than one entry. With a.txt and b.txt
     * present and file "a.txt", b.txt is removed; with only b.txt present, it is kept. The folder
     * is then created if needed and the file is written.
     */
    void out_write(String dir, String file, String jobStr) {    //把String类型的数据，写入指定目录下的文件
        File f = new File(dir);
        File[] files = f.listFiles();// 声明目录下所有的文件 files[];
        if(files != null && files.length > 1){
            for(File file2:files) {// 遍历目录下所有的文件
                if(!file2.getName().equals(file)){
                    file2.delete();
                }
            }
        }
        File path = new File(dir);
        Log.e("path",dir);
        if (!path.exists()) {// 判断文件夹是否存在
            path.mkdirs();// 创建文件夹
        }
        if (!new File(dir + File.separator + file).exists()) {
            try {
                writeFileSdcardFile(dir + File.separator + file, "");
            } catch (Exception e) {e.printStackTrace();}
        }
        try {
            // FileOutputStream truncates the file, so its final content is exactly jobStr,
            // whatever it held before.
            writeFileSdcardFile(dir + File.separator + file, jobStr);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The string is encoded with the platform default charset. The catch also covers opening the
     * stream, so failures are printed rather than thrown to the caller.
     */
    public void writeFileSdcardFile(String fileName, String write_str) throws IOException {
        // fileName为路径，例如："mnt/fhms/ohms.txt"；
        try (FileOutputStream fout = new FileOutputStream(fileName)) {
            byte[] bytes = write_str.getBytes();
            fout.write(bytes);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Opens the system page that lets this package install unknown apps, using request code 1 so
     * onActivityResult can continue the install.
     */
    private void toInstallPermissionSettingIntent() {
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 100 ties initPermission's request to the check in onRequestPermissionsResult.
     */
    private final int mRequestCode = 100;
    /**
     * Built lazily on the first denial and reused on later ones.
     */
    AlertDialog mPermissionDialog;
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };
    List<String> mPermissionList = new ArrayList<>();

    /**
     * Collects the permissions not yet granted. If there is at least one, the whole permissions
     * array is requested, so already granted entries also appear in grantResults.
     */
    private void initPermission() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {//如果没有授予该权限，就去提示用户请求
                mPermissionList.add(permissions[i]);
                Log.e("1111",permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mRequestCode == requestCode) {
            boolean hasPermissionDismiss = false;//有权限没有通过
            for(int i =0; i<grantResults.length;i++){
                int grantResult = grantResults[i];//授权结果
                // One denial is enough to show the dialog that sends the user to the app settings.
                if(grantResult == PackageManager.PERMISSION_DENIED){
                    hasPermissionDismiss = true;
                }
            }
            if(hasPermissionDismiss){//如果有没有被允许的权限
                showPermissionDialog();
            }
        }
    }
    /**
     * The positive button closes the dialog and opens this app's details page in system settings;
     * the negative button only closes it.
     */
    private void showPermissionDialog() {
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setMessage("已禁用权限，请手动授予")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                        }
                    }).create();
        }
        mPermissionDialog.show();
    }

    private void cancelPermissionDialog(){
        mPermissionDialog.cancel();
    }
}
