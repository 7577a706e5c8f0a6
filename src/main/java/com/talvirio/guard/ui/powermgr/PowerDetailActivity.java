/*
 * Shows a read-only summary of one custom power mode passed in the intent extras: its name as the
 * title, then one row per label in phonepower_custom_detail with the matching status. Without
 * extras the activity finishes at once. addData turns customData into rows, and PowerDetailAdapter
 * draws them. A status equal to the "off" text from getState is coloured red.
 */
package com.talvirio.guard.ui.powermgr;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.powermgr.CustomEntity;

import java.util.ArrayList;
import java.util.List;

public class PowerDetailActivity extends Activity{
	
	TextView tvTitle;
	ImageView tvExit;
	ListView lvPP;
	
	List<listitem> listData;
	PowerDetailAdapter adapter;
	String[] customString;
	CustomEntity customData;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.powermgr_detail);

		customString=DataMethod.getStringArray(this, R.array.phonepower_custom_detail);
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
			customData=new CustomEntity();
			customData.id=bundle.getString("id");
			customData.name=bundle.getString("name");
			customData.isWifi=bundle.getBoolean("isWifi");
			customData.isBluetooth=bundle.getBoolean("isBluetooth");
			customData.isNetwork=bundle.getBoolean("isNetwork");
			customData.isGps=bundle.getBoolean("isGps");
			customData.is3G=bundle.getBoolean("is3G");
			customData.light=bundle.getString("light");
			customData.time=bundle.getString("time");
		}else{
			this.finish();
			// Returning here keeps the view setup below from running with a null customData.
			return;
		}
		
		tvExit=(ImageView) findViewById(R.id.ivppexit);
		tvExit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Finishes when the finger lifts. Returning true consumes every event, including
				// the down that leads to the lift.
				if(event.getAction()==MotionEvent.ACTION_UP)
					PowerDetailActivity.this.finish();
				return true;
			}
		});
		tvTitle=(TextView) findViewById(R.id.tvPPTitle);
		tvTitle.setText(customData.name);
		lvPP=(ListView) findViewById(R.id.lvpp);
		listData=new ArrayList<listitem>();
		
		addData();
		
		adapter=new PowerDetailAdapter(listData);
		lvPP.setAdapter(adapter);
		
	}
	
	/**
	 * Row i takes label i and a status from the field chosen by i. Rows 0 to 4 show the on or off
	 * text for a switch, row 5 shows the brightness with "%", row 6 shows the time with a suffix,
	 * and any further label gets a fixed default text.
	 */
	public void addData(){
		int length=customString.length;
		for(int i=0;i<length;i++){
			listitem li=new listitem();
			li.strItem=customString[i];
			switch (i) {
			case 0:
				li.strStatus=getState(customData.isWifi);
				break;
			case 1:
				li.strStatus=getState(customData.isBluetooth);
				break;
			case 2:
				li.strStatus=getState(customData.isNetwork);
				break;
			case 3:
				li.strStatus=getState(customData.isGps);
				break;
			case 4:
				li.strStatus=getState(customData.is3G);
				break;
			case 5:
				li.strStatus=String.valueOf(customData.light)+"%";
				break;
			case 6:
				li.strStatus=String.valueOf(customData.time)+"秒";
				break;

			default:
				li.strStatus="未知";
				break;
			}	
			listData.add(li);
		}
		
	}
	
	/**
	 * Both texts are read from resources on each call, so getView re-reads them for every row it
	 * draws.
	 */
	public String getState(boolean item){
		String open=DataMethod.getString(this, R.string.phonepower_itemopen);
		String close=DataMethod.getString(this, R.string.phonepower_itemclose);
		return item?open:close;
	}
	
	private class PowerDetailAdapter extends BaseAdapter{
		
		private List<listitem> list;
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = null; 
	        if(convertView == null){
	        	view = View.inflate(PowerDetailActivity.this, R.layout.powermgr_detail_item, null);
	        }else{
	        	view = convertView;
	        }
	        
	    	TextView itemText = (TextView)view.findViewById(R.id.textitem);
	    	TextView statusText = (TextView)view.findViewById(R.id.textstatus);
	    	itemText.setText(list.get(position).strItem);
	    	statusText.setText(list.get(position).strStatus);
	    	// Red for an "off" state, dark for everything else.
	    	if (list.get(position).strStatus.equals(getState(false))) {
	    		statusText.setTextColor(getResources().getColor(R.color.red));
			} else {
				statusText.setTextColor(getResources().getColor(R.color.dark));
			}
	    	
	        return view;
	    }
	   
	
	    @Override
	    public int getCount() {
	    	return list.size();
	    }
	
	    @Override
	    public Object getItem(int position) {
	       return null;
	    }
	
	    @Override
	    public long getItemId(int position) {
	    	return 0;
	    }
	    
	    /**
	     * Keeps the activity's list itself, so rows added to listData later are seen by this
	     * adapter.
	     */
	    PowerDetailAdapter(List<listitem> list){
	    	if(list != null)
	    		this.list = list;
	    }
	}
	
	/**
	 * One detail row: the label text and the status text shown beside it.
	 */
	public class listitem{
		String strItem;
		String strStatus;
	}

}
