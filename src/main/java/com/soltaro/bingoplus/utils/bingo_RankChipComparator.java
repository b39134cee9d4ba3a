/*
 * Comparator for sorting ranks by chip count, highest first.
 */
package com.soltaro.bingoplus.utils;

import com.soltaro.bingoplus.objects.bingo_Rank;

import java.util.Comparator;

/**
 * Orders ranks by chips, most first.
 */
public class bingo_RankChipComparator implements Comparator<bingo_Rank> {
    @Override
    public int compare(bingo_Rank rank1, bingo_Rank rank2) {
        // Swapping the arguments reverses the order: 500 chips sorts before 200.
        return Integer.compare(rank2.getRank_chips(), rank1.getRank_chips());
    }
}
