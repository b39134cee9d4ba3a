/*
 * Record of a user complaint: who reported whom, both names, a type, a date and a time.
 */
package com.soltaro.bingoplus.objects;

public class bingo_Report {
    public String report_date = "";
    public String report_toUserId = "";
    public String report_complainant = "";
    public String report_toUserName = "";
    public String report_complainantName = "";
    public int report_type = 0;
    public long report_time = 0;

    public bingo_Report() {
    }
}
