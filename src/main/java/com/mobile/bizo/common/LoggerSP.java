/*
 * Keeps a rolling log of timestamped lines in a named SharedPreferences file. Each entry is stored
 * under a key built from a counter, and the counter is saved alongside the entries so numbering
 * continues across instances. Writing entry n removes entry n - maxEntriesSize, so only the newest
 * entries stay stored.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoggerSP
{
    private static final String ENTRY_PREFIX = "LoggerSP_";
    private static final String LAST_ENTRY_ID_KEY = "lastEntryId";

    private String preferencesName;
    private Context context;
    private int lastEntryId;
    private int maxEntriesSize;
    private SimpleDateFormat simpleDateFormat;

    public LoggerSP(Context context, String preferencesName, int maxEntriesSize)
    {
        this.context = context;
        this.preferencesName = preferencesName;
        this.maxEntriesSize = maxEntriesSize;
        // Reads the stored counter, which is -1 when none exists, so the first log call writes
        // entry 0.
        this.lastEntryId = getLastEntryId();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    }

    private String getEntryKey(int entryId)
    {
        // Zero-pads the id to six digits; for example, id 42 gives LoggerSP_000042.
        return String.format(Locale.US, "%s%06d", ENTRY_PREFIX, entryId);
    }

    private SharedPreferences getSharedPreferences()
    {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private String getTimestamp()
    {
        return simpleDateFormat.format(new Date());
    }

    private void removeEntry(int entryId)
    {
        getSharedPreferences().edit().remove(getEntryKey(entryId)).apply();
    }

    private void setLastEntryId(int lastEntryId) {
        this.lastEntryId = lastEntryId;
        getSharedPreferences().edit().putInt(LAST_ENTRY_ID_KEY, lastEntryId).apply();
    }

    private String stackTraceToString(Throwable e) {
    	if (e == null)
    		return "";
    	
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        // Collapses each run of line breaks into a single tab, so a trace fits in one stored
        // value.
        return stackTrace.replaceAll("(\\r?\\n)+", "\t");
    }

    public int getLastEntryId()
    {
        return getSharedPreferences().getInt(LAST_ENTRY_ID_KEY, -1);
    }

    public synchronized void log(String str) {
        // The counter is advanced and saved before the entry is written. synchronized keeps two
        // calls on the same instance from using the same id.
        setLastEntryId(lastEntryId + 1);
        getSharedPreferences().edit().putString(getEntryKey(lastEntryId), getTimestamp() + " : " + str).apply();
        // With maxEntriesSize 100, writing entry 250 removes entry 150. While the id is still
        // below maxEntriesSize, the key to remove is negative, names no stored entry, and nothing
        // changes.
        removeEntry(lastEntryId - maxEntriesSize);
    }

    public synchronized void log(Throwable e) {
        // A null throwable concatenates to the text "null" followed by an empty trace.
        String logString = (e != null ? (e.getMessage() + "\t") : null) + stackTraceToString(e);
        log(logString);
    }
}
