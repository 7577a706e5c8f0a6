/*
 * Base for pages with a header view. It reads a header type from the launching intent, switches
 * the header's left control to back mode, and wires the header's sliding button to close the page
 * and notify the check observer. The back key closes the page only in back mode.
 */
package com.talvirio.guard.ui.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.checkshot.CheckshotObserver;

public class BaseActivity extends Activity{
	public static final int HEADER_HOME=0;
	public static final int HEADER_BACK=1;
	public String typeName="headertype";
	public int headerType;
	public HeaderView headerView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * headerView must be assigned before this call. When extras exist but lack the typeName key,
	 * getInt returns 0, which equals HEADER_HOME. With no extras at all, headerType keeps its
	 * current value and the header is left unchanged.
	 */
	public void setHeaderType(){
		Bundle b=this.getIntent().getExtras();//获取intent里面的bundle对象    
		
		if (b!=null) {
			headerType=b.getInt(typeName);
			if (headerType==BaseActivity.HEADER_BACK) {
				headerView.setLeftType(BaseActivity.HEADER_BACK);
			}
		}
	}
	
	/**
	 * If the header has no slidingbutton view, nothing is wired. Otherwise a tap finishes the page
	 * and then passes flag to the observer's onChange.
	 */
	public void addAction(final int flag){
		ImageView backButton = (ImageView) headerView.findViewById(R.id.slidingbutton);
		if (null!= backButton) {
			backButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					finish();
					CheckshotObserver.getInstance(BaseActivity.this).onChange(flag);
				}
			});
		}
	}

	// 返回键：带返回按钮的页面直接关闭
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While headerType is HEADER_BACK, the back key closes the page and is consumed.
		boolean flag = true;

		if (headerType == HEADER_BACK && keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		else {
			flag = false;    //不拦截按钮事件
		}
		return flag;
	}
}
