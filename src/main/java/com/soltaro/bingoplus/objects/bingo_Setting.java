/*
 * Two-field setting holder: an android flag and an int level.
 */
package com.soltaro.bingoplus.objects;

public class bingo_Setting {
    public boolean android = false;
    public int hard = 0;

    public bingo_Setting() {
    }
}
