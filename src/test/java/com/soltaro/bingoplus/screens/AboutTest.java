/*
 * Opens the about dialog from the lobby's bottom menu and checks its version text, the video it
 * loads and plays, the share chooser it starts and the store page it opens, which also dismisses
 * the dialog.
 */
package com.soltaro.bingoplus.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.soltaro.bingoplus.AppTestSupport;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 21, about: the dialog of the lobby's bottom menu with its video and version, share and rate. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
    }

    @Test
    public void videoVersionShareAndRate() {
        // A user is created first so the lobby has someone to load before the menu is used.
        AppTestSupport.newUser("fan", "fan@example.com", "secret12", 500, null);
        bingo_SaloonActivity lobby = Robolectric.buildActivity(bingo_SaloonActivity.class).setup().get();
        AppTestSupport.run(1000);
        // btn_faq opens the bottom menu, and lbl_about in that menu opens the dialog.
        lobby.findViewById(R.id.btn_faq).performClick();
        lobby.findViewById(R.id.lbl_about).performClick();
        AppTestSupport.run(0);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The label combines the version name and version code as "v:name(code)".
        assertEquals("v:1.0(1)", ((TextView) about.findViewById(R.id.lbl_version)).getText().toString());
        VideoView video = about.findViewById(R.id.videoView_about);
        // The video is the app's raw resource new_about, addressed by an android.resource URI
        // built from the package and the resource id.
        assertEquals("android.resource://com.soltaro.bingoplus/" + R.raw.new_about, shadowOf(video).getVideoURIString());
        // Robolectric never prepares media itself, so the test fires onPrepared and then checks
        // that the dialog's listener started playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());

        about.findViewById(R.id.img_share).performClick();
        Intent chooser = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(lobby.getString(R.string.share_text)));

        about.findViewById(R.id.img_like).performClick();
        Intent store = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.soltaro.bingoplus", store.getDataString());
        // Rating is the one action checked to close the dialog.
        assertFalse(about.isShowing());
    }
}
