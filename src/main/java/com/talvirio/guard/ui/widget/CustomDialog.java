/*
 * Builds dialogs from one layout: the Builder keeps title, icon, message, content view and up to
 * three button texts with listeners. create inflates the layout and hides each part that was never
 * set. Setters taking a resource id turn it into a string at once, so create only sees strings.
 * Buttons call their listener first and then dismiss, except that positive and third skip the
 * dismiss when disappear is false.
 */
package com.talvirio.guard.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.guard.R;

/**
 * 自定义对话框：标题（可带图标）、消息或自定义内容、最多三个按钮。
 * Used by the guard and by the game center.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		/**
		 * Drawable resource id; 0 means no icon and hides the icon view.
		 */
		private int icon;
		/**
		 * null hides the message view; the same holds for the title, the content view and each
		 * button text.
		 */
		private String message;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private String thirdButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnClickListener thirdButtonClickListener;
		/** 点击按钮后是否关闭对话框 */
		private boolean disappear = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * false: the positive and third buttons leave the dialog open, so their listener closes it
		 * itself; the negative button still closes it.
		 */
		public Builder setDisappear(boolean disappear) {
			this.disappear = disappear;
			return this;
		}

		/**
		 * Calling a button setter again replaces both its text and listener. A null listener gives
		 * a button that only closes the dialog, or does nothing when disappear is false.
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getString(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * The third button reports BUTTON_NEUTRAL as which to its listener.
		 */
		public Builder setThirdButton(int thirdButtonText,
				DialogInterface.OnClickListener listener) {
			this.thirdButtonText = context.getString(thirdButtonText);
			this.thirdButtonClickListener = listener;
			return this;
		}

		/**
		 * Builds a new dialog on each call, so one Builder can be reused.
		 */
		public CustomDialog create() {
			LayoutInflater inflater = LayoutInflater.from(context);
			// A fresh dialog and layout are made on each create; the builder's fields are only
			// read, never cleared.
			final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialogStyle);
			View layout = inflater.inflate(R.layout.custom_dialog, null);

			ImageView iconView = (ImageView) layout.findViewById(R.id.custom_dialog_icon);
			// Each optional part is hidden with GONE when unset so the layout closes up around it;
			// a missing title hides its whole title row.
			if (icon != 0) {
				iconView.setImageResource(icon);
			} else {
				iconView.setVisibility(View.GONE);
			}
			TextView titleView = (TextView) layout.findViewById(R.id.custom_dialog_title);
			if (title != null) {
				titleView.setText(title);
			} else {
				layout.findViewById(R.id.custom_dialog_title_layout).setVisibility(View.GONE);
			}

			TextView messageView = (TextView) layout.findViewById(R.id.custom_dialog_message);
			if (message != null) {
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}
			FrameLayout content = (FrameLayout) layout.findViewById(R.id.custom_dialog_content);
			// Message and content view are independent: both can be set and then both show.
			if (contentView != null) {
				content.addView(contentView);
			} else {
				content.setVisibility(View.GONE);
			}

			// Each button is given the DialogInterface constant its listener receives as which:
			// positive, neutral for the third, and negative.
			setButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_positive),
					positiveButtonText, positiveButtonClickListener,
					DialogInterface.BUTTON_POSITIVE, disappear);
			setButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_third),
					thirdButtonText, thirdButtonClickListener,
					DialogInterface.BUTTON_NEUTRAL, disappear);
			setButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_negative),
					negativeButtonText, negativeButtonClickListener,
					DialogInterface.BUTTON_NEGATIVE, true);

			dialog.setContentView(layout);
			return dialog;
		}

		/** 按钮点击：先回调，再关闭对话框 */
		private void setButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which,
				final boolean dismiss) {
			// A null text hides the button and leaves it without a click handler.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener runs before dismiss, so it can still read views inside the
					// dialog, as the password and file chooser dialogs do with their fields and
					// checked items.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					if (dismiss) {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
