/*
 * One contact-form message with its answer, built empty or from a map.
 */
package com.soltaro.bingoplus.objects;

import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.HashMap;

public class bingo_Contact {
    public String contact_id = "";
    public long contact_answer_time = 0;
    public long contact_time = 0;
    public long contact_type = 0;
    public String contact_userID = "";
    public String contact_answer = "";
    public String contact_message = "";
    public String contact_file = "";
    /**
     * The three time and type fields go through bingo_Utils.convertToLong. The four strings are
     * cast directly, so a missing key sets that field to null instead of keeping "". A non-String
     * value throws ClassCastException.
     */
    public bingo_Contact(HashMap<String,Object> dictionary) {
        contact_answer_time = bingo_Utils.convertToLong(dictionary.get("contact_answer_time"));
        contact_time = bingo_Utils.convertToLong(dictionary.get("contact_time"));
        contact_type = bingo_Utils.convertToLong(dictionary.get("contact_type"));
        contact_id = (String)dictionary.get("contact_id");
        contact_userID = (String)dictionary.get("contact_userID");
        contact_answer = (String)dictionary.get("contact_answer");
        contact_message = (String)dictionary.get("contact_message");
        contact_file = (String)dictionary.get("contact_file");
    }
    public bingo_Contact() {
    }
}
