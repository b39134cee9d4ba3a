/*
 * Bet slot state, either default or read from a key-value map. The four counters go through
 * bingo_Utils.convertToInt, and an existence flag is also read.
 */
package com.soltaro.bingoplus.objects;

import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.Map;

public class bingo_BetObject {

    public bingo_BetObject() {
    }

    public bingo_BetObject(Map<String, Object> header) {
        this.bet_count = bingo_Utils.convertToInt(header.get("bet_count"));
        this.bet_index = bingo_Utils.convertToInt(header.get("bet_index"));
        this.bet_type = bingo_Utils.convertToInt(header.get("bet_type"));
        this.bet_amount = bingo_Utils.convertToInt(header.get("bet_amount"));
        // The cast unboxes the value, so a missing entry throws NullPointerException and a
        // non-Boolean value throws ClassCastException.
        this.bet_exist = (boolean)header.get("bet_exist");
    }

    public int bet_count = 0;
    public int bet_index = 0;
    public int bet_type = 0;
    public int bet_amount = 0;
    public boolean bet_exist = false;
}
