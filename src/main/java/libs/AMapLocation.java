/*
 * Wraps an AMap location client so that a high-accuracy fix with address lookup is turned into a
 * message on the caller's Handler. The constructor builds the client and its options, and start()
 * applies those options and begins locating. Each result reaching the listener becomes either a
 * GET_LOCATION_SUCCESS message carrying a JSON string or a GET_LOCATION_FAIL message.
 * stopLocation() ends the updates.
 */
package libs;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AMapLocation {
    private  Handler Lhandler;
    private  Context context;
    public  AMapLocation(Context context, Handler Lhandler){
        Log.e("amap==>","初始化定位");
        this.context=context;
        this.Lhandler=Lhandler;
        // Field initializers run before this constructor body, so mLocationListener already exists
        // when it is passed on, and the null initializers of the client and option fields do not
        // overwrite what is assigned here.
        mLocationClient = new AMapLocationClient(this.context);
        mLocationClient.setLocationListener(mLocationListener);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setNeedAddress(true);
    }
    public void  start(){
        Log.e("amap==>","开始定位");
        // Options are applied on each start rather than in the constructor, so changes made to
        // mLocationOption after construction take effect at the next start().
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }

    public void set(int post) {

    }
    public  void stopLocation(){
        mLocationClient.stopLocation();
    }
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;

    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(com.amap.api.location.AMapLocation amapLocation) {
            // A null result sends nothing, so the caller's Handler receives no message at all for
            // it.
            if (amapLocation != null) {
                JSONObject jsonObject=new JSONObject();
                // An error code of 0 is the only case treated as a successful fix; any other code
                // takes the failure branch.
                if (amapLocation.getErrorCode() == 0) {
                    try {

                        jsonObject.put("lat",amapLocation.getLatitude());
                        jsonObject.put("lng",amapLocation.getLongitude());
                        jsonObject.put("address",amapLocation.getAddress());
                        jsonObject.put("city",amapLocation.getCity());
                        jsonObject.put("street",amapLocation.getStreet());
                        jsonObject.put("province",amapLocation.getProvince());
                        jsonObject.put("district",amapLocation.getDistrict());
                        // getTime() is epoch milliseconds, and it is rendered in the device's
                        // default time zone in the form "2024-01-05 08:30:00".
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(amapLocation.getTime());
                        jsonObject.put("time",simpleDateFormat.format(date));
                        // The payload is the JSON text rather than the JSONObject, so the
                        // receiving Handler must parse it again to read lat, lng and the address
                        // fields.
                        Lhandler.sendMessage(Lhandler.obtainMessage(getParam.GET_LOCATION_SUCCESS, jsonObject.toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // The failure message carries no obj, so the error code and info are available
                    // only in the log.
                    Lhandler.sendMessage(Lhandler.obtainMessage(getParam.GET_LOCATION_FAIL));
                    Log.e("AmapError","location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                }
            }
        }
    };
}
