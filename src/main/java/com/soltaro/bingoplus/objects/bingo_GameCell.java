/*
 * One bingo card cell: its label, numeric value and a hidden flag.
 */
package com.soltaro.bingoplus.objects;

public class bingo_GameCell {
    public String number = "";
    public int num_value = 0;
    public boolean isHidden = false;
    public bingo_GameCell() {
    }
}
