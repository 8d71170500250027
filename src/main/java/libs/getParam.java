/*
 * Holds shared request and message codes, server URLs and the database name used across the app.
 * It also maps a device name to the Intent of its screen. AMapLocation sends the location codes as
 * Handler message types, and SQLiteOpenHelper builds its file name from db.
 */
package libs;

import android.content.Context;
import android.content.Intent;

import com.quaridor.bp_a223;
import com.quaridor.tp;
import com.lorretra.sdktest.lorretra_main;
import com.v3.ConnectActivity;

public class getParam {
    public static final long SCAN_PERIOD = 4000; // 搜索设备时间
    public static final int REQUEST_ENABLE_BT = 101;	//开启蓝牙
    public static final int LOCATION_PANDUAN = 102;	//定位判断

    public static final int SAOMA_RETURN = 200;	//扫码返回

    /**
     * Sent as Message.what by AMapLocation together with a JSON string, while GET_LOCATION_FAIL
     * carries no payload.
     */
    public static final int GET_LOCATION_SUCCESS = 551;	//获取定位成功
    public static final int GET_LOCATION_UPLOAD = 552;	//上传定位地址
    public static final int GET_LOCATION_FAIL= 553;	//获取定位失败

    public static final int UPLOAD_BACK= 330;	//完成上传
    public static final int UPLOAD_IMG= 331;	//上传图片






    /**
     * Returns null for any name that matches no case, and a null name throws NullPointerException
     * because a switch on a String dereferences it.
     */
    public Intent set_goY(String activityName, Context context){
         Intent intent=null;
         switch (activityName){
             case "lorretra":
                 // The application context is used, so the Intent does not depend on the caller's
                 // Activity.
                 intent= new Intent(context.getApplicationContext(), lorretra_main.class);
                 break;
                 case "v3":
                 intent= new Intent(context.getApplicationContext(), ConnectActivity.class);
                 break;
                 case "quaridor_tp":
             intent= new Intent(context.getApplicationContext(), tp.class);
             break;
             case "quaridor_bp_a223":
                 intent= new Intent(context.getApplicationContext(), bp_a223.class);
                 break;
         }
         return  intent;
    }

    /**
     * The host comes from the "site" system property when it is set at class initialization, and
     * falls back to the given default otherwise.
     */
    public static  String site=System.getProperty("site", "www.healthsite.example");//站点，可由设置 site 指向本机
    public static  String shopUrl="http://shop.healthsite.example/?f=app";
    /**
     * These URLs are built once when the class initializes, so assigning site later does not
     * change them.
     */
    public static  String mainUrl="http://"+site+"/";
    public static  String login_url="http://"+site+"/member/login.html";
    public static  String dataUploadUrl_measure="http://"+site+"/index.php?m=member&c=data_api&a=measure";
    public static  String bind_measure="http://"+site+"/index.php?m=member&c=data_api&a=measure_bind";
    public static  String location="http://"+site+"/index.php?m=member&c=data_api&a=location";
    public static  String video_path="";//视频存储路径
    /**
     * SQLiteOpenHelper appends ".db" to this value, giving the file name teltetec.db.
     */
    public static  String db="teltetec";//数据库名字



}
