/*
 * Keyword list page: initList loads the keyword table into the shared list screen, and the add row
 * opens the manual entry dialog directly, which for this table asks only for the keyword.
 */
package com.talvirio.guard.ui.harassblock;

import android.os.Bundle;
import android.view.View;

import com.talvirio.guard.R;
import com.talvirio.guard.util.CommDefs;

/** 自定义的垃圾短信关键词，与 raw/msgfilter 中的一起过滤短信 */
public class KeyWordList extends ListMgrBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initList(CommDefs.HARASS_KEYWORDTABLE, CommDefs.HARASSKEYWORD, R.string.keyword, R.string.keyword_des);
		findViewById(R.id.addlayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDiyDialog(R.string.keyword_add, CommDefs.HARASS_KEYWORDTABLE, R.string.keyword);
			}
		});
	}
}
