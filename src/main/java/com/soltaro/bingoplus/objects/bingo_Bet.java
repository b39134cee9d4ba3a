/*
 * Plain holder for a bet at a desk: creator, amount, value, value type (default 10), index and
 * result. It also has three string lists for accepting, opposing and exiting entries, each
 * starting empty.
 */
package com.soltaro.bingoplus.objects;

import java.util.ArrayList;
import java.util.List;

public class bingo_Bet {
    public String bet_deskId = "";
    public String bet_id = "";
    public String bet_createrUser = "";
    public String bet_accept = "";
    public String bet_opposite = "";
    public int bet_amount = 0;
    public int bet_value = 0;
    public int bet_valueType = 10;
    public int bet_index = 0;
    public String bet_exit = "";
    public String bet_createdName = "";
    public int bet_result = 0;


    public List<String> arr_betAccept = new ArrayList<>();
    public List<String> arr_betOpposite = new ArrayList<>();
    public List<String> arr_betExit = new ArrayList<>();

}
