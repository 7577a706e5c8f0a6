/*
 * An EditText that enforces a regular expression from its regEx XML attribute on each edit. The
 * watcher keeps the CharSequence handed to beforeTextChanged and tests it in afterTextChanged. On
 * a mismatch it deletes from just before the cursor to the selection end and moves the cursor to
 * the end.
 */
package com.talvirio.guard.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talvirio.guard.R;

public class EditTextRegEx extends EditText {
	
	public EditTextRegEx(Context context) {
		this(context, null);
	}

	public EditTextRegEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(
				attrs, R.styleable.EditTextRegEx, 0, 0
			);
		String regEx = typedArray.getString(R.styleable.EditTextRegEx_regEx);
		typedArray.recycle();
		// A missing attribute gives a null pattern, which the watcher treats as accepting
		// everything.
		addTextChangedListener(new SearchWather(this, regEx));
	}




	
	class SearchWather implements TextWatcher {
		private EditText mEditText;
		private String mRegEx;
		private CharSequence mInput;
		
		public SearchWather(EditText editText, String regEx) {
			mEditText = editText;
			mRegEx = regEx;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			// Empty text is always accepted, and any text when no pattern is given.
			if (mRegEx != null && !mInput.toString().equals("")) {
				// matches requires the whole text to fit the pattern, not just part of it.
				if (!mInput.toString().matches(mRegEx)) {
					int start = mEditText.getSelectionStart();
					int end = mEditText.getSelectionEnd();
					// 如果有已经输入的，则删除输入的内容
					if (start != 0) {
						// Typing one char to reach cursor 3 deletes index 2 to the end, the char
						// just typed; at cursor 0 nothing is removed.
						s.delete(start - 1, end);
						mEditText.setSelection(s.length());
					}
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// The only place mInput is set; TextWatcher calls this before afterTextChanged, so it
			// is set when read.
			mInput = s;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

}
