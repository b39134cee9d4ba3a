/*
 * Conversation list entry holding the last message, read and typing flags, dates, times and the
 * linked user. Its natural order puts the most recent convo_time first.
 */
package com.soltaro.bingoplus.objects;

public class bingo_Convo implements Comparable {
    public String convo_id = "";
    public String convo_last_message = "";
    public boolean convo_check_read = false;
    public boolean convo_isread = false;
    public String convo_date = "";
    public String convo_initial_date = "";
    public long convo_initial_time = 0;
    public long convo_time = 0;
    public long convo_type = 0;
    public boolean convo_is_typing = false;
    public String convo_user_id = "";
    public String convo_user_info = "";
    public String convo_message_sender = "";
    public String convo_search_string = "";
    public boolean convo_hide = false;
    public int convo_user_type = 0;
    /**
     * Each entry starts with its own new bingo_User, whose user_created_time is taken from
     * bingo_Utils.getNew_interval when the entry is built.
     */
    public bingo_User convo_user = new bingo_User();
    public bingo_Convo() {
    }

    public long get_convo_time() {
        return convo_time;
    }

    /**
     * Orders larger convo_time first. For example, this at 10 against another at 25 gives 1, so
     * the other sorts ahead.
     */
    @Override
    public int compareTo(Object other) {
        // The raw Comparable accepts any Object, but the cast throws ClassCastException unless the
        // other object is a bingo_Convo.
        long otherTime = ((bingo_Convo) other).get_convo_time();
        return Long.compare(otherTime, this.convo_time);
    }
}
