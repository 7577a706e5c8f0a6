/*
 * Fills an ad list in two passes: first from cached or bundled JSON, then from a server layout
 * address. getDefault_Json reads the ad_main preference or, failing that, the asset adJson.json as
 * GB2312, caches it and posts the text as SET_DEFAULT_LIST. The handler parses it with Gson into
 * rows of Advertisement, builds the adapter and only then starts getAd_Json. That thread downloads
 * the server JSON, parses it, and when it differs from the default text caches it and posts the
 * parsed list as SET_NET_LIST, which updates the existing adapter.
 */
package com.cyvitec.easygame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvitec.easygame.adapter.AdvertisementAdapter;
import com.cyvitec.easygame.parser.Advertisement;
import com.cyvitec.easygame.utils.AppPreferencesUtil;
import com.vee.easyplay.service.EasyPlayService;
import com.talvirio.guard.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MainTab1Activity extends Activity {
	private static final int SET_DEFAULT_LIST = 0;
	private static final int SET_DEFAULT_LIST_ERROR = 1;
	private static final int SET_NET_LIST = 2;
	private static final int SET_NET_LIST_ERROR = 3;
	private ListView ad_listview;

	private Gson gson;
	private Context mContext;
	/**
	 * Both buffers grow with +=, each holding the full text of one read; defaultData is also the
	 * baseline the network text is compared with.
	 */
	private String defaultData="";
	private String netData="";
	private AdvertisementAdapter adapter=null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay1);
		mContext=this;		
		ad_listview = (ListView) this.findViewById(R.id.ad_listview);
		gson = new Gson();
		getDefault_Json();
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case SET_DEFAULT_LIST: {
				String data=(String)msg.obj;
				// The JSON is an array of arrays: each inner array is one row of Advertisement
				// entries.
				Type listType = new TypeToken<List<List<Advertisement>>>() {
				}.getType();
				List<List<Advertisement>> list = gson.fromJson(data, listType);
				// getParent() is the activity embedding this one; it is null if this activity runs
				// on its own.
				adapter=new AdvertisementAdapter(getParent(),
						list,ad_listview);
				ad_listview.setAdapter(adapter);				
				// The network fetch starts only after defaults are shown, so the comparison in
				// getAd_Json sees a filled defaultData.
				getAd_Json();
			}
				break;
			case SET_NET_LIST: {
				// Parsed on the worker thread, which checked it is the ad list.
				List<List<Advertisement>> list = (List<List<Advertisement>>) msg.obj;
				if(adapter!=null){
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}else{
					adapter=new AdvertisementAdapter(getParent(),
							list,ad_listview);
					ad_listview.setAdapter(adapter);
				}
			}
				break;
			case SET_DEFAULT_LIST_ERROR:
				String ad_json=AppPreferencesUtil.getStringPref(mContext, "ad_main","");	
				if(ad_json.length()>0){
					defaultData=ad_json;
					handler.sendEmptyMessage(SET_DEFAULT_LIST);
				}else{
					// With no cached JSON the default list is skipped, and the network list, if it
					// arrives, creates the adapter.
					getAd_Json();	
				}
				break;
			// Nothing is done, so the shown list stays as it is when the download fails or returns
			// the same text.
			case SET_NET_LIST_ERROR:
				break;
			}
		};
	};

	// 获取assets目录下的库Json
	void getDefault_Json() {
		new Thread() {
			public void run() {
				Log.v("ffff","fff");
				String ad_json=AppPreferencesUtil.getStringPref(mContext, "ad_main","");
				if(ad_json.length()>0){
					Log.v("ffff2","fff2");
					defaultData=ad_json;
					Message msg=new Message();
					msg.what=SET_DEFAULT_LIST;
					msg.obj=defaultData;
					handler.sendMessage(msg);
				}else{
					try {	
						InputStream is = getAssets().open("adJson.json");
						InputStreamReader in = new InputStreamReader(is,
								"GB2312");
						BufferedReader buffer = new BufferedReader(in);
						String line = null;
						while ((line = buffer.readLine()) != null) {
							defaultData += line;
						}
						in.close();
						// An empty asset file sends no message, leaving the list empty and the
						// network fetch unstarted.
						if (null != defaultData && defaultData.length() >0 ) {
							AppPreferencesUtil.setStringPref(mContext, "ad_main",defaultData);
							Log.v("fff4","ff4");
							Message msg=new Message();
							msg.what=SET_DEFAULT_LIST;
							msg.obj=defaultData;
							handler.sendMessage(msg);		
						}												
					} catch (Exception e) {						
						e.printStackTrace();
						handler.sendEmptyMessage(SET_DEFAULT_LIST_ERROR);
						Log.v("fff4",e.toString());
					}
				}								
			
			};
		}.start();
	}

	// 通过接口获取json
	void getAd_Json() {
		new Thread() {
			public void run() {
				HttpURLConnection urlConn =null;
				try {
					Log.v("adjason","adjason");
					EasyPlayService eps=EasyPlayService.getEasyPlayService();
					String strAdd=eps.getLayoutAddress();
					// Without a layout address the thread ends with no message; the finally block
					// has no connection to close.
					if(strAdd==null){
						Log.v("adjason", "null");
						return;
					}
					URL url = new URL(strAdd);
					urlConn= (HttpURLConnection) url.openConnection();
				    InputStreamReader in = new InputStreamReader(urlConn.getInputStream(), "GB2312");			    
				    BufferedReader buffer = new BufferedReader(in);				    
				    String line = null;
				    while ((line = buffer.readLine()) != null) {
				      netData += line;				     
				    }				    
				    in.close();	
				    // A body that is not the ad list throws here and sends SET_NET_LIST_ERROR, so it
				    // is neither cached nor shown.
				    List<List<Advertisement>> list = gson.fromJson(netData, new TypeToken<List<List<Advertisement>>>() {
				    }.getType());
				    // Same text as the default means nothing is cached again and
				    // SET_NET_LIST_ERROR leaves the view unchanged; an empty body fails the inner
				    // check and sends nothing.
				    if(netData!=null&&!netData.equals(defaultData)){				    	
					    if(netData.length()>0){		
					    	Log.v("adjaso2n","nul2l");
					    	AppPreferencesUtil.setStringPref(mContext, "ad_main",netData);
					    	Message msg=new Message();
							msg.what=SET_NET_LIST;
							msg.obj=list;
							handler.sendMessage(msg);
					    }
				    }else{
				    	handler.sendEmptyMessage(SET_NET_LIST_ERROR);	
				    }		
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(SET_NET_LIST_ERROR);
				}finally{
					 if (urlConn!=null) {    
					     urlConn.disconnect();    
					 }  
				}
			};
		}.start();

	}
	
}
