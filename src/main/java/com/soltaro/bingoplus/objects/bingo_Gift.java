/*
 * Daily gift limit record with a date value and two counters, built empty or from a map.
 */
package com.soltaro.bingoplus.objects;

import java.util.HashMap;

public class bingo_Gift {
    public String DateVal = "";
    public long GiftConst = 0;
    public long GiftVal = 0;
    public bingo_Gift(HashMap<String,Object> dictionary) {
        DateVal = (String)dictionary.get("DateVal");
        // Both counters are cast to Long, so a stored Integer or a missing entry throws instead of
        // converting.
        GiftConst = (Long)dictionary.get("GiftConst");
        GiftVal = (Long)dictionary.get("GiftVal");
    }
    public bingo_Gift() {
    }
}
