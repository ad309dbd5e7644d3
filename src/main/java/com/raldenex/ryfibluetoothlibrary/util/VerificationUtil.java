/*
 * Checks the host app against a remote merchant service and uploads measurement records to it. The
 * constructor reads a merchant number and key from the app's manifest metadata. Unless a flag in
 * shared preferences shows a check has already passed, it then posts a check request, and a
 * success response sets that flag. submitTestData posts records in the same envelope. Each body is
 * a JSON string built by concatenation and sent as the "parameter" form field, signed with the MD5
 * hex of platform, number, business code, time and key. Results are only logged.
 */
package com.raldenex.ryfibluetoothlibrary.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldenex.ryfibluetoothlibrary.entity.TestDataInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationUtil {

	private Context mContext ;
	private final String URL = "https://api.scale-vendor.example/api";
	private String TAG = VerificationUtil.class.getSimpleName();
	private RequestQueue mQueue ;
	/**
	 * Both start empty so the substring step still has a value when the package lookup throws.
	 */
	private String key="";
	private String number ="";
	
	public VerificationUtil(Context context){
		mContext = context;
		mQueue = Volley.newRequestQueue(mContext);
		VerificationKeyNumber();
	}
	
	public void VerificationKeyNumber(){
		ApplicationInfo appInfo = null ;
		try {
			appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			number =appInfo.metaData.getString("ryfit_business_number");
			// Appending "" turns a missing key into the text "null" rather than a null reference.
			key = appInfo.metaData.getString("ryfit_key")+"";
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "not ryfit_key or ryfit_business_number");
		}
		// Keeps the text after the first dash, so "AB-1234" becomes "1234"; with no dash, indexOf
		// gives -1 and the whole value is kept.
		number = number.substring(number.indexOf("-")+1);
		// Once the flag is stored, later instances skip the network check entirely.
		if(getPassVerification()) return ;
		requstVerificationKeyNumber();	
	}
	
	
	private void requstVerificationKeyNumber(){
		// Offline, the check is simply skipped with no retry; a later construction tries again.
		if(!isNetworkAvailable(mContext)){
			Log.e(TAG, "not network!");
			return ;
		}
		Map<String,String> map = new HashMap<String,String>();
		String time = getRequestTime(null, null);
		// The sign is computed over the same platform, number, business code, time and key values
		// that are placed in the body, in that order.
		String parameter = "{\"platform\":\"3\",\"merchantCode\":\""+number+"\",\"businessCode\":\"900000\",\"requestTime\":\""+time+"\",\"content\":[{\"serKey\":\""+key+"\"} ],\"sign\":\""+encryption("3"+number+"900000"+time+key)+"\"}";
		map.put("parameter", parameter);
		MarsRequest request = new MarsRequest(URL+"/checkMerchant.htm", map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				JSONObject json;
				try {
					json = new JSONObject(response);
					if( json != null ){
						String  code = json.getString("code");
						String msg = json.getString("msg");
						// Passing requires both code "000000" and isOK "1" after trimming.
						// getString throws JSONException for a missing key, and that lands in the
						// catch below.
						if(code != null && code.trim().equals("000000")){
							String isok = json.getString("isOK");
							if(isok!=null&&isok.trim().equals("1")){
								Log.i(TAG, "verification success!");
								savePassVerification();
							}else{
								if(msg != null )
									Log.e(TAG, msg);
							}
						}else{
							if(msg != null )
								Log.e(TAG, msg);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "verification data error!");
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				 Log.e(TAG, "network error!");
			}
		});
		mQueue.add(request);
		mQueue.start();
	}
	
	/**
	 * The height and openId passed in are repeated into every record of the batch.
	 */
	public void submitTestData(List<TestDataInfo> datalist,String high,String openId){
		if(!isNetworkAvailable(mContext)){
			Log.e(TAG, "not network!");
			return ;
		}
		Map<String,String> map = new HashMap<String,String>();
		String time = getRequestTime(null, null);
		String json = "";
		for(TestDataInfo info : datalist){
			// checkTime drops spaces, dashes and colons, so "12:30:45" becomes "123045".
			json += "{\"weight\":\""+info.getWeight()+"\",\"height\":\""+high+"\",\"fat\":\""+info.getBf()+"\",\"skinFat\":\""+info.getSfat()+"\",\"offalFat\":\""+info.getInfat()+"\",\"muscle\":\""+info.getMuscle()+"\",\"metabolism\":\""+info.getBmr()+"\",\"water\":\""+info.getWatrer()+"\",\"bone\":\""+info.getBone()+"\",\"bodyAge\":\""+info.getBodyage()+"\",\"checkTime\":\""+info.getTime().replace(" ", "").replace("-", "").replace(":", "")+"\",\"openId\":\""+openId+"\"},";
		}
		// Each record ends with a comma, and this removes the last one. An empty list leaves the
		// string empty, so content is sent as [].
		if(json.length() > 2 )
			json = json.substring(0,json.length()-1);
		String parameter = "{\"platform\":\"3\",\"merchantCode\":\""+number+"\",\"businessCode\":\"110001\",\"requestTime\":\""+time+"\",\"content\": ["+json+"],\"sign\":\""+encryption("3"+number+"110001"+time+key)+"\"}";
		map.put("parameter", parameter);
		MarsRequest request = new MarsRequest(URL+"/bodyScale/submit_data.htm", map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i(TAG, "submit success!");
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				 Log.e(TAG, "network error!");
			}
		});
		mQueue.add(request);
		mQueue.start();
	}
	
	private void savePassVerification(){
		SharedPreferences share = mContext.getSharedPreferences("ryfit_lib",Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is on disk before this returns.
		share.edit().putBoolean("pass_verification", true).commit();
	}
	
	private boolean getPassVerification(){
		SharedPreferences share = mContext.getSharedPreferences("ryfit_lib",Context.MODE_PRIVATE);
		return  share.getBoolean("pass_verification", false) ;
	}
	
	/**
	 * Lets callers read the flag without constructing an instance, which would start a check
	 * request.
	 */
	public static boolean getPassVerification(Context context){
		SharedPreferences share = context.getSharedPreferences("ryfit_lib",Context.MODE_PRIVATE);
		return  share.getBoolean("pass_verification", false) ;
	}
	
	public static boolean isNetworkAvailable(Context context)
	  {
	    // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. The loop returns true as
	    // soon as any network reports CONNECTED.
	    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
	    if (connectivityManager != null)
	    {
	      NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
	      if (networkInfos != null)
	        for (int i = 0; i < networkInfos.length; i++)
	          if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED)
	            return true;
	    }
	    return false;
	  }
	
	/** 
	 *  
	 * @param timeZone 毫秒时间戳（10位秒值会补齐为毫秒），为null时取当前时间
	 * @param date_format 日期格式，默认 yyyyMMddHHmmss
	 * @return 格式化后的时间
	 */ 
	public  String getRequestTime(String timeZone, String date_format) { 
	    String re_StrTime = null; 
	 
	    if(timeZone==null){ 
	        timeZone = String.valueOf(System.currentTimeMillis()); 
	    } 
	 
	    if(date_format==null || date_format.equals("")){ 
	        date_format = "yyyyMMddHHmmss"; 
	    } 
	    
	    // A 10-digit seconds value gets three zeros to become milliseconds, so "1000000000"
	    // becomes "1000000000000". Other lengths are used as they are.
	    if(timeZone.length() == 10){
	    	timeZone+="000";
	    }
	 
	    @SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdf = new SimpleDateFormat(date_format); 
	    // Long.valueOf throws NumberFormatException if the stamp is not all digits.
	    long lcc_time = Long.valueOf(timeZone); 
	    re_StrTime = sdf.format(new Date(lcc_time)); 
	    return re_StrTime; 
	}
	
	/**
	 * MD5  加密
	 * @param plain
	 * @return
	 */
	public static String encryption(String plain) {  
	         // Stays empty if MD5 is unavailable, so the sign would be sent as an empty string.
	         String re_md5 = new String();  
	          try {  
	                    MessageDigest md = MessageDigest.getInstance("MD5");  
	                    // getBytes uses the platform default charset, which decides how any
	                    // non-ASCII number or key is hashed.
	                    md.update(plain.getBytes());  
	                    byte b[] = md.digest();  
	                    int i;  
	                    StringBuffer buf = new StringBuffer("");  
	                    for (int offset = 0; offset < b.length; offset++) {  
	                                   i = b[offset];  
	                                   // Maps a signed byte to 0-255, so -1 becomes 255 and prints
	                                   // "ff".
	                                   if (i < 0)  
	                                             i += 256;  
	                                   // Pads values below 16, so 10 prints "0a". Every byte gives
	                                   // two characters, making a 32-character digest.
	                                   if (i < 16)  
	                                             buf.append("0");  
	                                   buf.append(Integer.toHexString(i));  
	                    }  
	                    re_md5 = buf.toString();  
	          } catch (NoSuchAlgorithmException e) {  
	                    e.printStackTrace();  
	    }  
	    return re_md5;  
	}  
}
