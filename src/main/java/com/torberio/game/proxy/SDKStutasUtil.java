/*
 * Reports SDK status events to a remote endpoint with an HTTP GET request. sendData builds a
 * parameter map from the event type, the product code and an optional extra value, then hands it
 * to sendSDKStutas, which sends it on a background thread so the caller does not block.
 * sendDevEngine checks which game engine classes are present and reports the first one it finds.
 * Calls made from XMSplashActivity only show a warning and send nothing.
 */
package com.torberio.game.proxy;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SDKStutasUtil {
	private static final String TAG="XM";
	private static SDKStutasUtil instance;

	private SDKStutasUtil(){}
	
	/**
	 * Creates the single instance lazily; the second null check inside the lock stops two threads
	 * that both passed the first check from each creating one.
	 */
	public static SDKStutasUtil getInstance(){
		if(instance==null){
			synchronized (SDKStutasUtil.class) {
				if(instance==null){
					instance=new SDKStutasUtil();	
				}
			}
		}
		
		return instance;
	}
	
	
	public void sendData(final Activity context,final String type){
		sendData(context, type, "");
	}
	
	public void sendData(final Activity context,final String type,final String ext){
		// The warning toast is posted with runOnUiThread because a Toast must be shown from the UI
		// thread.
		if(context instanceof XMSplashActivity){
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							context,
							"只需在游戏自己的Activity中调用各个接口，请不要在Splash界面调用！",
							Toast.LENGTH_LONG).show();
				}
			});
		}else{
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", type);
			params.put("product",XMUtils.getProductCode(context));
			// Example: type "devEngine" with ext "unity3d" yields the keys type, product,
			// devEngine=unity3d and, through the check below, ext=unity3d.
			if("pkgCheck".equals(type)){
				params.put("packageName", context.getPackageName());
				
			}else if("devEngine".equals(type)){
				params.put("devEngine", ext);
				
			}
			// An empty ext adds no ext key, which is why the two-argument overload passes "".
			if(!"".equals(ext)&&ext!=null){
				params.put("ext", ext);
			}
			getInstance().sendSDKStutas(params);
		}
	}
	
	/**
	 * Checks the three engine marker classes in a fixed order and returns after reporting the
	 * first one that loads.
	 */
	public void sendDevEngine(Activity context){
		Class<?> clazz=null;
		try {
			clazz = Class.forName("com.unity3d.player.UnityPlayerActivity");
			if (null != clazz) {
				Log.i(TAG,"DevEngine is Unity3D");
				getInstance().sendData(context, "unity3d");
				return;
			}
		} catch (ClassNotFoundException e) {
		}
		
		try {
			clazz = Class.forName("com.adobe.fre.FREContext");
			if (null != clazz) {
				Log.i(TAG,"DevEngine is AdobeAir");
				getInstance().sendData(context, "adobeair");
				return;
			}
		} catch (ClassNotFoundException e) {
		}
		
		try {
			clazz=Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
			if (null != clazz) {
				Log.i(TAG,"DevEngine is Cocos2d-x");
				getInstance().sendData(context, "cocos2dx");
				return;
			}
		} catch (ClassNotFoundException e) {
		}
		
		// This line runs only when all three lookups threw, so clazz is still null and the engine
		// is reported as java.
		if(null==clazz){
			Log.i(TAG,"DevEngine is Java");
			getInstance().sendData(context, "java");
		}
	}
	public void sendSDKStutas(final Map<String,String> params){
		 // Each call creates its own executor; the shutdown at the end lets the submitted task
		 // finish and then releases the thread.
		 ExecutorService exec = Executors.newSingleThreadExecutor();  

		 exec.execute(new Runnable() {  
					
			@Override  
			public void run() { 
				InputStream in = null;
				try{

					StringBuffer param = new StringBuffer();
					param.append("?");
					// Builds "?k1=v1&k2=v2&". The map's iteration order decides the order of the
					// parameters.
					if (!params.isEmpty()) {
						for (String name : params.keySet()) {
							param.append(name + "=" + params.get(name));
							param.append("&");
						}
					}
					String path="http://dev.example/client";
					// Removes the trailing "&"; with an empty map it removes the lone "?" instead,
					// leaving no query string.
					String query=param.delete(param.length()-1, param.length()).toString();
					URL url=new URL(path+query);
					HttpURLConnection conn=(HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.setUseCaches(false);  
					conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					conn.connect();
					int responseCode=conn.getResponseCode();
					in=conn.getInputStream();
	
					byte[] buffer=new byte[1024];
					StringBuffer sb=new StringBuffer();
					// The body comes from a single read of up to 1024 bytes and is parsed as JSON,
					// and its boolean "result" field is logged.
					int count=in.read(buffer, 0, buffer.length);
					if(count!=-1){
						sb.append(new String(buffer,0,count));
					}
					JSONObject jo=new JSONObject(sb.toString());
					boolean result=jo.getBoolean("result");
					Log.d(TAG, "Send Data -->"+"Type = "+params.get("type")+"\nSending URL = "+url.toString()+"\nResponse Code = "+responseCode+"\nHandle Result = "+result);
					
					in.close();
				}catch(Exception e){
					e.printStackTrace();
					if(in!=null){
						try {
							in.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});
		 exec.shutdown();
	}


}
