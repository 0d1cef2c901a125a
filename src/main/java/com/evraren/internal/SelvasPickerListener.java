/*
 * Receives the progress of a profile image upload started with uploadProfileImageFromPicker.
 * SelvasPickerHelper calls onStatusChanged with 10 (canceled), 30 (upload started), 20 (upload
 * failed) or 40 (upload finished), and onUpload with the result code (1000 on success) and the new
 * image URL, which is null on failure.
 */
package com.evraren.internal;

public interface SelvasPickerListener {
	void onStatusChanged(int status);

	void onUpload(int resultCode, String imageUrl);
}
