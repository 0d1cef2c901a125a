/*
 * An event or banner page (SelvasEventListPage, SelvasEventPopupPage) that is built hidden while
 * its WebView loads. setVisibility(true, delay) shows the content and hides the progress bar,
 * false does the reverse; delay counts 150 ms steps where the page supports it.
 */
package com.evraren.internal.event;

public interface ISelvasEventPage {
	void setVisibility(boolean isVisible, int delay);
}
