/*
 * One kind of statistics event. The enums in SelvasStatisticsV2Constants implement it, and
 * SelvasStatisticsV2Log.Builder reads it: getString gives the event action, getType the event type
 * tag (null for custom columns), getLog a fresh object for the event's fields, isInstant whether
 * the log is sent at once, and isFullLog whether every field is written or only the changed ones.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONObject;

public interface ISelvasStatisticsV2Type {
    String getString();

    JSONObject getLog();

    String getType();

    boolean isInstant();

    boolean isFullLog();
}
