/*
 * Serves a fixed array of fragments to a pager: each position indexes the array directly and the
 * page count is the array's length, so valid positions run from 0 to length minus 1.
 */
package com.evdevik.note.lyrics;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FragmentArrayPagerAdapter extends FragmentPagerAdapter {
    private Fragment[] fragments;

    public FragmentArrayPagerAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }
}
