/*
 * Version record: name, numeric code and a force flag.
 */
package com.soltaro.bingoplus.objects;

public class bingo_Version {
    public String version = "";
    public int version_code = 0;
    public boolean force = false;
    public bingo_Version() {
    }
}
