package com.soltaro.bingoplus.multi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_GameActivity;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_User;
import com.soltaro.bingoplus.utils.bingo_Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MultiProbeTest {
    static void log(String m) { try { java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/multi-probe.log"), (m + "\n").getBytes(), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); } catch (Exception e) { } }
    static void anims(android.view.View v, String ind) {
        if (v.getAnimation() != null) log("ANIM " + v + " " + v.getAnimation() + " " + v.getAnimation().getRepeatCount());
        if (v instanceof android.view.ViewGroup) { android.view.ViewGroup g = (android.view.ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) anims(g.getChildAt(i), ind + " "); }
    }
    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    @Test
    public void probe() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PUS", Context.MODE_PRIVATE).edit().putInt("musicIsOn", 0).commit();
        bingo_User u = AppTestSupport.newUser("alice", "alice@example.com", "secret1", 1500, null);
        bingo_Game game = new bingo_Game();
        game.game_id = "IDTEST";
        game.game_type = 1;
        game.game_admin = u.user_id;
        game.game_creator = u.user_id;
        game.game_saloon = "1";
        game.game_bet = 100;
        game.game_totalChip = 100;
        game.game_autoPilot = 3;
        game.game_numbers = bingo_Utils.getGameNumbers(33);
        game.game_numbers_remain = game.game_numbers;
        game.game_isAlive = 1;
        game.game_cpu_numbers = bingo_Utils.cpuGameNumbers(0, 0);
        game.game_createTime = bingo_Utils.getNew_interval();
        FirebaseFirestore.getInstance().collection("bingo_desks").document(game.game_id).set(game);
        Map<String, Object> active = new HashMap<>();
        active.put("desk_numbers", bingo_Utils.getUserNumbers(33));
        active.put("game_index", 0);
        active.put("game_id", game.game_id);
        active.put("game_creator", u.user_id);
        Map<String, Object> map = new HashMap<>();
        map.put("user_activeGameID", game.game_id);
        map.put("active_game", active);
        FirebaseFirestore.getInstance().collection("bingo_users").document(u.user_id).update(map);
        AppTestSupport.run(0);
        log("start");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bingo_GameActivity.class);
        intent.putExtra("game_id", game.game_id);
        intent.putExtra("game_type", game.game_type);
        intent.putExtra("game_creator", game.game_creator);
        org.robolectric.android.controller.ActivityController<bingo_GameActivity> c = Robolectric.buildActivity(bingo_GameActivity.class, intent).create().start().postCreate(null).resume();
        bingo_GameActivity g = c.get();
        anims(g.getWindow().getDecorView(), "");
        log("resumed");
        for (Object f : g.getSupportFragmentManager().getFragments()) log("F " + f);
        c.visible();
        log("visible");
        anims(g.getWindow().getDecorView(), "");
        log("built");
        VideoView v = g.findViewById(R.id.videoView_animation);
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        AppTestSupport.run(2000);
        log("FRAGS " + g.getSupportFragmentManager().getFragments());
        ListView all = g.findViewById(R.id.list_allUser);
        log("ALL " + (all == null ? null : all.getCount()));
        log("DB " + FirebaseFirestore.getInstance().collection("bingo_desks").document("IDTEST").get().getResult().getData());
        android.view.View ok = g.findViewById(R.id.btn_ok);
        log("OK " + ok.isEnabled() + " " + ok.isShown());
    }
}
