package com.talvirio.guard.ui.privacyprotection;

import com.talvirio.guard.R;
import com.talvirio.guard.util.CommDefs;

public class PrivacyVideo extends PrivacyMediaBase {
	public PrivacyVideo() {
		super(CommDefs.PRIVACY_VIDEO, R.string.privacy_video, "mp4", "3gp", "avi", "mkv", "rmvb", "wmv", "flv");
	}
}
