/*
 * One chat message record, either empty or read from a map, with sender, receiver, text, date,
 * read flag and a time used for sorting. ASCENDING_COMPARATOR puts older messages first, and
 * compare puts newer ones first.
 */
package com.soltaro.bingoplus.objects;

import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.Comparator;
import java.util.HashMap;

public class bingo_ChatDictionary implements Comparable<bingo_ChatDictionary> {
    public long chat_time = 0;
    public long chat_type = 0;
    public boolean chat_isread = false;
    public String chat_id = "";
    public String chat_sender = "";
    public String chat_sender_name = "";
    public String chat_reciver = "";
    public String chat_message = "";
    public String chat_date = "";
    public bingo_ChatDictionary() {
    }
    /**
     * Time and type pass through bingo_Utils.convertToLong. The other fields are cast directly, so
     * an absent string key leaves null in place of the "" default. An absent chat_isread throws
     * when it is unboxed.
     */
    public bingo_ChatDictionary(HashMap<String,Object> dictionary) {
        chat_time = bingo_Utils.convertToLong(dictionary.get("chat_time"));
        chat_type = bingo_Utils.convertToLong(dictionary.get("chat_type"));
        chat_isread = (boolean)dictionary.get("chat_isread");
        chat_id = (String)dictionary.get("chat_id");
        chat_sender = (String)dictionary.get("chat_sender");
        chat_reciver = (String)dictionary.get("chat_reciver");
        chat_message = (String)dictionary.get("chat_message");
        chat_date = (String)dictionary.get("chat_date");
        chat_sender_name = (String)dictionary.get("chat_sender_name");
    }

    @Override
    public int compareTo(bingo_ChatDictionary chatDictionary) {
        return 0;
    }

    /**
     * Sorts by chat_time ascending. For example, c1 at 5 and c2 at 9 gives -1, so c1 comes first.
     */
    public static final Comparator<bingo_ChatDictionary> ASCENDING_COMPARATOR = new Comparator<bingo_ChatDictionary>() {
        @Override
        public int compare(bingo_ChatDictionary c1, bingo_ChatDictionary c2) {
            return Long.compare(c1.chat_time, c2.chat_time);
        }
    };


    /**
     * Orders newer chat_time first. For example, c1 at 5 and c2 at 9 gives 1, so c1 sorts after
     * c2.
     */
    public int compare(bingo_ChatDictionary c1, bingo_ChatDictionary c2) {
        return Long.compare(c2.chat_time, c1.chat_time);
    }
}
