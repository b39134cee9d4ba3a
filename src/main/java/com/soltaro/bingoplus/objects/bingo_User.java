/*
 * Full user profile: identity, locale country, chips, game statistics, social lists, gift limit,
 * penalty, invite and purchase state, and online times. The no-argument constructor keeps the
 * field defaults, with active_game left null. The Context constructor fills country and date
 * fields from the device locale and seeds the gift limit and an empty active game map. Identity
 * comparison goes by user_id alone.
 */
package com.soltaro.bingoplus.objects;

import android.content.Context;

import com.google.firebase.Timestamp;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public  class bingo_User {
    public String username = "";
    public String user_name = "";
    public String user_surname = "";
    public String user_country = "";
    public String user_countryID = "";
    public String user_email = "";
    public int user_chip = 0;
    public int user_type = 0;
    public String user_id = "";
    public String user_password = "";
    public String user_photoURL = "";
    public int user_playGameCount = 0;
    public int user_victoryGameCount = 0;
    public int user_loseGameCount = 0;
    public String user_token = "";
    public String user_saloon = "1";
    public String user_facebookID = "";
    public String user_info = "";
    public boolean user_isonline = false;
    public HashMap<String,Object> active_game = null;
    public int user_public_type = 0;
    public String user_created_date = "";
    public String user_last_online_date = "";
    /**
     * Evaluated at construction by both constructors, so every new user gets the interval current
     * at that moment.
     */
    public long user_created_time = bingo_Utils.getNew_interval();


    /**
     * Every list starts empty rather than null, so callers can add entries without a null check.
     */
    public List<String> user_friendsArray = new ArrayList<>();
    public List<String> user_invitedArray = new ArrayList<>();
    public List<String> user_inviteMeArray = new ArrayList<>();
    public List<String> user_blockArray = new ArrayList<>();
    public List<String> user_blockMeArray = new ArrayList<>();
    public List<String> user_chatListArray = new ArrayList<>();

    public String user_gameInvite = "";
    public String user_activeGameID = "";
    public String user_inGame = "";

    public long user_rewardTime = 0;
    public long user_onlineTime = 0;
    public boolean user_gameTooltipShown = false;
    public boolean user_saloonTooltipShown = false;
    public boolean user_isHidePic = false;
    public HashMap<String,Object> user_giftLimit = new HashMap<>();
    public String user_device = "Android";
    public int user_penaltyType = 0;
    public int user_penaltyCount = 0;
    public long user_penaltyStartTime = 0;
    public long user_inviteOff = 0;
    public int user_inviteOff_type = 0;
    public int user_slotRights = 0;
    public String user_slotDate = "";
    public long user_timeDevice = 0;
    public Timestamp user_timeStampServer = null;
    public String user_purchaseType = "";
    public long user_purchaseTime = 0;
    public String user_searchString = "";
    public int user_inviteDailyLimit = 0;
    public String user_inviteDailyDate = "";
    public int user_cinkoCount = 0;
    public int user_status = 0;

    public bingo_User() {
    }

    /**
     * Country code and display name come from the configuration locale. The dates use
     * bingo_Utils.getCurrentDate with the pattern "dd MM/yyyy" for creation and "ddMMyyyy" for the
     * gift date.
     */
    public bingo_User(Context context) {
        String countryCode = context.getResources().getConfiguration().locale.getCountry();
        String countryName = context.getResources().getConfiguration().locale.getDisplayCountry();
        user_created_date = bingo_Utils.getCurrentDate("dd MM/yyyy",(new Date()));
        user_country = countryName;
        user_countryID = countryCode;
        user_isonline = true;
        String dateVal = bingo_Utils.getCurrentDate("ddMMyyyy",(new Date()));

        // Double-brace initialization creates an anonymous HashMap subclass that keeps a reference
        // to this bingo_User. Both counters start at 100 as boxed ints, dated today.
        user_giftLimit = new HashMap<String,Object>() {{
            put("DateVal",dateVal);
            put("GiftConst",100);
            put("GiftVal",100);
        }};
        // Unlike the no-argument constructor, which leaves active_game null, this one sets an
        // empty map.
        active_game = new HashMap<>();
    }

    /**
     * This overload takes a bingo_User rather than Object, so it is chosen only when the
     * argument's static type is bingo_User. It matches on user_id, and a null argument fails
     * instanceof and returns false.
     */
    public boolean equals(bingo_User object) {
        if(object instanceof bingo_User) {
            return user_id.equals(object.user_id);
        }
        return false;
    }

    public int getUser_chip() {
        return user_chip;
    }

    public String getUser_id() {
        return user_id;
    }
}
