/*
 * Runs a step-by-step game tutorial built from a ViewPager, a row of dot indicators and
 * highlighted frames on a sketch of the game screen. Selecting a page resets every frame to
 * tool_black, clears both captions, then highlights one frame and sets one caption. Position 6
 * instead hides the pager and shows a start message. The shared start flag splits btn_start: the
 * first press shows the tour from step 0, and later presses ask bingo_GameActivity to open the
 * game. dots and dotsCount are built once in onCreateView and read by onPageSelected.
 */
package com.soltaro.bingoplus.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_CustomPagerAdapter;
import com.soltaro.bingoplus.main.bingo_GameActivity;

public class bingo_GameToolFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener{

    ViewPager mViewPager;

    /**
     * One indicator per adapter page. The index equals the page position, so onPageSelected
     * indexes it directly.
     */
    private ImageView[] dots;
    private int dotsCount;

    private LinearLayout pager_indicator;
    private bingo_CustomPagerAdapter mAdapter;

    /**
     * Seven entries passed to bingo_CustomPagerAdapter; changeBackGround has one case for each
     * position 0 to 6.
     */
    int[] mResources = {1,1,1,1,1,1,1};
    Button btn_previous;
    Button btn_next;

    LinearLayout linear_main;
    LinearLayout linear_startMessage;

    Button btn_start;
    TextView lbl_message;
    FrameLayout frame_pageController;

    FrameLayout frame_bet;
    FrameLayout frame_play;
    FrameLayout frame_setting;
    FrameLayout frame_buttons;
    FrameLayout frame_bingo;
    FrameLayout frame_balls;
    LinearLayout linear_text;

    TextView lbl_up;
    TextView lbl_bottom;

    /**
     * False until the first btn_start press; after that, btn_start opens the game instead of the
     * tour.
     */
    boolean start = false;

    /**
     * Returns a new fragment with an empty arguments Bundle.
     */
    public static bingo_GameToolFragment newInstance(String param1, String param2) {
        bingo_GameToolFragment fragment = new bingo_GameToolFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Adds one unselected dot per adapter page to pager_indicator, with 4-pixel side margins. It
     * then marks dot 0 as selected to match setCurrentItem(0). It needs mAdapter set and at least
     * one page, since dots[0] is read.
     */
    private void setPageViewIndicator() {

        Log.d("###setPageViewIndicator", " : called");
        dotsCount = mAdapter.getCount();
        dots = new ImageView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {

            dots[i] = new ImageView(getActivity());
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(4, 0, 4, 0);

            pager_indicator.addView(dots[i], params);
        }

        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bingo_game_tool,container,false);

        mViewPager = v.findViewById(R.id.viewpager);
        pager_indicator = v.findViewById(R.id.viewPagerCountDots);
        btn_previous = v.findViewById(R.id.btn_previous);
        btn_next = v.findViewById(R.id.btn_next);

        mAdapter = new bingo_CustomPagerAdapter(getActivity(), mResources);

        mViewPager.setAdapter(mAdapter);
        // The page listener is attached after this call, so onPageSelected does not run for the
        // first page and the frames keep their layout defaults until a page changes or start is
        // pressed.
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);

        frame_bet = v.findViewById(R.id.frame_bet);
        frame_play = v.findViewById(R.id.frame_play);
        frame_setting = v.findViewById(R.id.frame_setting);
        frame_buttons = v.findViewById(R.id.frame_buttons);
        frame_bingo = v.findViewById(R.id.frame_bingo);
        frame_balls = v.findViewById(R.id.frame_balls);
        linear_text = v.findViewById(R.id.linear_text);

        frame_pageController = v.findViewById(R.id.frame_pageController);
        linear_main = v.findViewById(R.id.linear_main);
        linear_startMessage = v.findViewById(R.id.linear_startMessage);
        lbl_message = v.findViewById(R.id.lbl_message);
        btn_start  = v.findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);

        lbl_up = v.findViewById(R.id.lbl_up);
        lbl_bottom = v.findViewById(R.id.lbl_bottom);

        // Must run after mAdapter is assigned, because it sizes the dot array from the adapter's
        // count.
        setPageViewIndicator();

        btn_previous.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        // Applies the orientation for the current configuration once all views are found.
        checkLayouts();
        return v;
    }

    /**
     * Returns all six highlight frames to tool_black and clears both captions, so only the frame
     * chosen next looks selected.
     */
    private void setDefault(){
        frame_bet.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_play.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_setting.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_buttons.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_bingo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_balls.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));

        lbl_up.setText("");
        lbl_bottom.setText("");
    }

    /**
     * Maps each page to a frame. Positions 0 to 2 (play, setting, bet) use the bottom caption, and
     * 3 to 5 (bingo, buttons, balls) use the top caption. Example: pos 4 blacks out every frame,
     * gives frame_buttons the corner_tool background and puts tool_game5 in lbl_up. Positions
     * outside 0 to 6 only reset.
     */
    private void changeBackGround(int pos) {
        setDefault();
        switch (pos){
            case 0:
                frame_play.setBackgroundResource(R.drawable.corner_tool);
                lbl_bottom.setText(getActivity().getString(R.string.tool_game1));
                break;
            case 1:
                frame_setting.setBackgroundResource(R.drawable.corner_tool);
                lbl_bottom.setText(getActivity().getString(R.string.tool_game2));
                break;
            case 2:
                frame_bet.setBackgroundResource(R.drawable.corner_tool);
                lbl_bottom.setText(getActivity().getString(R.string.tool_game3));
                break;
            case 3:
                frame_bingo.setBackgroundResource(R.drawable.corner_tool);
                lbl_up.setText(getActivity().getString(R.string.tool_game4));
                break;
            case 4:
                frame_buttons.setBackgroundResource(R.drawable.corner_tool);
                lbl_up.setText(getActivity().getString(R.string.tool_game5));
                break;
            case 5:
                frame_balls.setBackgroundResource(R.drawable.corner_tool);
                lbl_up.setText(getActivity().getString(R.string.tool_gam6));
                break;
            // The last page ends the tour: the pager and frames are hidden and the start message
            // returns. If start is already true, the next press opens the game; otherwise it
            // restarts the tour.
            case 6:
                linear_main.setVisibility(View.GONE);
                frame_pageController.setVisibility(View.GONE);
                mViewPager.setVisibility(View.GONE);
                linear_startMessage.setVisibility(View.VISIBLE);
                lbl_message.setText(getActivity().getString(R.string.tool_game_start_game));
                btn_start.setText(getActivity().getString(R.string.start_open));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_previous){
            // Stays on page 0 rather than moving below it.
            if (mViewPager.getCurrentItem() > 0){
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        }else if (v.getId() == R.id.btn_next){
            // Moves forward while the current index is under itemNumber + 4, that is 10.
            int itemNumber = 6;
            if (mViewPager.getCurrentItem() < itemNumber + 4){
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        }else if (v.getId() == R.id.btn_start){
            // The first press flips start, so every later press goes to openGameByTool.
            if (!start){
                start = true;
                linear_startMessage.setVisibility(View.GONE);
                linear_main.setVisibility(View.VISIBLE);
                frame_pageController.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                // Highlights step 0 directly, because showing the pager does not fire
                // onPageSelected.
                changeBackGround(0);
            }else{
                ((bingo_GameActivity)getActivity()).openGameByTool();
            }
        }else if (v.getId() == R.id.lbl_close){
            // Returns to the tour from step 0: the pager and frames are shown, the message is
            // hidden and page 0 is selected.
            linear_main.setVisibility(View.VISIBLE);
            frame_pageController.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            linear_startMessage.setVisibility(View.GONE);
            changeBackGround(0);
            mViewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        Log.d("###onPageSelected, pos ", String.valueOf(position));
        // Clears every dot, then marks the one at position. This relies on position staying below
        // dotsCount.
        for (int i = 0; i < dotsCount; i++) {
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }

        dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
        // Applies the frame highlight and caption for the newly selected step.
        changeBackGround(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Android calls this only when the host handles orientation changes itself instead of
        // being recreated.
        super.onConfigurationChanged(newConfig);
        checkLayouts();
    }

    /**
     * Portrait stacks both the main area and the text row vertically; any other orientation lays
     * them out horizontally.
     */
    private void checkLayouts() {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.d("port","");
            linear_main.setOrientation(LinearLayout.VERTICAL);
            linear_text.setOrientation(LinearLayout.VERTICAL);
        }else{
            Log.d("land","");
            linear_main.setOrientation(LinearLayout.HORIZONTAL);
            linear_text.setOrientation(LinearLayout.HORIZONTAL);
        }
    }
}
