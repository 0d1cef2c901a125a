/*
 * Notification light settings for pushes: colour (ARGB) and the on and off times in ms, applied
 * to Notification.ledARGB, ledOnMS and ledOffMS. A new instance holds the same values that
 * SelvasNotiInfoClass falls back to for a missing key: -1 (white), 1 and 2.
 */
package com.evraren.internal.push;

public class SelvasPushLEDConf {
    int ledARGB = -1;
    int ledOn = 1;
    int ledOff = 2;

    public SelvasPushLEDConf() {
    }

    public void setLedArgb(int ledArgb) {
        ledARGB = ledArgb;
    }

    public void setLedOn(int ledOn) {
        this.ledOn = ledOn;
    }

    public void setLedOff(int ledOff) {
        this.ledOff = ledOff;
    }
}
