/*
 * App-wide settings: update link, level, ads flag, bet limit (default 1000) and user total
 * (default 10).
 */
package com.soltaro.bingoplus.objects;

public class bingo_Settings {
    public String link_update = "";
    public int level = 0;
    public boolean show_ads = false;
    public int limit_bet = 1000;
    public int total_user = 10;
    public bingo_Settings() {
    }
}
