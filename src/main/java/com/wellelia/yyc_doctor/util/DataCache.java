/*
 * Keeps the singleton PersonalInfo in a private SharedPreferences file and resets it.
 * savePersonalInfoInCache writes each field under its own key, and readPersonalInfoFromCache reads
 * the same keys back. The read defaults (userId -1, other numbers 0, strings "") equal what
 * clearPersonalInfo sets, so an empty file gives the same state as a cleared one.
 * clearPersonalInfo changes only memory and deletePersonalInfoInCache changes only the file, so a
 * full logout calls both.
 */
package com.wellelia.yyc_doctor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellelia.yyc_doctor.info.PersonalInfo;

/**
 * Keeps the logged-in doctor (PersonalInfo) in the SharedPreferences "personal_info" so a login
 * survives a restart of the app.
 */
public class DataCache {

    /**
     * Shared by all four methods; the key names in save and read must stay identical, or a renamed
     * key silently reads back as its default.
     */
    private static final String PREFERENCES = "personal_info";

    /**
     * Writes every PersonalInfo field into the preferences.
     */
    public static void savePersonalInfoInCache(Context context) {
        PersonalInfo info = PersonalInfo.getInstance();
        // commit() writes to disk before returning, so a read right after this call sees the new
        // values.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt("userId", info.getUserId())
                .putInt("hid", info.getHid())
                .putInt("type", info.getType())
                .putInt("category", info.getCategory())
                .putInt("integral", info.getIntegral())
                .putInt("level", info.getLevel())
                .putInt("sex", info.getSex())
                .putString("name", info.getName())
                .putString("title", info.getTitle())
                .putString("phoneNumber", info.getPhoneNumber())
                .putString("photo", info.getPhoto())
                .putString("description", info.getDescription())
                .putString("birthday", info.getBirthday())
                .putString("workDay", info.getWorkDay())
                .putString("password", info.getPassword())
                .putString("rongToken", info.getRongToken())
                .commit();
    }

    /**
     * Restores PersonalInfo from the preferences; with nothing saved it stays logged out (-1).
     */
    public static void readPersonalInfoFromCache(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        PersonalInfo info = PersonalInfo.getInstance();
        // With no saved userId this yields -1, the same value clearPersonalInfo uses for "logged
        // out".
        info.setUserId(preferences.getInt("userId", -1));
        info.setHid(preferences.getInt("hid", 0));
        info.setType(preferences.getInt("type", 0));
        info.setCategory(preferences.getInt("category", 0));
        info.setIntegral(preferences.getInt("integral", 0));
        info.setLevel(preferences.getInt("level", 0));
        info.setSex(preferences.getInt("sex", 0));
        info.setName(preferences.getString("name", ""));
        info.setTitle(preferences.getString("title", ""));
        info.setPhoneNumber(preferences.getString("phoneNumber", ""));
        info.setPhoto(preferences.getString("photo", ""));
        info.setDescription(preferences.getString("description", ""));
        info.setBirthday(preferences.getString("birthday", ""));
        info.setWorkDay(preferences.getString("workDay", ""));
        info.setPassword(preferences.getString("password", ""));
        info.setRongToken(preferences.getString("rongToken", ""));
    }

    /**
     * Logs out in memory: userId -1, numbers 0, strings "".
     */
    public static void clearPersonalInfo() {
        PersonalInfo info = PersonalInfo.getInstance();
        info.setUserId(-1);
        info.setHid(0);
        info.setType(0);
        info.setCategory(0);
        info.setIntegral(0);
        info.setLevel(0);
        info.setSex(0);
        info.setName("");
        info.setTitle("");
        info.setPhoneNumber("");
        info.setPhoto("");
        info.setDescription("");
        info.setBirthday("");
        info.setWorkDay("");
        info.setPassword("");
        info.setRongToken("");
        // This flag is neither saved nor restored, so readPersonalInfoFromCache leaves it at
        // whatever value it already had.
        info.setConnectRongSuccess(false);
    }

    /**
     * Removes the saved copy.
     */
    public static void deletePersonalInfoInCache(Context context) {
        // Removes every key in the file, so the next readPersonalInfoFromCache falls back to the
        // logged-out defaults; the in-memory PersonalInfo is left untouched.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
