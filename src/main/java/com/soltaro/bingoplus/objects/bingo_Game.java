/*
 * Holds the state of one bingo game table: players, bet and chip totals, flags kept as int (public
 * and assistant default to 1), and drawn, remaining and CPU numbers stored as strings. It also
 * records winners per stage, creation and timing values. Sorting uses game_initial_time so that
 * games with later initial times come first. Both the getter and the setter of that field feed the
 * comparison.
 */
package com.soltaro.bingoplus.objects;

public class bingo_Game implements Comparable{
    public int game_playerCount = 0;
    public String game_id = "";
    public int  game_bet = 0;
    public int  game_totalChip = 0;
    public int  game_isPublic = 1;
    public int  game_hasAssistant = 1;
    public int  game_type = 0;
    public int  game_speed = 0;
    public String  game_numbers = "";
    public String  game_numbers_out = "";
    public String  game_numbers_remain = "";
    public String  game_chat = "";
    public String  game_creator = "";
    public String  game_admin = "";
    public int  game_isAlive = 0;
    public String  game_cpu_numbers = "";
    public String  game_saloon = "";
    public String  game_createDate = "";
    public long game_createTime = 0;
    public int  game_totalPlayers = 0;
    public String  game_cinko1 = "";
    public String  game_cinko2 = "";
    public String  game_cinko3 = "";
    public String  game_cinko4 = "";
    public String  game_bingo = "";
    public String  game_prepare_bet = "";
    public int  game_autoPilot = 0;
    public boolean  game_adminChangeEnabled = false;
    public long game_next_timeInterval = 0;
    public long game_initial_time = 0;
    public String  game_bet_numbers = "";
    public bingo_Game() {
    }

    /**
     * Orders later game_initial_time first. For example, this at 100 and the other at 300 gives
     * 1, placing the other ahead.
     */
    @Override
    public int compareTo(Object other) {
        // The other object must be a bingo_Game or the cast throws ClassCastException.
        // Long.compare is used instead of subtracting the times, so large values cannot overflow
        // the int result.
        long otherTime = ((bingo_Game) other).getGame_initial_time();
        return Long.compare(otherTime, this.game_initial_time);
    }

    /**
     * compareTo reads the other game's time through this getter.
     */
    public long getGame_initial_time() {
        return game_initial_time;
    }

    public void setGame_initial_time(long game_initial_time) {
        this.game_initial_time = game_initial_time;
    }
}
