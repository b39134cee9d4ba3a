package com.soltaro.bingoplus;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.soltaro.bingoplus.main.bingo_HomeActivity;
import com.soltaro.bingoplus.main.bingo_WellcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1, start: a fresh start shows the splash, then Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
    }

    @Test
    public void freshStartComesToHome() {
        Activity splash = Robolectric.buildActivity(bingo_WellcomeActivity.class).setup().get();
        AppTestSupport.run(3000);
        assertTrue(splash.isFinishing());
        AppTestSupport.follow(splash, bingo_HomeActivity.class);
    }
}
