/*
 * Comparator for sorting ranks by points, highest first.
 */
package com.soltaro.bingoplus.utils;

import com.soltaro.bingoplus.objects.bingo_Rank;

import java.util.Comparator;

/**
 * Orders ranks by points, most first.
 */
public class bingo_RankPointComparator implements Comparator<bingo_Rank> {
    @Override
    public int compare(bingo_Rank rank1, bingo_Rank rank2) {
        // Swapping the arguments reverses the order: 90 points sorts before 40.
        return Integer.compare(rank2.getRank_points(), rank1.getRank_points());
    }
}
