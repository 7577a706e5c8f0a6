/*
 * Custom title bar that inflates its own layout and reads a title plus a left and a right button
 * code from XML attributes. From those codes it sets each button's icon and the option code that
 * button reports. Clicks on either image go to a single OnHeaderClickListener together with that
 * option code. Separately, initPopup builds a drop-down menu of activity shortcuts that
 * showPopupWindow displays, so initPopup must run before showPopupWindow.
 */
package com.cyvitec.easygame.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitec.easygame.activity.DownloadManagerActivity;
import com.cyvitec.easygame.activity.GuesslikeActivity;
import com.cyvitec.easygame.activity.PersonalActivity;
import com.cyvitec.easygame.activity.SettingsActivity;
import com.cyvitec.easygame.utils.MyApplication;
import com.talvirio.guard.R;

public class HeaderView extends LinearLayout implements View.OnClickListener {

	private RelativeLayout lbtnView;
	private RelativeLayout rbtnView;
	private ImageView lbtnImg;
	private ImageView rbtnImg;
	private RelativeLayout relativeLayout;
	private TextView mHeaderTitle;
	/**
	 * These are the option codes handed to the listener, and they stay null for attribute codes
	 * that no case sets.
	 */
	private Integer mLOption;
	private Integer mROption;

	private OnHeaderClickListener mHeaderClickListener;
	
	PopupWindow mPopupWindow;
	
	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
		// context is assigned after initView, which works because only initPopupWindow reads this
		// field.
		this.context=context;
		
	}
	public void initPopup(){
		initPopupWindow(R.layout.easygame_main_more);
	}
	
	public PopupWindow getPopup(){
		return mPopupWindow;
	}

	 void initView(Context context, AttributeSet attrs) {
		 // Attributes are read by index: 0 is the title, 1 the left button code and 2 the right
		 // button code, with both codes defaulting to 0 (HEADER_NONE).
		 TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.HeaderViewEasy, 0, 0);

		 String headerText=a.getString(0);
		 Integer headerLeftBtn=a.getInteger(1, 0);
		 Integer headerRightBtn=a.getInteger(2, 0);

		 LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 // Inflating with this as root attaches the layout's children directly to this view, so
		 // the findViewById calls below can find them.
		 layoutInflater.inflate(R.layout.easygame_header_view, this);

		 lbtnView = (RelativeLayout) findViewById(R.id.header_lbtn);
		 lbtnImg= (ImageView) findViewById(R.id.slidingbutton);
		 lbtnImg.setOnClickListener(this);
		 mHeaderTitle = (TextView) findViewById(R.id.header_text);
		 mHeaderTitle.setText(headerText);
		 rbtnView = (RelativeLayout) findViewById(R.id.header_rbtn);
		 rbtnImg = (ImageView) findViewById(R.id.header_rbtn_img);
		 rbtnImg.setOnClickListener(this);

		 relativeLayout = (RelativeLayout) findViewById(R.id.easygame_header_view_layout);

		 // Each case picks the left icon and stores the option code that clicks will report. The
		 // stored code is set per case and can differ from the attribute value: attribute 4 stores
		 // HEADER_HOME (2) and attribute 2 stores HEADER_EDIT (4).
		 switch (headerLeftBtn) {
		 case HEADER_NONE:
			 lbtnView.setVisibility(View.INVISIBLE);
			 break;
		 case HEADER_BACK:
			 lbtnImg.setImageResource(R.drawable.header_icon_back);
			 lbtnView.setVisibility(View.VISIBLE);
			 mLOption = HEADER_BACK;
			 break;
		 case HEADER_SETTING:
			 lbtnImg.setImageResource(R.drawable.easygame_header_back_blue_selector);
			 mLOption = HEADER_BACK;
			 break;
		 case HEADER_EDIT:
			 lbtnImg.setImageResource(R.drawable.header_icon_home);
			 lbtnView.setVisibility(View.INVISIBLE);
			 mLOption = HEADER_HOME;
			 break;
		 case HEADER_HOME:
			 lbtnImg.setImageResource(R.drawable.easygame_header_setting_button_selector);
			 mLOption = HEADER_EDIT;
			 break;
		 default:
			 break;
		 }
		 // Right button codes are matched as the literals 1 to 3 and mapped to higher option
		 // codes; for example, 3 shows the news filter icon and stores HEADER_MORE (7).
		 switch (headerRightBtn) {
		 case HEADER_NONE:
			 rbtnView.setVisibility(View.INVISIBLE);
			 break;
		 case 1:
			 rbtnImg.setImageResource(R.drawable.easygame_header_share_button_selector);
			 mROption = HEADER_SHARE;
			 break;
		 case 2:
			 rbtnImg.setImageResource(R.drawable.easygame_header_info_button_selector);
			 mROption = HEADER_INFO;
			 break;
		case 3:
			 rbtnImg.setImageResource(R.drawable.easygame_header_news_filter);
			 mROption = HEADER_MORE;
			 break;
		 default:
			 break;
		 }

	}

	public View getRightView(){
		return rbtnView;
	}
	public void setOnHeaderClickListener(
			OnHeaderClickListener l) {
		mHeaderClickListener = l;
	}
	public void setHeaderTitle(String title) {
		mHeaderTitle.setText(title);
	}

	public void setBackGroundColor(int colorId) {
	}

	public void setHeaderTitleColor(int colorId) {
		// A zero radius removes any text shadow before the colour, looked up from a resource id,
		// is applied.
		mHeaderTitle.setShadowLayer(0,0,0, 0);
		mHeaderTitle.setTextColor(getResources().getColor(colorId));
	}

	public static final int HEADER_NONE = 0;
	public static final int HEADER_BACK = 1;
	public static final int HEADER_HOME = 2;
	public static final int HEADER_SETTING = 3;
	public static final int HEADER_EDIT = 4;
	public static final int HEADER_SHARE = 5;
	public static final int HEADER_INFO = 6;
	public static final int HEADER_MORE = 7;
	@Override
	public void onClick(View v) {
		final int value = v.getId();
		// Both buttons route to the same listener, and the option code rather than the view tells
		// them apart. Clicks are dropped while no listener is set.
		if (value == R.id.slidingbutton && mHeaderClickListener!=null) {
			mHeaderClickListener.OnHeaderClick(this,mLOption);
		}
		if (value == R.id.header_rbtn_img && mHeaderClickListener!=null) {
			mHeaderClickListener.OnHeaderClick(this,mROption);
		}
	}

	int positionX=0;
	Context context;

    private void initPopupWindow(int layout) {
		View view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
		mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Resources resources = getResources();
		Drawable drawable = resources.getDrawable(R.drawable.kuang);
		// With a background set and outside touch enabled, a touch outside the popup dismisses it.
		mPopupWindow.setBackgroundDrawable(drawable);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // 刷新状态
        mPopupWindow.update();
        mPopupWindow.setTouchable(true);
        // 使其聚集
        mPopupWindow.setFocusable(true);
        
        final int screenWidth = MyApplication.width;
        // Computed once here and then used as the horizontal offset every time the popup is shown.
        positionX = screenWidth - mPopupWindow.getWidth();
        
        View[] btns=new View[]{
        		view.findViewById(R.id.main_search),
        		view.findViewById(R.id.main_personal),
        		view.findViewById(R.id.main_download),
        		view.findViewById(R.id.main_setting)
        };
        
        // Indices follow the array order above: 0 is search, 1 personal, 2 download and 3 setting.
        // The setting entry is hidden but still gets its listener.
        btns[3].setVisibility(View.GONE);
        btns[0].setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	    		intent.setClass(context, GuesslikeActivity.class);
	    		context.startActivity(intent);
			}
		});
        btns[1].setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	    		intent.setClass(context, PersonalActivity.class);
	    		context.startActivity(intent);
			}
		});
        btns[2].setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	    		intent.setClass(context, DownloadManagerActivity.class);
	    		context.startActivity(intent);
			}
		});
        btns[3].setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	    		intent.setClass(context, SettingsActivity.class);
	    		context.startActivity(intent);
			}
		});
    }

    /**
     * 显示弹出菜单
     * 
     * @param parent
     */
    public void showPopupWindow(View parent) {
    	
		// Does nothing while the popup is already showing; otherwise it anchors the popup below
		// parent, shifted by positionX.
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAsDropDown(parent, positionX, 0);
		} 
    }
	
	public interface OnHeaderClickListener {
		/**
		 * option is the mLOption or mROption value fixed when the view was built.
		 */
		public void OnHeaderClick(View view, int option);
	}
}
