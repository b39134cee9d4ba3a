/*
 * Holds one advice message from a user and its later answer, with send and answer times and a
 * device that defaults to Android.
 */
package com.soltaro.bingoplus.objects;

public class bingo_Advice {
    public String advice_userID = "";
    public String advice_date = "";
    public String advice_message = "";
    public long advice_time = 0L;
    public String advice_device = "Android";
    public boolean advice_isAnswerChecked = false;
    public String advice_answer = "";
    public long advice_answer_time = 0;

    public bingo_Advice() {
    }
}
