/*
 * Adapts a list of ad groups, one group per row, with each group's ads side by side in a new
 * horizontal LinearLayout. A click on an ad opens the purchase dialog when it costs money and its
 * id is not in the stored buy list; otherwise it starts the download of its package. The context
 * must be an Activity, since it is cast to one for the dialog.
 */
package com.cyvitec.easygame.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.easygame.activity.BaseHotGamesActivity;
import com.cyvitec.easygame.download.MultiDownloadService;
import com.cyvitec.easygame.parser.Advertisement;
import com.talvirio.guard.R;
import com.talvirio.guard.http.HttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告列表：每行一组广告并排显示，点一条即下载它推荐的游戏；收费而未购买的先购买。
 */
public class AdvertisementAdapter extends BaseAdapter {
	private Context mContext;
	private List<List<Advertisement>> mList;

	public AdvertisementAdapter(Context context, List<List<Advertisement>> list, ListView listView) {
		mContext = context;
		setList(list);
	}

	public void setList(List<List<Advertisement>> list) {
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		mList = list != null ? list : new ArrayList<List<Advertisement>>();
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused: each call builds the row and inflates every ad again.
		LinearLayout row = new LinearLayout(mContext);
		for (final Advertisement ad : mList.get(position)) {
			View item = LayoutInflater.from(mContext).inflate(R.layout.easygame_ad_item, row, false);
			((TextView) item.findViewById(R.id.ad_name)).setText(ad.name);
			MultiDownloadService.getImageLoader().loadImage(ad.img, (ImageView) item.findViewById(R.id.ad_img));
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (ad.price > 0 && !BaseHotGamesActivity.bought(mContext, ad.id)) {
						BaseHotGamesActivity.buy((Activity) mContext, new Handler(), ad.id, ad.name, ad.pkname, ad.price);
						return;
					}
					// A relative address gets the server prefix: "/apk/a.apk" becomes
					// HttpClient.server() + "/apk/a.apk". A full address is used as it is.
					String url = ad.url.startsWith("/") ? HttpClient.server() + ad.url : ad.url;
					MultiDownloadService.startDownload(ad.id, ad.pkname + ".apk", url, ad.name, ad.img, ad.size, ad.pkname,
							false);
				}
			});
			row.addView(item);
		}
		return row;
	}
}
