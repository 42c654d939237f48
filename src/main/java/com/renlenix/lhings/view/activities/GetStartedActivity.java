/*
 * Shows the tutorial as a swipeable pager, asking TutorialFragment.newInstance for one page per
 * position from 0 up to PAGES minus one.
 */
package com.renlenix.lhings.view.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlenix.lhings.R;
import com.renlenix.lhings.view.fragments.TutorialFragment;

/**
 * The tutorial: ten TutorialFragment pages to swipe through.
 */
public class GetStartedActivity extends SherlockFragmentActivity {

    /**
     * Page count; with 10, positions 0 through 9 reach TutorialFragment.newInstance.
     */
    private static final int PAGES = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_started_activity);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TutorialAdapter(getSupportFragmentManager()));
    }

    /**
     * Static, so it holds no reference to the activity; FragmentPagerAdapter keeps each created
     * page in the fragment manager, so getItem runs only for a page not yet made.
     */
    private static class TutorialAdapter extends FragmentPagerAdapter {

        public TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return PAGES;
        }
    }
}
