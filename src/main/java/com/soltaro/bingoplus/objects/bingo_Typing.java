/*
 * Carries only a conversation typing flag.
 */
package com.soltaro.bingoplus.objects;

public class bingo_Typing {
    public boolean convo_is_typing = false;
    public bingo_Typing() {
    }
}
