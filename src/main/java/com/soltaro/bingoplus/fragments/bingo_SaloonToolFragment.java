/*
 * Runs a ten-step guided tour over the saloon screen. A ViewPager supplies the steps, and a row of
 * dot images mirrors the current page. Each selected page highlights one region of the layout and
 * puts its hint text in one of four side labels. Page changes from the previous and next buttons
 * or from swipes reach onPageSelected, which updates the dots and calls changeBackGround, and that
 * method first blanks every region through setDefault. The isInitial flag, kept in the fragment
 * arguments, decides whether the tour opens behind a start message and whether its last page
 * offers to start a game or loops back to the first page, while closing and game start are handed
 * to the hosting bingo_SaloonActivity.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_CustomPagerAdapter;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;

/**
 * Acts as its own page-change and click listener, so the pager callbacks and the button handler
 * share the view fields below, which are only set once onCreateView has run.
 */
public class bingo_SaloonToolFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private LinearLayout pager_indicator;
    private bingo_CustomPagerAdapter mAdapter;
    /**
     * One indicator image per pager page, rebuilt by setPageViewIndicator; dotsCount is its length
     * and bounds the loop in onPageSelected.
     */
    private ImageView[] dots;
    private int dotsCount;
    ViewPager mViewPager;
    /**
     * Ten entries handed to the pager adapter; changeBackGround gives each position from 0 to 9
     * its own step.
     */
    int[] mResources = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    Button btn_previous;
    Button btn_next;
    FrameLayout frame_a, frame_b, frame_c, frame_d, frame_1, frame_2, frame_3, frame_4, frame_pageController;
    LinearLayout linear_purchase, linear_middle, linear_logo, linear_main, linear_startMessage;
    TextView lbl_left, lbl_right, lbl_up, lbl_bottom, lbl_message, lbl_close;
    Button btn_close, btn_start;
    /**
     * True for a first-run tour: it opens on the start message, and its last page leads to
     * starting a game instead of looping.
     */
    boolean isInitial;
    /**
     * Host activity, cast in onCreateView; it receives the close and start-game requests.
     */
    bingo_SaloonActivity saloonActivity;

    /**
     * Used by the framework to recreate the fragment; isInitial is then restored from the saved
     * arguments in onCreate.
     */
    public bingo_SaloonToolFragment() {
    }

    /**
     * Stores the flag both in the field and in the arguments, so it survives a recreation in which
     * this constructor is not called.
     */
    public bingo_SaloonToolFragment(boolean isInitial) {
        this.isInitial = isInitial;
        Bundle args = new Bundle();
        args.putBoolean("isInitial", isInitial);
        setArguments(args);
    }

    /**
     * Creates the tour in first-run mode.
     */
    public static bingo_SaloonToolFragment newInstance(String param1, String param2) {
        bingo_SaloonToolFragment fragment = new bingo_SaloonToolFragment(true);
        Bundle args = new Bundle();
        args.putBoolean("isInitial", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException if no arguments were set, so an instance
        // built with the empty constructor needs setArguments before it is added; the field value
        // is only a fallback when the key is absent.
        isInitial = requireArguments().getBoolean("isInitial", isInitial);
    }

    /**
     * Rebuilds the dot row from scratch, and removeAllViews keeps a second call, as on the looping
     * last page, from doubling the row. It needs mAdapter and pager_indicator assigned and at
     * least one page, since dots[0] is marked selected at the end.
     */
    private void setPageViewIndicator() {
        Log.d("###setPageViewIndicator", " : called");
        dotsCount = mAdapter.getCount();
        dots = new ImageView[dotsCount];
        pager_indicator.removeAllViews();
        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(getActivity());
            dots[i].setImageResource(R.drawable.nonselecteditem_dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 4 px on each side of every dot.
            params.setMargins(4, 0, 4, 0);
            pager_indicator.addView(dots[i], params);
        }

        dots[0].setImageResource(R.drawable.selecteditem_dot);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bingo_saloon_tool, container, false);
        linear_startMessage = view.findViewById(R.id.linear_startMessage);

        // Throws ClassCastException if any other activity hosts the fragment.
        saloonActivity = (bingo_SaloonActivity) getActivity();

        mViewPager = view.findViewById(R.id.viewpager);
        pager_indicator = view.findViewById(R.id.viewPagerCountDots);

        btn_previous = view.findViewById(R.id.btn_previous);
        btn_next = view.findViewById(R.id.btn_next);

        mAdapter = new bingo_CustomPagerAdapter(getActivity(), mResources);
        mViewPager.setAdapter(mAdapter);
        // This runs before the listener is attached, so it triggers no onPageSelected; the first
        // highlight comes from changeBackGround(0) below or from the start button.
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);
        // Must run before any page change, because onPageSelected indexes into dots.
        setPageViewIndicator();

        btn_previous.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        linear_purchase = view.findViewById(R.id.linear_purchase);

        frame_a = view.findViewById(R.id.frame_a);
        frame_b = view.findViewById(R.id.frame_b);
        frame_c = view.findViewById(R.id.frame_c);
        frame_d = view.findViewById(R.id.frame_d);
        frame_1 = view.findViewById(R.id.frame_1);
        frame_2 = view.findViewById(R.id.frame_2);
        frame_3 = view.findViewById(R.id.frame_3);
        frame_4 = view.findViewById(R.id.frame_4);

        linear_middle = view.findViewById(R.id.linear_middle);
        linear_logo = view.findViewById(R.id.linear_logo);

        btn_close = view.findViewById(R.id.btn_close);

        frame_pageController = view.findViewById(R.id.frame_pageController);
        linear_main = view.findViewById(R.id.linear_main);

        lbl_message = view.findViewById(R.id.lbl_message);
        lbl_close = view.findViewById(R.id.lbl_close);
        btn_start = view.findViewById(R.id.btn_start);

        btn_start.setOnClickListener(this);
        lbl_close.setOnClickListener(this);
        btn_close.setOnClickListener(this);

        lbl_left = view.findViewById(R.id.lbl_left);
        lbl_right = view.findViewById(R.id.lbl_right);
        lbl_up = view.findViewById(R.id.lbl_up);
        lbl_bottom = view.findViewById(R.id.lbl_bottom);



        // A first run shows only the start message; otherwise the tour starts at once on page 0
        // with the close label shown.
        if (isInitial) {
            linear_startMessage.setVisibility(View.VISIBLE);
        } else {
            linear_startMessage.setVisibility(View.GONE);
            linear_main.setVisibility(View.VISIBLE);
            frame_pageController.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            lbl_close.setVisibility(View.VISIBLE);
            changeBackGround(0);

        }


        // Applies the layout for the current orientation to the freshly inflated views.
        checkLayouts();
        return view;
    }

    /**
     * Resets all nine highlightable regions to plain black and clears the four hint labels, so a
     * step leaves no highlight or text behind from the one before.
     */
    private void setDefault() {
        linear_purchase.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_a.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_b.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_c.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_d.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_3.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));
        frame_4.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tool_black));

        lbl_right.setText("");
        lbl_left.setText("");
        lbl_up.setText("");
        lbl_bottom.setText("");
    }

    /**
     * Highlights the region for a page and fills its hint label after clearing everything through
     * setDefault. Example: position 3 gives frame_3 the rounded highlight and puts the
     * tool_saloon5 text in lbl_bottom. Position 0 uses the top label, positions 1 to 4 the bottom
     * label and 5 to 8 the left label; lbl_right is only ever cleared, and a position outside 0 to
     * 9 leaves every region at its default.
     */
    private void changeBackGround(int position) {
        setDefault();
        switch (position) {
            case 0:
                linear_purchase.setBackgroundResource(R.drawable.corner_tool);
                lbl_up.setText(getActivity().getString(R.string.tool_saloon1));

                break;

            case 1:
                frame_1.setBackgroundResource(R.drawable.corner_tool);
                lbl_bottom.setText(getActivity().getString(R.string.tool_saloon3));
                break;

            case 2:
                frame_2.setBackgroundResource(R.drawable.corner_tool);
                lbl_bottom.setText(getActivity().getString(R.string.tool_saloon4));

                break;


            case 3:
                frame_3.setBackgroundResource(R.drawable.corner_tool);
                lbl_bottom.setText(getActivity().getString(R.string.tool_saloon5));

                break;

            case 4:
                frame_4.setBackgroundResource(R.drawable.corner_tool);
                lbl_bottom.setText(getActivity().getString(R.string.tool_saloon6));

                break;

            case 5:
                frame_a.setBackgroundResource(R.drawable.corner_tool);
                lbl_left.setText(getActivity().getString(R.string.tool_saloon7));

                break;


            case 6:
                frame_b.setBackgroundResource(R.drawable.corner_tool);
                lbl_left.setText(getActivity().getString(R.string.tool_saloon8));

                break;

            case 7:
                frame_c.setBackgroundResource(R.drawable.corner_tool);
                lbl_left.setText(getActivity().getString(R.string.tool_saloon9));

                break;


            case 8:
                frame_d.setBackgroundResource(R.drawable.corner_tool);
                lbl_left.setText(getActivity().getString(R.string.tool_saloon10));

                break;


            case 9:
                // last page: show the start message on first run, otherwise restart the tour
                if (isInitial) {
                    // Hides the whole tour so only the start message remains, now offering the
                    // start-game text; a tap on btn_start then starts the game, as long as
                    // lbl_close is visible from the earlier tap that opened the tour.
                    linear_main.setVisibility(View.GONE);
                    frame_pageController.setVisibility(View.GONE);
                    mViewPager.setVisibility(View.GONE);
                    linear_startMessage.setVisibility(View.VISIBLE);
                    lbl_message.setText(getActivity().getString(R.string.tool_saloon_start_game));
                    btn_start.setText(getActivity().getString(R.string.start_game));
                } else {
                    // Rebuilding the dots moves the indicator back to the first dot before the
                    // pager jumps back, and the recursive call ends because case 0 does not
                    // recurse.
                    setPageViewIndicator();
                    mViewPager.setCurrentItem(0);
                    changeBackGround(0);
                }
                break;


        }
    }

    @Override
    public void onClick(View v) {
        // The previous and next buttons only move the pager; the onPageSelected call that follows
        // does the highlighting.
        if (v.getId() == R.id.btn_previous) {
            if (mViewPager.getCurrentItem() > 0) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }

        } else if (v.getId() == R.id.btn_next) {
            // ViewPager clamps the index to its last page, so on the last page this tap changes
            // nothing.
            if (mViewPager.getCurrentItem() < 10) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        } else if (v.getId() == R.id.btn_start) {
            // The visibility of lbl_close serves as the state here. While it is gone, a tap opens
            // the tour at page 0; once the tour has shown it, the same button asks the activity to
            // start the game.
            if (lbl_close.getVisibility() == View.GONE) {
                linear_startMessage.setVisibility(View.GONE);
                linear_main.setVisibility(View.VISIBLE);
                frame_pageController.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                lbl_close.setVisibility(View.VISIBLE);
                changeBackGround(0);
            } else {
                //start the game
                saloonActivity.startGameByTool();
            }
        } else if (v.getId() == R.id.lbl_close) {
            // Returns from the start message to the tour. The highlight is set directly because
            // setCurrentItem fires onPageSelected only when the page actually changes.
            linear_main.setVisibility(View.VISIBLE);
            frame_pageController.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            linear_startMessage.setVisibility(View.GONE);
            changeBackGround(0);
            mViewPager.setCurrentItem(0);

        } else if (v.getId() == R.id.btn_close) {
            // Leaves closing to the activity and passes the first-run flag along.
            saloonActivity.closeTool(isInitial);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Called for swipes and for setCurrentItem. It clears every dot, marks the one at position and
     * then applies that page's highlight, so position must be below dotsCount.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d("###onPageSelected, pos ", String.valueOf(position));
        for (int i = 0; i < dotsCount; i++) {
            dots[i].setImageResource(R.drawable.nonselecteditem_dot);
        }
        dots[position].setImageResource(R.drawable.selecteditem_dot);

        changeBackGround(position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Stacks the two rows vertically in portrait and side by side in any other orientation.
     */
    private void checkLayouts() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            linear_middle.setOrientation(LinearLayout.VERTICAL);
            linear_logo.setOrientation(LinearLayout.VERTICAL);
        } else {
            linear_middle.setOrientation(LinearLayout.HORIZONTAL);
            linear_logo.setOrientation(LinearLayout.HORIZONTAL);
        }

    }

    /**
     * Reached when a configuration change is delivered without recreating the fragment; the views
     * stay inflated, so only their orientations are reapplied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkLayouts();

    }
}
