/*
 * Leaderboard row built from a bingo_User, copying identity, chips and win and loss counts and
 * deriving a non-negative point score.
 */
package com.soltaro.bingoplus.objects;

public class bingo_Rank {
    public String rank_user_id = "";
    public String rank_username = "";
    public String rank_photoURL = "";
    public String rank_countryId = "";
    public int rank_index = 0;
    public int rank_chips = 0;
    public int rank_points = 0;
    public int rank_won = 0;
    public int rank_lost = 0;

    public bingo_Rank(bingo_User user) {
        rank_user_id = user.user_id;
        rank_username = user.username;
        rank_photoURL = user.user_photoURL;
        // Users who hide their picture get an empty photo URL on the board.
        if (user.user_isHidePic) {
            rank_photoURL = "";
        }
        rank_countryId = user.user_countryID;
        rank_won = user.user_victoryGameCount;
        rank_lost = user.user_loseGameCount;
        rank_index = 0;
        rank_chips = user.user_chip;
        // Wins count 100, cinkos 10 and losses minus 60. For 5 wins, 3 cinkos and 2 losses that is
        // 500 + 30 - 120 = 410. One loss alone gives -60, which the next line clamps to 0.
        rank_points = user.user_victoryGameCount * 100 + user.user_cinkoCount * 10 - user.user_loseGameCount * 60;
        if (rank_points < 0) rank_points = 0;
    }

    public int getRank_chips() {
        return rank_chips;
    }

    public int getRank_points() {
        return rank_points;
    }
}
