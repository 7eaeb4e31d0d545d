/*
 * Hosts the app's two-tab main screen and runs background checks every time it resumes. Clicking a
 * tab removes the current fragments and puts a newly created HomeFragment or MineFragment into
 * fl_content. onResume posts a version check (tag 2) unless a download status is stored, and
 * always posts a login check (tag 1). com_post_data_json_hidden sends both through one Volley
 * queue and passes each successful reply's "data" to receive_data_json by tag. onResume also
 * starts services that are not running and writes "1-0" to the marker file that HmsPushService
 * reads to decide whether to keep looping its alert sound.
 */
package com.brivavan.shopbusiness;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.brivavan.shopbusiness.RegisterLogin.denglu_ac;
import com.brivavan.shopbusiness.common.CustomDialog;
import com.brivavan.shopbusiness.common.MyCommon;
import com.brivavan.shopbusiness.common.OSUtils;
import com.brivavan.shopbusiness.common.UpdateManager;
import com.brivavan.shopbusiness.common.mJsonRequest;
import com.brivavan.shopbusiness.common.xj_AM_Base;
import com.brivavan.shopbusiness.home.HomeFragment;
import com.brivavan.shopbusiness.mine.MineFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseTabNewActivity extends FragmentActivity {
    /**
     * manager and transaction are reassigned on each tab click, because a FragmentTransaction can
     * be committed only once.
     */
    private FragmentManager manager;
    private FragmentTransaction transaction;
    /**
     * Last fragment created for each tab, or null if that tab has not been shown yet. hideFragment
     * removes whichever is non-null before a new fragment is added.
     */
    private Fragment f1,f2;
    private UpdateManager mUpdateManager;
    /**
     * Static, so the value outlives this activity. While it is non-empty, onResume skips the
     * update check. It is set from the "status" value of an "update_download_tag" message.
     */
    public static String tag_for_downloading = "";
    /**
     * This handler is given to UpdateManager in onCreate. Each message carries its action in the
     * bundle's "tag" string, and tags not listed here are ignored.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle b=msg.getData();
            String tag=b.getString("tag");
            switch (tag)
            {
                case "update_download_tag":
                    tag_for_downloading=b.getString("status");
                    break;
                case "apply_install":
                    // Opens the unknown-sources settings screen. The return from that screen is
                    // handled in onActivityResult under request code 1.
                    toInstallPermissionSettingIntent();
                    break;
                default:break;
            }
        }
    };

    /**
     * Each tab has a layout that takes clicks, plus an icon and a label that are recolored when
     * the tab is selected.
     */
    private RelativeLayout one_layout,two_layout;
    private ImageView one_image,two_image;
    private TextView one_text,two_text;

    //将内容写入文件
    public void writeFileSdcardFile(String fileName,String write_str) throws IOException{
        // FileOutputStream without append truncates the file, so each call replaces the whole
        // content. The bytes use the platform default charset.
        try(FileOutputStream fout = new FileOutputStream(fileName)){

            byte [] bytes = write_str.getBytes();

            fout.write(bytes);
        }

        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps only file_name in path and writes content to it. Other entries are deleted only when
     * the folder holds more than one entry. For example, with "11.txt" and "a.txt", "a.txt" is
     * deleted; with "a.txt" alone, it stays. The folder is then created if missing, and the file
     * is written twice: empty when new, then with content. Each write replaces the old bytes.
     */
    void out_write(String path,String file_name,String content){
        // listFiles returns null when the path does not exist or is not a directory, hence the
        // null check.
        File[] files = new File(path).listFiles();
        if (files != null) {
            if(files.length>1) {
                for (File file : files) {
                    if(!file.getName().equals(file_name)){
                        file.delete();
                    }
                }
            }
        }

        File dir=new File(path);
        Log.e("path",path);
        if(!dir.exists()){//如果文件夹不存在
            dir.mkdirs();//创建文件夹
        }
        File file=new File(path+File.separator+file_name);
        if(!file.exists()){
            try {
                writeFileSdcardFile(path+File.separator+file_name,"");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try{
            writeFileSdcardFile(path+File.separator+file_name, content);
        }catch(Exception e){
            e.printStackTrace();
        }





    }


    //跳转到安装未知应用的权限设置页面
    private void toInstallPermissionSettingIntent() {
        // The "package:" URI points the settings screen at this app rather than at a general list.
        Uri packageUri = Uri.parse("package:"+getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageUri);
        startActivityForResult(intent,1);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the unknown-sources settings screen (request code 1): install the download.
        if (resultCode == RESULT_OK && requestCode == 1) {
            mUpdateManager.installApk();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_tab_new);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));
        // Asks the shared screen manager to pop all activities and then push this one. The
        // forced-logout dialog in receive_data_json pops them all again before opening the login
        // screen.
        xj_AM_Base.getScreenManager().popAllActivity();
        xj_AM_Base.getScreenManager().pushActivity(this);
        //得到管理者对象
        manager=getSupportFragmentManager();
        //得到事务对象
        transaction=manager.beginTransaction();


        one_image= findViewById(R.id.one_image);
        two_image= findViewById(R.id.two_image);
        one_text= findViewById(R.id.one_text);
        two_text= findViewById(R.id.two_text);

        one_layout= findViewById(R.id.one_layout);
        two_layout= findViewById(R.id.two_layout);

        // One listener serves both tabs and dispatches on the clicked view's id.
        TabClickListener tcl=new TabClickListener();
        one_layout.setOnClickListener(tcl);
        two_layout.setOnClickListener(tcl);


        // Initializes the library's singleton ImageLoader with the default configuration for this
        // context.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));

        // The home tab starts selected: its icon and label get the selected look, and HomeFragment
        // is committed into fl_content.
        one_image.setImageResource(R.mipmap.tab_home_red);
        one_text.setTextColor(getResources().getColor(R.color.mainColor));
        f1=new HomeFragment();
        transaction.replace(R.id.fl_content,f1);
        transaction.commit();

        // Runtime permission requests exist only from Android 6 (M). Below that, permissions are
        // granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermission();
        }

        // The queue and UpdateManager are created here, before onResume first posts requests. Both
        // com_post_data_json_hidden and receive_data_json rely on them.
        mainQueue = Volley.newRequestQueue(this);
        mUpdateManager=new UpdateManager(this,mHandler);

    }



    //点击跳转
    class TabClickListener implements View.OnClickListener
    {
        /**
         * A new transaction is started on each click, because the one from onCreate or an earlier
         * click is already committed. For either tab, the handler grays both tabs, highlights the
         * clicked one, removes both old fragments and fills fl_content with a newly created
         * fragment. As a result, a tab's fragment state is not kept between switches.
         */
        public void onClick(View v) {
            manager=getSupportFragmentManager();
            //得到事务对象
            transaction=manager.beginTransaction();
            switch (v.getId())
            {
                case R.id.one_layout:
                    clearChioce();
                    one_image.setImageResource(R.mipmap.tab_home_red);
                    one_text.setTextColor(getResources().getColor(R.color.mainColor));
                    hideFragment(transaction);
                    f1=new HomeFragment();
                    transaction.replace(R.id.fl_content,f1);
                    transaction.commit();

                    break;
                case R.id.two_layout:
                    clearChioce();
                    two_image.setImageResource(R.mipmap.tab_mine_red);
                    two_text.setTextColor(getResources().getColor(R.color.mainColor));
                    hideFragment(transaction);
                    f2=new MineFragment();
                    transaction.replace(R.id.fl_content,f2);
                    transaction.commit();
                    break;

            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The version check is skipped once any download status has been recorded through the
        // handler.
        if(tag_for_downloading.equals(""))
        {
            checkUpdate();
        }
        // The login check runs on every resume, including the first one after onCreate.
        checkLogin();
        // ServiceMain is addressed by a class name built from the package name. It is started only
        // when MyCommon reports that it is not running.
        if(!MyCommon.isServiceWork(getApplicationContext(),getPackageName()+".Service.ServiceMain")){
            Intent intent=new Intent();
            intent.setComponent(new ComponentName(this.getPackageName(),this.getPackageName()+".Service.ServiceMain"));
            startService(intent);
        }

        // Only when OSUtils reports "other" is the ":pushservice" process checked and, if absent,
        // the XMPushService component started.
        if(OSUtils.getOSName().equals("other"))
        {
            if (!MyCommon.isProcessWork(getApplicationContext(), getPackageName() + ":pushservice")) {
                Intent intent=new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),"com.xiaomi.push.service.XMPushService"));
                startService(intent);
            }
        }

        try{
            // Writing "1-0" sets the flag to 1 and the count to 0. This ends HmsPushService's
            // alert-sound loop at its next check, so opening this screen silences a repeating
            // alert.
            out_write((getFilesDir().getAbsolutePath()+"/yqshopbusiness"),"11.txt","1-0");
        }catch(Exception ex)
        {
            Log.e("onCreate",ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // The queue is stopped before super.onDestroy so that it no longer dispatches pending
        // requests.
        mainQueue.stop();
        super.onDestroy();
    }






    private RequestQueue mainQueue;
    /**
     * Signs the request with a timestamp through MyCommon and sends a fixed app name to
     * Version/GetByName. Marking it tag 2 sends the reply to the version branch of
     * receive_data_json.
     */
    private void checkUpdate()
    {
        String timeStr=MyCommon.getTimestr();
        String sign=MyCommon.getSign(timeStr);
        JSONObject mJSONObject=new JSONObject();
        try{
            mJSONObject.put("timeStr",timeStr);
            mJSONObject.put("sign",sign);
            mJSONObject.put("name","银秋商家端");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        com_post_data_json_hidden(MyCommon.getApiHost+"Version/GetByName",mJSONObject,2);
    }

    AlertDialog mPermissionDialog;
    /**
     * Storage permissions checked by initPermission. requestPermissions is always given this whole
     * array.
     */
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Refilled on each initPermission call with the permissions not yet granted. Only its size is
     * used.
     */
    List<String> mPermissionList = new ArrayList<>();
    /**
     * Request code 100 links initPermission's request to onRequestPermissionsResult.
     */
    private final int mRequestCode = 100;//权限请求码

    /**
     * 缺少权限时,进入权限配置页面
     */
    private void showPermissionDialog() {
        // Built once and reused, so every later call shows the same dialog. Both buttons cancel
        // it.
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setMessage("已禁用权限，请手动授予")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            // Opens this app's details page in system settings, where permissions
                            // can be granted by hand.
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        mPermissionDialog.show();
    }
    private void cancelPermissionDialog() {
        mPermissionDialog.cancel();
    }
    private void initPermission() {
        mPermissionList.clear();//清空没有通过的权限
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        // If any permission is missing, the whole array is requested, not just the missing ones.
        // For example, with only READ granted, both are requested again.
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;//有权限没有通过
        // Results for other request codes are ignored.
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                // A single denial is enough to show the settings dialog.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            //如果有权限没有被允许
            if (hasPermissionDismiss) {
                showPermissionDialog();
            }

        }
    }

    /**
     * Handles the "data" of a successful reply by tag: 1 is the login check and 2 is the version
     * check. Each branch has its own try, so a bad tag-1 payload does not block the tag-2 branch.
     */
    protected void receive_data_json(Object mjson_obj, int tag) {
        try {

            if (tag == 1) {
                // For tag 1, data must be an object with a boolean "loginOut". When it is true, a
                // forced-logout dialog is shown; when it is false, nothing happens.
                Boolean isout = ((JSONObject) mjson_obj).getBoolean("loginOut");
                if (isout) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(this);
                    builder.setTitle("提示")
                            .setMessage("账户已在其它设备登录，您被迫下线")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    xj_AM_Base.getScreenManager().popAllActivity();
                                    MyCommon.clear_sp(BaseTabNewActivity.this, "FrontUser");
                                    Intent it = new Intent(BaseTabNewActivity.this, denglu_ac.class);
                                    startActivity(it);
                                }
                            });

                    // The dialog is not cancellable, so the only way out is its button. That
                    // button pops all activities, clears the "FrontUser" preferences and opens
                    // denglu_ac.
                    CustomDialog dialog = builder.CreateOk();
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (tag == 2) {
            try {
                JSONObject obj = (JSONObject) mjson_obj;
                // Both "version" and "url" must be present. A missing key throws, and the update
                // is skipped.
                String version = obj.getString("version");
                String url = obj.getString("url");

                // The update dialog opens only when checkVersionNameDaxiao returns 1 for the
                // server version against mUpdateManager.getVersion(). The url is first stored in
                // the static UpdateManager.apkUrl2.
                if (MyCommon.checkVersionNameDaxiao(version, mUpdateManager.getVersion()) == 1) {
                    UpdateManager.apkUrl2 = url;
                    //执行升级操作
                    mUpdateManager.showUpdateDialog();

                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }

        }
    }

    private void checkLogin()
    {
        // Empty defaults are still sent if parsing fails. Keys are read in order, so an empty
        // data_str or a missing "userAppInfo" object throws before userCode is read, and all three
        // values stay empty.
        String userCode="";
        String os="";
        String regId="";
        String data_str = MyCommon.get_sp(this, "FrontUser", "data_str");
        try {
            JSONObject obj_l=new JSONObject(data_str);
            JSONObject obj_userinfo=obj_l.getJSONObject("user");
            JSONObject obj_userAppInfo=obj_l.getJSONObject("userAppInfo");
            userCode=obj_userinfo.getString("userCode");
            os=obj_userAppInfo.getString("appOs");
            regId=obj_userAppInfo.getString("regId");
        }
        catch (Exception ex)
        {
            Log.e("checkLogin",ex.getMessage());
        }
        String timeStr=MyCommon.getTimestr();
        String sign=MyCommon.getSign(timeStr);
        JSONObject object = new JSONObject();
        try {
            object.put("timeStr",timeStr);
            object.put("sign",sign);
            object.put("userCode",userCode);
            object.put("os",os);
            object.put("regId",regId);
        }
        catch (Exception ex2)
        {
            Log.e("checkLogin",ex2.getMessage());
        }
        // Tag 1 sends the reply to the loginOut branch of receive_data_json.
        com_post_data_json_hidden(MyCommon.getHttpUrl("Business/CheckLogin"),object,1);
    }




    /**
     * Posts requestJson to httpurl on mainQueue without any progress UI. A reply whose "error" is
     * 0 passes its "data" to receive_data_json with tag_id. Any other error value shows "message"
     * as a toast, and network failures show the error message as a toast. The retry policy allows
     * 500 s per attempt and one retry; with multiplier 1.0, Volley adds the current timeout to
     * itself, so the retry gets 1000 s.
     */
    protected void com_post_data_json_hidden(final String httpurl, JSONObject requestJson, final int tag_id)
    {
        Log.e(httpurl,requestJson.toString());
        JsonRequest<JSONObject> mjsonRequest = new mJsonRequest(
                Request.Method.POST, httpurl, requestJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(httpurl, "response -> " + response);
                        try {
                            // A reply without an integer "error" throws here and is only logged.
                            if(response.getInt("error") == 0)
                            {
                                Object mjson_obj = response.get("data");
                                receive_data_json(mjson_obj,tag_id);
                            }else
                            {
                                Toast.makeText(BaseTabNewActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        }catch(Exception ex)
                        {
                            Log.e(httpurl,ex.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(httpurl, error.getMessage(), error);
                Toast.makeText(BaseTabNewActivity.this,error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        );
        //超时与重试设置
        mjsonRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000, 1,
                1.0f));
        mainQueue.add(mjsonRequest);
    }



    //把所有图片变暗，文字颜色变灰色
    public void clearChioce(){
        // Resets both tabs to the gray look before the clicked tab is recolored.
        one_image.setImageResource(R.mipmap.tab_home_gray);
        one_text.setTextColor(Color.GRAY);
        two_image.setImageResource(R.mipmap.tab_mine_gray);
        two_text.setTextColor(Color.GRAY);
    }

    //移除已有的fragment
    private void hideFragment(FragmentTransaction transaction){
        // Removing both tabs' fragments clears fl_content, whichever tab was showing.
        if(f1!=null){
            transaction.remove(f1);
        }
        if(f2!=null){
            transaction.remove(f2);
        }
    }
}
