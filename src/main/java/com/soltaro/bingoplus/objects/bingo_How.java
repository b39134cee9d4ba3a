/*
 * How-to entry read from a map with how_ keys.
 */
package com.soltaro.bingoplus.objects;

import java.util.HashMap;

public class bingo_How {
    public int how_id = 0;
    public String how_question = "";
    public String how_answer = "";
    public String how_photo = "";
    public String how_media = "";
    public bingo_How(HashMap<String,Object> dictionary) {
        // how_id is expected as a Long here, unlike the String that bingo_Help's how_ constructor
        // parses.
        how_id = ((Long)dictionary.get("how_id")).intValue();
        how_question = (String)dictionary.get("how_question");
        how_answer = (String)dictionary.get("how_answer");
        how_photo = (String)dictionary.get("how_photo");
        how_media = (String)dictionary.get("how_media");
    }
}
