package com.soltaro.bingoplus.objects;

/**
 * Account deletion record. The device defaults to "Android", and both type fields default to 0.
 */
public class bingo_DeleteAccount {
    public String user_created_date = "";
    public String user_country = "";
    public String user_device = "Android";
    public int user_delete_reason_type = 0;
    public String user_delete_reason_message = "";
    public String user_deleted_date = "";
    public int user_type = 0;

    public bingo_DeleteAccount() {
    }
}
