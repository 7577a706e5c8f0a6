/*
 * Sets up the shared hidden-file screen for audio, scanning for seven audio suffixes under
 * PRIVACY_AUDIO.
 */
package com.talvirio.guard.ui.privacyprotection;

import com.talvirio.guard.R;
import com.talvirio.guard.util.CommDefs;

public class PrivacyAudio extends PrivacyMediaBase {
	public PrivacyAudio() {
		super(CommDefs.PRIVACY_AUDIO, R.string.privacy_audio, "mp3", "wav", "amr", "ogg", "m4a", "aac", "mid");
	}
}
