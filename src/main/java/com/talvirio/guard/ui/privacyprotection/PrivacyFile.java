/*
 * Sets up the shared hidden-file screen for documents, scanning for eight text, office and PDF
 * suffixes.
 */
package com.talvirio.guard.ui.privacyprotection;

import com.talvirio.guard.R;
import com.talvirio.guard.util.CommDefs;

public class PrivacyFile extends PrivacyMediaBase {
	public PrivacyFile() {
		super(CommDefs.PRIVACY_FILE, R.string.privacy_file, "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf");
	}
}
