package com.talvirio.guard.util.harassblock;

import android.content.Context;

import com.talvirio.guard.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Decides whether an SMS body matches any spam keyword. Keywords come from the bundled raw file
 * plus the user and web keyword lists.
 */
public class SMSInterceptFilter {
	
	private static StringBuilder smsFilter = null;

	// 主要调用入口
	public static boolean isSMSSpam(Context context,String sms){
		// The keyword pattern is rebuilt from the resource on every call, so keyword edits take
		// effect on the next check.
		load(context);
		// matches() needs the whole body to match, which is why every alternative starts and ends
		// with ".*". The trailing "|" is dropped: an empty last alternative would match an empty body.
		return sms.matches(smsFilter.toString().replaceFirst("\\|$", ""));
	}



	private static void load(Context context) {

		try {
			InputStream input = context.getResources().openRawResource(R.raw.msgfilter);
			// The keyword file is decoded as GBK. Each line holds comma-separated keywords.
			BufferedReader br = new BufferedReader(new InputStreamReader(input, "GBK"));
			smsFilter = new StringBuilder();
			String line = null;
			while (null != (line = br.readLine())) {
				String[] defaultFilter = line.split(",");
				for(int j=0 ; j < defaultFilter.length; j++){
					String keyword  =defaultFilter[j];
					// A blank line or ",," gives an empty keyword, which is skipped.
					if (keyword.length() == 0) {
						continue;
					}
					//! 将关键字正则化:
					//! 例如将 狗屎 --> .*狗.{0,2}屎.*|
					smsFilter.append(".*");
					// Up to two characters may sit between keyword letters, e.g. "abc" becomes
					// ".*a.{0,2}b.{0,2}c.*|".
					for(int i=0; i< keyword.length()-1; i++){
						smsFilter.append(keyword.charAt(i));
						smsFilter.append(".{0,2}");
					}
					smsFilter.append(keyword.charAt(keyword.length()-1));
					smsFilter.append(".*|");
				}

			}
			br.close();
			input.close();

			// 将自己的关键词合并。
			CursorManager cursorManager = CursorManager.getInstance(context);
			smsFilter = cursorManager.getKeyWord(smsFilter, "keyword");
			smsFilter = cursorManager.getKeyWord(smsFilter, "keywordweb");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
