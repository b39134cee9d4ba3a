package com.soltaro.bingoplus.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows a content view as a popover inside a parent view group. The popover covers the whole
 * parent, so its background colour dims what lies beneath, and places the content beside a
 * rectangle given in window coordinates. A tap outside the content dismisses it.
 */
public class bingo_PopoverView extends FrameLayout {
    // Sides of the rectangle the content may take; callers pass 15 for any side.
    private static final int    SIDE_BELOW          =   1;
    private static final int    SIDE_ABOVE          =   2;
    private static final int    SIDE_RIGHT          =   4;
    private static final int    SIDE_LEFT           =   8;
    private static final int    SIDE_ANY            =   15;
    private static final int    ANIMATION_DURATION  =   200;

    private View        contentView;
    private Point       contentSize     =   new Point(0, 0);
    private boolean     isDismissing    =   false;
    private boolean     touchOutside    =   false;

    public bingo_PopoverView(Context context, View content) {
        super(context);
        contentView = content;
        setClickable(true);
    }

    /**
     * A width or height of 0 or less, or more than the parent holds, takes all the parent allows.
     */
    public void setContentSizeForViewInPopover(Point size) {
        contentSize = new Point(size.x, size.y);
    }

    /**
     * The view's rectangle in window coordinates.
     */
    public static Rect getFrameForView(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public void showPopoverFromRectInViewGroup(ViewGroup parent, Rect rect, int arrowDirections, boolean animated) {
        // The popover fills the parent inside its padding; the rectangle is moved into that frame.
        int[] parentLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        Rect from = new Rect(rect);
        from.offset(-parentLocation[0] - parent.getPaddingLeft(), -parentLocation[1] - parent.getPaddingTop());

        int width = Math.max(0, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
        int height = Math.max(0, parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom());

        int contentWidth = contentSize.x;
        if (contentWidth <= 0 || contentWidth > width) {
            contentWidth = width;
        }
        int contentHeight = contentSize.y;
        if (contentHeight <= 0 || contentHeight > height) {
            contentHeight = height;
        }

        int sides = arrowDirections & SIDE_ANY;
        if (sides == 0) {
            sides = SIDE_ANY;
        }
        int side = chooseSide(sides, from, width, height, contentWidth, contentHeight);

        int left;
        int top;
        if (side == SIDE_BELOW || side == SIDE_ABOVE) {
            left = from.centerX() - contentWidth / 2;
            top = side == SIDE_BELOW ? from.bottom : from.top - contentHeight;
        }
        else {
            left = side == SIDE_RIGHT ? from.right : from.left - contentWidth;
            top = from.centerY() - contentHeight / 2;
        }
        left = Math.max(0, Math.min(left, width - contentWidth));
        top = Math.max(0, Math.min(top, height - contentHeight));

        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        LayoutParams contentParams = new LayoutParams(contentWidth, contentHeight, Gravity.LEFT | Gravity.TOP);
        contentParams.leftMargin = left;
        contentParams.topMargin = top;
        addView(contentView, contentParams);

        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (animated) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(ANIMATION_DURATION);
        }
    }

    /**
     * The first allowed side, in the order below, above, right, left, where the content fits;
     * if it fits on none, the allowed side with the most room.
     */
    private int chooseSide(int sides, Rect from, int width, int height, int contentWidth, int contentHeight) {
        int[] order = {SIDE_BELOW, SIDE_ABOVE, SIDE_RIGHT, SIDE_LEFT};
        int best = 0;
        int bestRoom = Integer.MIN_VALUE;
        for (int side : order) {
            if ((sides & side) == 0) {
                continue;
            }
            int room;
            int needed;
            if (side == SIDE_BELOW) {
                room = height - from.bottom;
                needed = contentHeight;
            }
            else if (side == SIDE_ABOVE) {
                room = from.top;
                needed = contentHeight;
            }
            else if (side == SIDE_RIGHT) {
                room = width - from.right;
                needed = contentWidth;
            }
            else {
                room = from.left;
                needed = contentWidth;
            }
            if (room >= needed) {
                return side;
            }
            if (room - needed > bestRoom) {
                bestRoom = room - needed;
                best = side;
            }
        }
        return best;
    }

    /**
     * Removes the popover from its parent; the name is spelled so by its callers.
     */
    public void dismissPopover(boolean animated) {
        if (isDismissing || getParent() == null) {
            return;
        }
        isDismissing = true;
        if (animated) {
            animate().cancel();
            animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeFromParent();
                }
            });
        }
        else {
            removeFromParent();
        }
    }

    private void removeFromParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the content does not handle reach here too, so only a touch that starts and
        // ends outside the content dismisses. All touches are taken, so nothing beneath gets them.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchOutside = !isOnContent(event);
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (touchOutside && !isOnContent(event)) {
                performClick();
                dismissPopover(true);
            }
            touchOutside = false;
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touchOutside = false;
        }
        return true;
    }

    private boolean isOnContent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        return x >= contentView.getLeft() && x < contentView.getRight()
                && y >= contentView.getTop() && y < contentView.getBottom();
    }
}
