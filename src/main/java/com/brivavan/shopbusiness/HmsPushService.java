/*
 * Receives push tokens and messages. A new token is broadcast under the action
 * "huawei_get_token_tag". A data message that arrives while login data is stored under "FrontUser"
 * posts a notification that opens xj_SplashActivity, then starts a thread that replays a bundled
 * sound. That thread and BaseTabNewActivity share the marker file 11.txt. Its "flag-count" text,
 * for example "0-3", tells the loop whether to keep playing and how many plays have run.
 */
package com.brivavan.shopbusiness;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.json.JSONObject;

public class HmsPushService extends HmsMessageService {

    /**
     * Reused for every play: play resets it each time, and the loop thread uses it as its lock.
     */
    private MediaPlayer player = new MediaPlayer();


    public void play(AssetFileDescriptor fd) {
        try {
            // reset returns the player to idle, so setDataSource is allowed again after an earlier
            // play. prepare is synchronous, and start returns without waiting for the sound to
            // finish.
            player.reset();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
            player.start();


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void stop() {
        if (player.isPlaying()) {
            player.stop();
        }
    }

    //将内容写入文件
    public void writeFileSdcardFile(String fileName,String write_str) throws IOException {
        try(FileOutputStream fout = new FileOutputStream(fileName)){

            byte [] bytes = write_str.getBytes();

            fout.write(bytes);
        }

        catch(Exception e){
            e.printStackTrace();
        }
    }

    //从文件读取内容
    public String readFileSdcardFile(String fileName) throws IOException{
        // The buffer is sized with available(), which for a local file is its remaining length.
        // Any failure yields the empty string.
        String res="";
        try{

            FileInputStream fin = new FileInputStream(fileName);
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer);
            fin.close();
        }

        catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Same steps as BaseTabNewActivity.out_write. Other files are pruned only when the folder
     * holds more than one entry, the folder is created if missing, and then the file is rewritten.
     */
    void out_write(String path, String file_name, String content) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            if (files.length > 1) {
                for (File file : files) {
                    if (!file.getName().equals(file_name)) {
                        file.delete();
                    }
                }
            }
        }

        File dir = new File(path);
        Log.e("path", path);
        if (!dir.exists()) {//如果文件夹不存在
            dir.mkdirs();//创建文件夹
        }
        File file = new File(path + File.separator + file_name);
        if (!file.exists()) {
            try {
                writeFileSdcardFile(path + File.separator + file_name, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            writeFileSdcardFile(path + File.separator + file_name, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number before the first "-", so "0-3" gives 0. Unreadable or non-numeric content
     * gives 1, which the loop treats as stop.
     */
    int read_tag(String path)
    {
        int re=1;
        try{
            String content=readFileSdcardFile(path);
            String[] strs=content.split("-");
            re=Integer.parseInt(strs[0]);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return re;
    }

    /**
     * Returns the number after the first "-", so "0-3" gives 3. Content with no second part, such
     * as "1", gives 0.
     */
    int read_count(String path)
    {
        int re=0;
        try{
            String content=readFileSdcardFile(path);
            String[] strs=content.split("-");
            re=Integer.parseInt(strs[1]);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return re;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("onNewToken","token received");

        // Hands the token, in the "token" extra, to any receiver registered for this action.
        Intent intent=new Intent();
        intent.setAction("huawei_get_token_tag");
        intent.putExtra("token",token);
        sendBroadcast(intent);

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.e("onMessageReceived","11111");

        // Without stored login data, the message is dropped: no notification and no sound.
        SharedPreferences sp = getSharedPreferences("FrontUser", MODE_PRIVATE);
        String data_str=sp.getString("data_str", "");
        Log.e("onMessageReceived2","11111-"+data_str.length());
        if(data_str.equals(""))
        {
            return;
        }
        Log.e("onMessageReceived2","11111");

        // Check if message contains a data payload.
        if (message.getData().length() > 0) {
            Log.e("11111", "data payload: " + message.getData());
            String title="";
            String content="";
            try{
                // The data payload is parsed as a JSON string. If "title" is missing, "content" is
                // not read either, and both stay empty.
                JSONObject o=new JSONObject(message.getData());
                title=o.getString("title");
                content=o.getString("content");
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            Random r = new Random();
            // Every notification opens xj_SplashActivity. Request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent for all of them.
            Intent intent = new Intent(getApplicationContext(), xj_SplashActivity.class);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),"business");
            // The vibration array alternates wait and vibrate times in milliseconds, starting with
            // a 100 ms wait. From Android 8, the "business" channel's sound and vibration settings
            // apply instead of the ones set on this builder.
            builder.setSmallIcon(R.mipmap.noti)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.business))
                    .setVibrate(new long[]{100, 200, 300, 400, 500,400, 300, 200, 400})
                    .setContentIntent(pi);
            // A random id from 0 to 9999 keeps most notifications separate, since a notification
            // with the same id replaces the earlier one.
            mNotificationManager.notify(r.nextInt(10000), builder.build());

            final String saveFilePath=getFilesDir().getAbsolutePath()+"/yqshopbusiness";
            // Writing "0-0" sets the flag the loop waits on and restarts its play count.
            out_write(saveFilePath,"11.txt","0-0");

            // 循环播放提示音，直到标记被重置或次数超过上限
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop repeats every 5 s while the flag is 0. On the sixth play the count
                    // reaches 6, which is more than 5, so "1-0" is written and the loop ends.
                    // BaseTabNewActivity.onResume also writes "1-0". One loop plays at a time: a
                    // later push's thread waits for it and then finds the flag at 1.
                    synchronized (player) {
                        while(read_tag(saveFilePath+File.separator+"11.txt")==0) {
                            // The asset is opened again on each pass and closed by
                            // try-with-resources when the pass ends.
                            try (AssetFileDescriptor fd = getAssets().openFd("audio/business.mp3")) {
                                play(fd);
                                // Each pass writes the count back with flag 0, so the file reads
                                // "0-1", "0-2" and so on.
                                int count=read_count(saveFilePath+File.separator+"11.txt")+1;
                                out_write(saveFilePath,"11.txt","0-"+count);

                                if(read_count(saveFilePath+File.separator+"11.txt")>5)
                                {
                                    out_write(saveFilePath,"11.txt","1-0");
                                }
                                Thread.sleep(5000);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
            mThread.start();

        }

    }


    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        // Only logs the id of a sent upstream message.
        Log.e("onMessageSent",msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        // Only logs the id. The exception is passed to the superclass but not logged here.
        Log.e("onSendError",msgId);
    }
}
