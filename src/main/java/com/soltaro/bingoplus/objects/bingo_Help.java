/*
 * Serializable help entry filled from either faq_ keys or how_ keys, so both kinds share one type.
 */
package com.soltaro.bingoplus.objects;

import java.util.HashMap;

public class bingo_Help implements java.io.Serializable {
    public int faq_id = 0;
    public String faq_question = "";
    public String faq_answer = "";
    public String faq_photo = "";
    public String faq_media = "";

    public bingo_Help(HashMap<String,Object> dictionary) {
        // faq_id arrives as a Long and is narrowed with intValue. A missing key throws
        // NullPointerException.
        faq_id = ((Long)dictionary.get("faq_id")).intValue();
        faq_question = (String)dictionary.get("faq_question");
        faq_answer = (String)dictionary.get("faq_answer");
        faq_photo = (String)dictionary.get("faq_photo");
        faq_media = (String)dictionary.get("faq_media");
    }
    /**
     * This overload reads the how_ keys. howKeys only selects it and its value is never read.
     * how_id is parsed from a String, so non-numeric text throws NumberFormatException.
     */
    public bingo_Help(HashMap<String,Object> dictionary,int howKeys) {
        faq_id = Integer.parseInt((String)dictionary.get("how_id"));
        faq_question = (String)dictionary.get("how_question");
        faq_answer = (String)dictionary.get("how_answer");
        faq_photo = (String)dictionary.get("how_photo");
        faq_media = (String)dictionary.get("how_media");
    }
}
