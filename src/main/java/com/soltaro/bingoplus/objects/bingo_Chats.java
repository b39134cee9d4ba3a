/*
 * Groups one conversation: the other user, messages keyed in a map, creation and update times, a
 * type and a typing flag.
 */
package com.soltaro.bingoplus.objects;

import java.util.Map;

public class bingo_Chats {
    public bingo_User chats_user = null;
    public Map<String,bingo_ChatDictionary> chats_chat = null;
    public long chats_createDate = 0;
    public long chats_updatdeDate = 0;
    public int chats_type = 0;
    public boolean isTyping = false;
    public long getChats_updatdeDate() {
        return chats_updatdeDate;
    }
}
