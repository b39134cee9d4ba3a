/*
 * Holds one chat message as public fields that default to zero, false or empty strings, with a
 * getter for its timestamp.
 */
package com.soltaro.bingoplus.chat;

public class bingo_Chat {
    public long chat_time = 0;
    public long chat_type = 0;
    public boolean chat_isread = false;
    public String chat_id = "";
    public String chat_sender = "";
    public String chat_reciver = "";
    public String chat_message = "";
    public String chat_date = "";
    public String chat_user_info = "";
    public String chat_userId = "";

    public long getChat_time() {
        return chat_time;
    }
}
