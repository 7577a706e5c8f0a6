/*
 * A title bar inflated from layout_header with a left and a right image button around a title. XML
 * attributes supply the title and a code for each button. setLeftView and setRightView map a code
 * to an image and to the option passed to OnHeaderClickListener when that button is tapped.
 */
package com.talvirio.guard.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.guard.R;

public class HeaderView extends LinearLayout implements View.OnClickListener {
	
	public static final int HEADER_NONE = 0;		//无按钮
	public static final int HEADER_BACK = 1;		//返回按钮
	public static final int HEADER_HOME = 2;		//返回HOME按钮
	public static final int HEADER_SETTING = 3;		//设置按钮
	public static final int HEADER_ADD = 4;		//添加按钮
	public static final int HEADER_TEXT = 5;		//更新按钮
	
	/** 左边按钮容器 */
	RelativeLayout lbtnView;
	/** 右边按钮容器 */
	RelativeLayout rbtnView;
	/** 左边按钮图片 */
	ImageView lbtnImg;
	/** 右边按钮图片 */
	ImageView rbtnImg;
	/** 标题按钮 */
	private TextView mHeaderTitle;
	
	/**
	 * Null until set, and clicks are ignored then.
	 */
	private OnHeaderClickListener mHeaderClickListener;
	/** 左按钮动作 */
	private Integer mLOption;	
	/** 右按钮动作 */
	private Integer mROption = HEADER_NONE;	
	
	
	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}
	
	void initView(Context context, AttributeSet attrs) {
		//获取xml参数
		TypedArray typedArray = context.obtainStyledAttributes(
				attrs, R.styleable.HeaderView, 0, 0
			);
		String headerText = typedArray.getString(R.styleable.HeaderView_headerText);
		// Both codes default to 0, which hides that side's container.
		Integer headerLeftBtn = typedArray.getInteger(R.styleable.HeaderView_headerLeft, 0);
		Integer headerRightBtn = typedArray.getInteger(R.styleable.HeaderView_headerRight, 0);
		typedArray.recycle();
		
		//加载布局文件
		LayoutInflater inflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as parent, so the findViewById calls below search its children.
		inflater.inflate(R.layout.layout_header, this);
		//初始化左边按钮
		lbtnView = (RelativeLayout) findViewById(R.id.header_lbtn);
		lbtnImg = (ImageView) findViewById(R.id.slidingbutton);
		lbtnImg.setOnClickListener(this);
		setLeftView(headerLeftBtn);
		//初始化标题按钮
		mHeaderTitle = (TextView) findViewById(R.id.header_text);
		mHeaderTitle.setText(headerText);
		//初始化右边按钮
		rbtnView = (RelativeLayout) findViewById(R.id.header_rbtn);
		rbtnImg = (ImageView) findViewById(R.id.header_rbtn_img);
		rbtnImg.setOnClickListener(this);
		setRightView(headerRightBtn);
		
	}

	/** 设置左边按钮样式 */
	private void setLeftView(int style) {
		switch(style) {
		case HEADER_NONE:
			lbtnView.setVisibility(INVISIBLE);
			break;
		case HEADER_HOME:
			lbtnImg.setImageResource(R.drawable.header_icon_home);
			// Sets the icon and option but keeps the container invisible, so this button is not
			// shown.
			lbtnView.setVisibility(INVISIBLE);
			mLOption = HEADER_HOME;
			break;
		case HEADER_BACK:
			lbtnImg.setImageResource(R.drawable.header_icon_back);
			lbtnView.setVisibility(VISIBLE);
			mLOption = HEADER_BACK;
			break;
		}
	}
	
	/** 设置右边按钮样式 */
	private void setRightView(int style) {
		switch(style) {
		case HEADER_NONE:
			// Only hides the container; mROption keeps its initial HEADER_NONE.
			rbtnView.setVisibility(INVISIBLE);
			break;
		// The right side uses its own codes: XML 1 becomes HEADER_SETTING, so a click reports 3,
		// and likewise 2 reports HEADER_ADD and 3 reports HEADER_TEXT.
		case 1:
			rbtnImg.setImageResource(R.drawable.header_icon_setting);
			mROption = HEADER_SETTING;
			break;
		case 2:
			rbtnImg.setImageResource(R.drawable.privacy_add);
			mROption = HEADER_ADD;
			break;
		case 3:
			rbtnImg.setImageResource(R.drawable.update_noti_open);
			mROption = HEADER_TEXT;
			break;
		}
	} 
	
	
	public void setText(String title) {
		mHeaderTitle.setText(title);
	}
	
	public void setLeftType(int style){
		// Codes outside 0 to 2 leave the left button as it was.
		setLeftView(style);
	}
	
	/**
	 * 设置顶栏右侧显示
	 * @param isShow
	 */
	public void setRightShown(boolean isShow) {
		if(isShow) {
			rbtnView.setVisibility(VISIBLE);
		}else {
			rbtnView.setVisibility(INVISIBLE);
		}
	}
	
	public void setRightImg(int resId) {
		// Changes only the image; the option reported on click stays as setRightView set it.
		rbtnImg.setImageResource(resId);
	}
	
	public void setLeftAction(boolean isShow){
		// Changes the right container's visibility, exactly as setRightShown does.
		if(isShow) {
			rbtnView.setVisibility(VISIBLE);
		}else{
			rbtnView.setVisibility(INVISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Both images share this listener, so the tapped side is chosen by view id.
		switch(v.getId()) {
		case R.id.slidingbutton:
			if(mHeaderClickListener != null) {
				// Passes the option chosen by setLeftView.
				mHeaderClickListener.OnHeaderClick(this, mLOption);
			}
			break;
		case R.id.header_rbtn_img:
			if(mHeaderClickListener != null) {
				// Passes the option chosen by setRightView.
				mHeaderClickListener.OnHeaderClick(this, mROption);
			}
			break;
		}
		
	}
	
	public void setOnHeaderClickListener(OnHeaderClickListener l) {
		mHeaderClickListener = l;
	}
	/**
	 * 设置标题
	 * @param title
	 */
	public void setHeaderTitle(String title) {
		// Same effect as setText.
		mHeaderTitle.setText(title);
	}
	
	public interface OnHeaderClickListener {
		
		/**
		 * 点击事件
		 * @param view: 触发事件的控件
		 * @param option: 关联的操作码
		 */
		public void OnHeaderClick(View view, int option);
	}
	

}
