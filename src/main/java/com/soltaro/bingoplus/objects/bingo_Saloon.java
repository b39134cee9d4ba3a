/*
 * Saloon (room) description: creator, name, image, active desk and user counts and public flag.
 */
package com.soltaro.bingoplus.objects;

public class bingo_Saloon {
    public String saloon_id = "";
    public String saloon_creator = "";
    public String saloon_name = "";
    public String saloon_image = "";
    public String saloon_creator_name = "";
    public long saloon_active_desk = 0;
    public long saloon_active_user = 0;
    public boolean saloon_isPublic = true;
    public bingo_Saloon() {
    }
}
