/*
 * Lists payment apps with icons and, when a row's button is tapped, opens a dialog with a download
 * link. Names come from one string array and download addresses from a parallel one, and icons
 * from a fixed array of eight drawables; all three use the same row position as index. The adapter
 * reads names and icons, and each row's click handler takes the matching address from the
 * activity's array. One shared builder produces a new dialog on each tap, and the dialog is kept
 * in a field so a tap on the link can close it.
 */
package com.talvirio.guard.ui.safepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.CanvasMethod;
import com.talvirio.guard.util.DataMethod;

/**
 * 安全支付主界面
 * 
 * 
 */
public class SafePayActivity extends Activity {
	/**
	 * Size passed to CanvasMethod.scaleDrawableSize for each row icon.
	 */
	private static final int ICON_SIZE = 90;
	MyGridadapter adapter;
	String[] nameString;
	String[] adressString;
	Dialog dialog;
	/**
	 * The row count comes from nameString, so that array must not be longer than this one, or
	 * getView indexes past its end.
	 */
	Integer[] icons = { R.drawable.safepay_1, R.drawable.safepay_2,
			R.drawable.safepay_3, R.drawable.safepay_4, R.drawable.safepay_5,
			R.drawable.safepay_6, R.drawable.safepay_7, R.drawable.safepay_8 };
	/**
	 * Created once and reused: the title, content and cancel button are set again before each
	 * create().
	 */
	CustomDialog.Builder customBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safepay_list);
		createData();
		customBuilder = new CustomDialog.Builder(this);
		HeaderView header = (HeaderView) findViewById(R.id.back);
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {
				// 左侧返回按钮
				case HeaderView.HEADER_BACK:
					SafePayActivity.this.finish();
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * 创建主界面数据
	 */
	private void createData() {
		nameString = DataMethod.getStringArray(this, R.array.safepay_app);
		adressString = DataMethod
				.getStringArray(this, R.array.safepay_app_adress);
		// Adds a query string to the fourth address only, so the array needs at least four
		// entries.
		adressString[3] += "?c=web&e=-00013ad027a87cb4";
		ListView grid = (ListView) findViewById(R.id.paygrid);
		adapter = new MyGridadapter(this, nameString, icons);
		grid.setAdapter(adapter);
		grid.setSelection(-1);
	}

	/**
	 * 点击下载按钮创建dialog
	 */
	private void createDownDialog(String path, String appname) {
		// The cancel listener has an empty body; any closing is left to CustomDialog.
		customBuilder.setTitle(appname)
				.setContentView(getTextView(path))
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		// Kept in the field so the link's click listener in getTextView can cancel it.
		dialog = customBuilder.create();
		dialog.show();
	}

	private View getTextView(String path) {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(5, 5, 5, 5);

		// 设置链接下载
		TextView url = getTextView();
		url.setTextSize(20);
		String htmlLinkText = "<a href=\"%s\"><u>%s</u></a>";
		// The first %s receives the address and the second the label; a path p gives <a
		// href="p"><u>label</u></a>.
		String urlString = String.format(htmlLinkText, path,
				DataMethod.getString(this, R.string.safepay_app_adress));
		url.setText(Html.fromHtml(urlString));
		// With no network available, LinkMovementMethod is not set and the anchor does not open.
		if (DataMethod.isNetAvailableNotips(this))
			url.setMovementMethod(LinkMovementMethod.getInstance());
		linearLayout.addView(url);
		url.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The boolean result is discarded; the dialog is cancelled whatever it returns.
				DataMethod.isNetAvailable(SafePayActivity.this);
				if (dialog != null)
					dialog.cancel();
			}
		});

		// 设置下载描述
		TextView text = getTextView();
		text.setText(DataMethod.getString(this,
				R.string.safepay_app_download_des));
		linearLayout.addView(text);
		return linearLayout;
	}

	/**
	 * Shared factory so that the link and the description use the same text colour.
	 */
	private TextView getTextView() {
		TextView textView = new TextView(this);
		textView.setTextColor(getResources().getColor(R.color.little_black));
		return textView;
	}

	public class MyGridadapter extends BaseAdapter {
		String[] name;
		Integer[] iconarray;
		private LayoutInflater inflater;

		public MyGridadapter(Context context, String[] name, Integer[] iconarray) {
			inflater = LayoutInflater.from(context);
			this.name = name;
			this.iconarray = iconarray;

		}

		@Override
		public int getCount() {
			return name.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not a data object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// A recycled row already has its holder in the tag, so the findViewById lookups run
			// once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.safepay_list_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.img);
				holder.tv = (TextView) convertView.findViewById(R.id.text);
				holder.bt = (Button) convertView.findViewById(R.id.button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.iv
					.setBackgroundDrawable(CanvasMethod.scaleDrawableSize(
							SafePayActivity.this.getResources().getDrawable(
									iconarray[position]), ICON_SIZE));
			holder.tv.setText(name[position]);
			// A new listener is set on every bind; otherwise a recycled row's button would keep
			// its old position.
			holder.bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createDownDialog(adressString[position], name[position]);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			ImageView iv;
			TextView tv;
			Button bt;
		}
	}
}
