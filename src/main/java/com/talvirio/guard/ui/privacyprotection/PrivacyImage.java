/*
 * Sets up the shared hidden-file screen for images, scanning for five picture suffixes under
 * PRIVACY_IMAGE.
 */
package com.talvirio.guard.ui.privacyprotection;

import com.talvirio.guard.R;
import com.talvirio.guard.util.CommDefs;

public class PrivacyImage extends PrivacyMediaBase {
	public PrivacyImage() {
		super(CommDefs.PRIVACY_IMAGE, R.string.privacy_image, "jpg", "jpeg", "png", "gif", "bmp");
	}
}
