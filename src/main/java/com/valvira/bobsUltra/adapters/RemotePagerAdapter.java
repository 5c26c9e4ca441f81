package com.valvira.bobsUltra.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.valvira.bobsUltra.utility.FragmentListener;
import com.valvira.bobsUltra.views.fragments.LiftFragment;
import com.valvira.bobsUltra.views.fragments.MassageFragment;

/**
 * Page 0 is the lift remote, page 1 the massage remote. The listener is handed on in
 * instantiateItem, so a page that the pager restores instead of creating gets it too.
 */
public class RemotePagerAdapter extends FragmentPagerAdapter {

    private final FragmentListener listener;

    public RemotePagerAdapter(FragmentManager fm, FragmentListener listener) {
        super(fm);
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new LiftFragment() : new MassageFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object page = super.instantiateItem(container, position);
        // Any page that is not a LiftFragment is cast to MassageFragment, so a third kind of page
        // would throw ClassCastException here.
        if (page instanceof LiftFragment)
            ((LiftFragment) page).setListener(listener);
        else
            ((MassageFragment) page).setListener(listener);
        return page;
    }

    @Override
    public int getCount() {
        // Must match getItem, which gives a massage page for every position other than 0.
        return 2;
    }
}
