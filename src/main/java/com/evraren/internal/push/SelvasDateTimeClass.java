/*
 * Holds either an absolute local date and time or a delay in seconds, and turns it into an
 * epoch-millisecond trigger time. A delay of zero or more always wins over the date fields.
 * Callers set the fields, check isInValid, then read getSettingTime.
 */
package com.evraren.internal.push;

import java.util.Calendar;

public class SelvasDateTimeClass {
    private static final String TAG = "SelvasDateTimeClass";

    private int mYear = -1;
    private int mMonth = -1;
    private int mDay = -1;

    private int mHour = -1;
    private int mMinute = -1;

    private int mAfterTime = -1;

    public void setYear(int year) {
        mYear = year;
    }

    public void setMonth(int month) {
        mMonth = month - 1;   // Month is 0 based so subtract 1
    }

    public void setDay(int day) {
        mDay = day;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public void setAfterTime(int afterTime) {
        mAfterTime = afterTime;
    }

    public Long getSettingTime() {
        Calendar calendar = Calendar.getInstance();
        Long setTime;
        if (mAfterTime < 0) {
            // Seconds and milliseconds are not reset here, so they keep the current clock's
            // values. For example, calling at 10:15:42.300 gives a target of mHour:mMinute:42.300.
            calendar.set(mYear, mMonth, mDay, mHour, mMinute);
            setTime = calendar.getTimeInMillis();
        } else {
            calendar.add(Calendar.SECOND, mAfterTime);
            setTime = calendar.getTimeInMillis();
        }

        return setTime;
    }

    public boolean isInValid() {
        // With a delay the date fields are ignored; otherwise any field left at -1 is invalid.
        // Because the month is stored 0-based, setMonth(0) stores -1 and also counts as invalid.
        if (mAfterTime <= -1) {
            return ((mYear <= -1) || (mMonth <= -1) || (mDay <= -1) || (mHour <= -1) || (mMinute <= -1));
        }
        return false;
    }

    @Override
    public String toString() {
        return "afterTime:" + mAfterTime + "  //  year:" + mYear + " / month:" + mMonth + " / day:" + mDay + " / hours:" + mHour + " / minute:" + mMinute;
    }
}
