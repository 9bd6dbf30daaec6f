/*
 * Reads and writes the export settings through the preferences object that PreferenceUtils
 * returns, with one getter and one setter per key. Each getter gives its default when the key is
 * unset: duration 4, fps 15, frame size 0, and false for loop, include-initial and don't-show.
 */
package com.calroren.facemorphing;

import android.content.Context;
import android.content.SharedPreferences;

import app.morph.PreferenceUtils;

/**
 * The older MP4 parameters dialog's accessors, over the same preferences and keys as the video
 * parameters dialog; only "don't show again" is its own.
 */
public abstract class Prefs {
    /**
     * Every accessor goes through here, so all the keys live in one preferences object.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceUtils.getPrefs(context);
    }

    public static int getMp4Duration(Context context) {
        return prefs(context).getInt("Videoduration", 4);
    }

    public static void setMp4Duration(Context context, int value) {
        // apply changes the in-memory value at once and writes to disk in the background, so a
        // getter right after sees the new value.
        prefs(context).edit().putInt("Videoduration", value).apply();
    }

    public static int getMp4Fps(Context context) {
        return prefs(context).getInt("Videofps", 15);
    }

    public static void setMp4Fps(Context context, int value) {
        prefs(context).edit().putInt("Videofps", value).apply();
    }

    public static int getMp4FS(Context context) {
        return prefs(context).getInt("framesize", 0);
    }

    public static void setMp4FS(Context context, int value) {
        prefs(context).edit().putInt("framesize", value).apply();
    }

    public static boolean getMp4Loop(Context context) {
        return prefs(context).getBoolean("Videoloop", false);
    }

    public static void setMp4Loop(Context context, boolean value) {
        prefs(context).edit().putBoolean("Videoloop", value).apply();
    }

    public static boolean getIncludeInitial(Context context) {
        return prefs(context).getBoolean("include_initial", false);
    }

    public static void setIncludeInitial(Context context, boolean value) {
        prefs(context).edit().putBoolean("include_initial", value).apply();
    }

    public static boolean getMp4Dontshow(Context context) {
        return prefs(context).getBoolean("mp4_dontshow", false);
    }

    public static void setMp4Dontshow(Context context, boolean value) {
        prefs(context).edit().putBoolean("mp4_dontshow", value).apply();
    }
}
