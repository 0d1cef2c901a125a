/*
 * Receives what an event page reports: onLoad when its WebView finished loading (or failed, with
 * isSuccess as the page decides), and onFinish once, when the page closes, with the "don't show
 * today" checkbox state and whether it was the list page.
 */
package com.evraren.internal.event;

public interface SelvasEventPopupListener {
	void onLoad(ISelvasEventPage eventPage, int bannerId, boolean isSuccess);

	void onFinish(int bannerId, boolean isChecked, boolean isList);
}
