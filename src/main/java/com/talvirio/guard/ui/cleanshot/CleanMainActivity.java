/*
 * Lists the apps that ApplicationManager reports as running and, once the user confirms, stops
 * them one by one on a worker thread and then shows the result. onCreate loads the app list once
 * and fills two parallel vectors of labels and icons, which the list adapter reads directly. For
 * each app the worker posts a message to a Handler bound to this activity, and handleMessage
 * updates the text, the progress bar and the list on the handler's thread, removing each app that
 * is no longer running. A final message with what 1 carries the freed-memory text and turns the
 * button into a finish action through CleanFinishListener.
 */
package com.talvirio.guard.ui.cleanshot;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.model.CleanFinishListener;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.util.CanvasMethod;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.appmgr.ApplicationManager;

import java.util.List;
import java.util.Vector;

public class CleanMainActivity extends BaseActivity implements Handler.Callback,
		CleanFinishListener.onCleanFinishListener {
	
	/**
	 * Snapshot of running apps, taken once in onCreate; createData and the worker both walk it in
	 * the same order, so vector positions line up with it.
	 */
	List<PackageInfo> appList;
	ApplicationManager runManager;
	/**
	 * Number of apps in appList, fixed after onCreate; it is the loop bound, the progress divisor
	 * and the base for the counts shown.
	 */
	int size;
	TextView stateView,countView;
	Button cleanButton;
	ImageView imgView;
	ProgressBar progressBar;
	AnimationDrawable animDance;
	/**
	 * Count of apps still running after their kill attempt; it is also the list index of the app
	 * being processed, because survivors stay at the front of the vectors.
	 */
	int notKillCount;
	MyGridadapter adapter;
	Vector<String> nameVector;
	Vector<Drawable>iconVector;
	/**
	 * Set when the final message arrives; from then on the first click listener does nothing.
	 */
	boolean isFinish;
	RelativeLayout loadingBar;
	/**
	 * Created while the activity is constructed, so its messages are handled on that thread; the
	 * worker thread reaches the views only through it.
	 */
	private Handler handler = new Handler(this);
	private static final int tiemsleep=300;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.cleanshot_main);
		
		// Registers this activity as the listener whose onCleanFinish closes it; the result button
		// later calls onChange on the same shared instance.
		CleanFinishListener.getInstance(this).setCleanFinishListener(this);
		runManager = new ApplicationManager(this,handler);	
		appList = runManager.getRunningApps();
		size=appList.size();
		stateView=(TextView) findViewById(R.id.clean_state);
		countView=(TextView) findViewById(R.id.autocount);
		cleanButton=(Button) findViewById(R.id.bottom);
		imgView=(ImageView) findViewById(R.id.img_1);
		progressBar=(ProgressBar) findViewById(R.id.cleanbar);
		loadingBar=(RelativeLayout) findViewById(R.id.loadingbar);
		cleanButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!isFinish) {
					// With no apps listed there is nothing to clean, so a toast is shown instead
					// of the confirm dialog.
					if (nameVector==null||nameVector.size()==0) {
						DataMethod.showShortToast(R.string.phoneclean_nothing, CleanMainActivity.this);
					}else {
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(
								CleanMainActivity.this);
						customBuilder.setTitle(
								DataMethod.getString(CleanMainActivity.this, R.string.delete_all))
								.setMessage(DataMethod.getString(CleanMainActivity.this, R.string.phoneclean_delete))
								.setNegativeButton(DataMethod.getString(CleanMainActivity.this, R.string.cancel),
										new android.content.DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										})
								.setPositiveButton(DataMethod.getString(CleanMainActivity.this, R.string.ok),
										new android.content.DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												checkApp();
											}
										});
						Dialog dialog = customBuilder.create();
						dialog.show();
					}		
				}
					
			}
		});
		
		countView.setText(DataMethod.getString(this,R.string.phoneclean_check,size));
		
		
		// The vectors must exist before createData appends to them and hands them to the adapter.
		nameVector=new Vector<String>();
		iconVector=new Vector<Drawable>();
		
		createData();
	}
	
	
	public void checkApp() {
		// Hides the button so a second clean cannot be started while the thread runs.
		cleanButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.VISIBLE);
		progressBar.setMax(100);
		new Thread(){
			public void run() {
				for (int i = 0; i < size; i++) {
					final PackageInfo info=appList.get(i);
					runManager.killBackgroundProcesses(info.packageName);
					Message msg=new Message();
					Bundle bundle=new Bundle();
					bundle.putString("state", DataMethod.getString(CleanMainActivity.this,R.string.phoneclean_clean,info.applicationInfo.loadLabel(getPackageManager()).toString()));
					// The step is an integer: with size 3 it is 100/3 = 33, so the bar shows 33,
					// 66 and 99 rather than 100.
					bundle.putInt("progress", (i+1)*(100/size));
					// Read before notKillCount can be incremented below; survivors are never
					// removed, so the current app sits at index notKillCount, e.g. after one
					// survivor the next app is at index 1.
					bundle.putInt("position", notKillCount);
					// Running apps are queried again to see whether the kill took effect; a
					// matching package marks the app as staying.
					List<PackageInfo> appListStay=runManager.getRunningApps();
					int length=appListStay.size();
					for (int j = 0; j < length; j++) {
						if (info.packageName.toString().equals(appListStay.get(j).packageName.toString())){
							notKillCount++;
							bundle.putBoolean("stay", true);
							break;
						}
					}
					// Apps still to go plus those that survived, e.g. size 5, i 1 and notKillCount 1
					// give a count of 4.
					bundle.putString("count", DataMethod.getString(CleanMainActivity.this,R.string.phoneclean_check,size-i-1+notKillCount));
					msg.setData(bundle);
					msg.setTarget(handler);
					handler.sendMessage(msg);
					try {
						// Spaces the updates so each step stays visible.
						Thread.sleep(tiemsleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// what 1 marks the final message; the per-app messages leave what at 0.
				Message msg=new Message();
				msg.what=1;
				final String memory=runManager.getMemoryRelease();
				Bundle bundle=new Bundle();
				bundle.putString("memory", memory);
				msg.setData(bundle);
				msg.setTarget(handler);
				handler.sendMessage(msg);
				
				
				
			};
		}.start();
	}
	@Override
	public boolean handleMessage(Message msg) {
		
		if (msg.what==1) {
			isFinish=true;
			showResult(msg.getData().getString("memory"));
		}else {
			Bundle data = msg.getData();
			stateView.setText(data.getString("state"));
			countView.setText(data.getString("count"));
			progressBar.setProgress(data.getInt("progress"));
			// A missing "stay" key reads as false, so each app not found running again is removed
			// from the list.
			Boolean isStay=data.getBoolean("stay");
			if (!isStay) {
				int position=data.getInt("position");
				removeUiItem(position);
			}
		}			
		return false;
	}

	// 清理结束后的返回按钮
	public void onCleanFinish() {
		finish();
	}

	/**
	 * Builds the bar background from three pieces, with the middle stretched to rate times the
	 * width left after the end caps; e.g. a 200 px background with 10 px caps and rate 0.5 gives
	 * 90 px.
	 */
	private void dealwithProgress(float rate){
		Drawable bg=getResources().getDrawable(R.drawable.dealbar_bg);
		Drawable start=getResources().getDrawable(R.drawable.load_start);
		Drawable end=getResources().getDrawable(R.drawable.load_end);
		Drawable middle=getResources().getDrawable(R.drawable.load_middle);
		int widthnow=(int) ((bg.getMinimumWidth()-start.getMinimumWidth()-end.getMinimumWidth())*rate);
		Bitmap midleBitmap=CanvasMethod.stretchImage(middle, widthnow, middle.getMinimumHeight());
		progressBar.setBackgroundDrawable(CanvasMethod.add3Bitmap(start, midleBitmap,end ));
	}
	/**
	 * 展示清理结果
	 * 
	 */

	public void showResult(String memory) {
		// Swaps the progress views back to the button and rebinds it, so a click now calls
		// onChange instead of starting a clean.
		progressBar.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		cleanButton.setVisibility(View.VISIBLE);
		cleanButton.setText(DataMethod.getString(this, R.string.phoneclean_endback));
		cleanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  CleanFinishListener.getInstance(CleanMainActivity.this).onChange();		
			}
		});
		// notKillCount apps are reported as still running, and size minus that as cleaned.
		countView.setText(DataMethod.getString(this, R.string.phoneclean_check_end, notKillCount));
		stateView.setText(DataMethod.getString(this, R.string.phoneclean_end_count,size-notKillCount)+DataMethod.getString(this, R.string.phoneclean_end_memory, memory));	
		adapter.notifyDataSetChanged();
		imgView.setImageDrawable(getResources().getDrawable(R.drawable.cleanimage_empty));	
		DataMethod.showShortToast(R.string.phoneclean_end, this);
	}

	/**
	 * 创建gridview数据,添加适配器
	 */
	public void createData() {
		// Labels and icons are appended in appList order, which keeps both vectors the same length
		// and paired index for index.
		ListView gridview =  (ListView)findViewById(R.id.cleangrid);
		for (int i = 0; i < size; i++) {
			final PackageInfo info=appList.get(i);
			nameVector.addElement(info.applicationInfo.loadLabel(getPackageManager()).toString());
			iconVector.addElement(CanvasMethod.scaleDrawable( info.applicationInfo.loadIcon(getPackageManager())));
		}
		adapter = new MyGridadapter(this,nameVector,iconVector);
		gridview.setAdapter(adapter);
		gridview.setSelection(-1);

	}
	
	/**
	 * Removes the same index from both vectors so labels and icons stay paired; the adapter reads
	 * these very vectors.
	 */
	public void removeUiItem(int position) {
		nameVector.remove(position);
		iconVector.remove(position);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Gridview适配器，处理界面数据
	 */
	public class MyGridadapter extends BaseAdapter {

		private LayoutInflater inflater;
		Vector<String> name;
		Vector<Drawable> iconarray;
		/**
		 * Keeps references to the caller's vectors, so removals made in removeUiItem appear after
		 * notifyDataSetChanged.
		 */
		public MyGridadapter(Context context, Vector<String> names,Vector<Drawable>icons) {
			inflater = LayoutInflater.from(context);
			this.name=names;
			this.iconarray=icons;
		}

		public int getCount() {
			return name.size();
		}

		/**
		 * Returns the position itself, not the app data.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is given; a recycled row gets its
			// holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.cleanshot_main_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.phoneclean_item_iv);
				holder.tv = (TextView) convertView.findViewById(R.id.phoneclean_item_tv);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.iv.setBackgroundDrawable(iconarray.elementAt(position));
			holder.tv.setText(name.elementAt(position));
			
			return convertView;
		}
		
		private class ViewHolder {
			ImageView iv;
			TextView tv;
		}

	}

}
