/*
 * Supplies ViewPager pages, one per entry in the resources array. Each page is a freshly inflated
 * page_item layout, and the int values are not read: only the array length counts. instantiateItem
 * adds the view and returns it as the page key, isViewFromObject matches by identity, and
 * destroyItem removes that same view.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.soltaro.bingoplus.R;

public class bingo_CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    LayoutInflater mLayoutInflater;
    private int[] mResources;

    public bingo_CustomPagerAdapter(Context context, int[] resources) {
        mContext = context;
        // The inflater is fetched once here and reused by every instantiateItem call.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mResources = resources;
    }

    @Override
    public int getCount() {
        return mResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so a reference comparison
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = mLayoutInflater.inflate(R.layout.page_item, container, false);
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
