/*
 * Keeps the player's settings and saved game values as key/value pairs in one private
 * SharedPreferences file named "PUS", through static getters and setters that each open the file
 * anew. Most of them go through the static context field, which must be set before they can do
 * anything: until then getters return fixed fallbacks and setters drop the value without storing
 * it. The hard-level setter and the methods after it take a Context argument instead and use it
 * without a null test. Each setter writes a single key and commits it before returning, so a
 * getter called afterwards sees the new value.
 */
package com.soltaro.bingoplus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

public class bingo_SharedHelper {
    /**
     * Must be assigned from outside before any static-context method can read or write, since
     * nothing in this class sets it; isPortrait also casts it to Activity.
     */
    public static Context context;

    /**
     * Removes every key in the file at once, so afterwards each getter falls back to its default,
     * for example getTermAccept to false and getLimitBet to 1000. Context must already be set,
     * since this method does not test it.
     */
    public static void clearSharedHelper() {
        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Hard-wired to false, independent of anything stored in the preferences.
     */
    public static boolean isTest() {
        return false;
    }

    /**
     * =====================================================================
     * get user chip
     */
    public static int getUserChip() {
        // The catch covers a failing lookup, such as the ClassCastException getInt throws when the
        // key holds a non-int value; the method then falls through to the final return of 0.
        try {
            if (context == null)
                return 0;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("userChip", 0);
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * =====================================================================
     * set user chip
     */
    public static void setUserChip(int chip) {
        // Without a context the new count is discarded and nothing is persisted.
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("userChip", chip);
        // commit writes synchronously on the calling thread, and its boolean success result is not
        // checked here or in any other setter.
        editor.commit();
    }

    /**
     * =====================================================================
     * get friend type
     */
    public static int getFriendType() {
        try {
            // With no context this returns -1, while a missing key or a failed read returns 0, so
            // -1 only arises when context is unset.
            if (context == null)
                return -1;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("friendType", 0);
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * =====================================================================
     * set friend type
     */
    public static void setFriendType(int type) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("friendType", type);
        editor.commit();
    }

    /**
     * =======================================================================
     * get screen orientation
     */
    public static boolean isPortrait() {
        if (context == null)
            return false;

        // Reads the default display size through the context's WindowManager; the cast requires
        // context to be an Activity here, otherwise a ClassCastException is thrown.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The comparison is strict: a display 1080 wide and 1920 high counts as portrait, while a
        // square one of 1000 by 1000 counts as not portrait.
        if (dm.heightPixels > dm.widthPixels)
            return true;

        return false;
    }

    /**
     * =======================================================================
     * get saved friend id
     */
    public static String getSavedFriend() {
        // An empty string comes back both when no context is set and when no friend id was saved,
        // so the result alone does not separate these cases.
        if (context == null)
            return "";

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        return prefs.getString("friend_id", "");
    }

    /**
     * =======================================================================
     * save friend id
     */
    public static void setSavedFriend(String sId) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null makes putString remove the key, so getSavedFriend then returns the empty
        // default.
        editor.putString("friend_id", sId);
        editor.commit();
    }

    /**
     * =======================================================================
     * get speech setting
     */
    public static int isSpeechOn() {
        // Settings such as this one are stored as ints rather than booleans; 1 is returned on
        // every fallback path, so a fresh install with no "speech" key reads 1.
        try {
            if (context == null)
                return 1;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("speech", 1);
        } catch (Exception e) {
        }

        return 1;
    }

    /**
     * =======================================================================
     * set speech setting
     */
    public static void setSpeechOn(int value) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("speech", value);
        editor.commit();
    }

    /**
     * =======================================================================
     * get sound setting
     */
    public static int isSoundOn() {
        // Follows the same pattern as isSpeechOn under the key "sounds", which setSoundsOn writes:
        // 1 when context is null, the key is missing or the read fails.
        try {
            if (context == null)
                return 1;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("sounds", 1);
        } catch (Exception e) {
        }

        return 1;
    }

    /**
     * =======================================================================
     * set sound setting
     */
    public static void setSoundsOn(int value) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sounds", value);
        editor.commit();
    }

    /**
     * =======================================================================
     * get users shown setting
     */
    public static int isUsersShown() {
        // Key "userShown", written by setUserShown; 1 on every fallback path.
        try {
            if (context == null)
                return 1;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("userShown", 1);
        } catch (Exception e) {
        }

        return 1;
    }

    /**
     * =======================================================================
     * set users shown setting
     */
    public static void setUserShown(int value) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("userShown", value);
        editor.commit();
    }

    /**
     * =======================================================================
     * set music volume
     */
    public static void setMusicVolume(int value) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("musicVolume", value);
        editor.commit();
    }

    /**
     * =======================================================================
     * get music volume
     */
    public static int getMusicVolume() {
        try {
            // An unset context yields 1 here, whereas a missing key or a failed read yields 50, so
            // the result before initialisation differs from that of a fresh install.
            if (context == null)
                return 1;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("musicVolume", 50);
        } catch (Exception e) {
        }

        return 50;
    }

    /**
     * =======================================================================
     * set music on
     */
    public static void setMusicOn(int value) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("musicIsOn", value);
        editor.commit();
    }

    /**
     * =======================================================================
     * get music on
     */
    public static int getMusicOn() {
        // Key "musicIsOn", shared with setMusicOn; 1 on every fallback path.
        try {
            if (context == null)
                return 1;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("musicIsOn", 1);
        } catch (Exception e) {
        }

        return 1;
    }

    /**
     * =======================================================================
     * set chat on
     */
    public static void setChatOn(int value) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("chatIsOn", value);
        editor.commit();
    }

    /**
     * =======================================================================
     * get chat on
     */
    public static int getChatOn() {
        // Key "chatIsOn", shared with setChatOn; 1 on every fallback path.
        try {
            if (context == null)
                return 1;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("chatIsOn", 1);
        } catch (Exception e) {
        }

        return 1;
    }

    /**
     * =======================================================================
     * get accepted term or not
     */
    public static boolean getTermAccept() {
        // Terms count as not accepted until setTermAccept(true) has been committed; a missing
        // context or key both give false. There is no try block here, so a non-boolean value under
        // TERM_ACCEPT throws ClassCastException to the caller.
        if (context == null)
            return false;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);

        return prefs.getBoolean("TERM_ACCEPT", false);
    }

    /**
     * =======================================================================
     * set accepted term or not
     */
    public static void setTermAccept(boolean b) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("TERM_ACCEPT", b);
        editor.commit();
    }

    /**
     * =======================================================================
     * get saved game chat
     */
    public static String getGameChat() {
        if (context == null)
            return "";

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        // Only one chat string is held: setGameSavedChat replaces the previous text entirely
        // rather than appending to it.
        return prefs.getString("GAME_CHAT", "");
    }

    /**
     * =======================================================================
     * save game chat
     */
    public static void setGameSavedChat(String sChat) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GAME_CHAT", sChat);
        editor.commit();
    }

    /**
     * =======================================================================
     * get static version
     */
    public static int getStaticVersion() {
        // Returns 0 when nothing has been stored, when context is unset, and when the read fails,
        // so these three cases look the same to a caller.
        try {
            if (context == null)
                return 0;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("STATIC_VERSION", 0);
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * =======================================================================
     * save static version
     */
    public static void setStaticVersion(int v) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("STATIC_VERSION", v);
        editor.commit();
    }

    /**
     * =======================================================================
     * set difference time
     */
    public static void setServerTimeDifference(Long diff) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // diff is a boxed Long that putLong unboxes, so passing null throws a NullPointerException
        // before the value is stored.
        editor.putLong("DIFFERENCE_TIME", diff);
        editor.commit();
    }

    /**
     * =======================================================================
     * get difference time
     */
    public static long getServerTimeDifference() {
        try {
            if (context == null)
                return 0;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            // A stored difference survives restarts because it lives in the preferences file;
            // until one is saved the result is 0.
            return prefs.getLong("DIFFERENCE_TIME", 0);
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * =======================================================================
     * set bingo hard level
     */
    public static void setBingoFoxHardLevel(Context context, int nHardLevel) {
        // Writes through the context argument, which shadows the static field, while
        // getBingoFoxHardLevel reads through the static field; both open the same private "PUS"
        // file, so the value round-trips when both contexts belong to this app. A null argument
        // throws here because nothing tests it.
        SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("BINGOFOX_HARDLEVEL", nHardLevel);
        editor.commit();
    }

    /**
     * =======================================================================
     * get bingo hard level
     */
    public static int getBingoFoxHardLevel() {
        try {
            if (context == null)
                return 0;

            SharedPreferences prefs = context.getSharedPreferences("PUS", Context.MODE_PRIVATE);
            return prefs.getInt("BINGOFOX_HARDLEVEL", 0);
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * =======================================================================
     * get search string
     */
    public static String getSearchString(Context c) {
        // Uses only the Context argument, which must not be null; the static field is not
        // consulted. A missing key gives an empty string.
        SharedPreferences prefs = c.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        return prefs.getString("SEARCH_STRING", "");
    }

    /**
     * set search string
     */
    public static void setSearchString(Context c, String s) {
        SharedPreferences prefs = c.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SEARCH_STRING", s);
        editor.commit();
    }

    /**
     * =======================================================================
     * get update link
     */
    public static String getLinkUpdate(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        // Key LINK_UPDATE; an empty string until setLinkUpdate has stored a value.
        return prefs.getString("LINK_UPDATE", "");
    }

    /**
     * set update link
     */
    public static void setLinkUpdate(Context c, String s) {
        SharedPreferences prefs = c.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LINK_UPDATE", s);
        editor.commit();
    }

    /**
     * =======================================================================
     * set bet limit
     */
    public static void setLimitBet(Context c, int numBet) {
        // Stored under LIMIT_BET; until a value is saved, getLimitBet reports 1000.
        SharedPreferences prefs = c.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LIMIT_BET", numBet);
        editor.commit();
    }

    public static int getLimitBet(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        return prefs.getInt("LIMIT_BET", 1000);
    }

    /**
     * The player limit goes under the key COUNT_PLAYER, not a key matching the method name, so any
     * code reading the file directly must use that key.
     */
    public static void setLimitPlayer(Context c, int limitPlayer) {
        SharedPreferences prefs = c.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("COUNT_PLAYER", limitPlayer);
        editor.commit();
    }

    public static int getLimitPlayer(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("PUS", Context.MODE_PRIVATE);
        // Falls back to 10 when no limit was saved; like the other Context-taking getters it has
        // no try block, so a non-int value under the key throws ClassCastException.
        return prefs.getInt("COUNT_PLAYER", 10);
    }

}
