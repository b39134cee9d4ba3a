/*
 * Small result carrier pairing a description and an amount with a flag saying whether the event
 * happened.
 */
package com.soltaro.bingoplus.objects;

public class bingo_ReturnObject {
    public int amount = 0;
    public String description = "";
    public boolean isHappen = false;
    public bingo_ReturnObject(String description, int amount, boolean isHappen) {
        this.amount = amount;
        this.description = description;
        this.isHappen = isHappen;
    }
    public bingo_ReturnObject() {
    }
}
