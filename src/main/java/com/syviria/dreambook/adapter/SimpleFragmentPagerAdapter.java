/*
 * A pager adapter whose pages come from the fragment list given to it. Each page's title is looked
 * up by position in a fixed table of three strings. getTabView inflates a custom tab layout
 * showing that title.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.R;

import java.util.List;

/**
 * The message centre's pages (letters, replies, notices) with a tab view each: its name and a red
 * dot for new messages.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by position, in the order letter, reply, notice. A fourth fragment would make
     * getPageTitle throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] TAB_NAMES = {R.string.message_tab_letter, R.string.message_tab_reply,
            R.string.message_tab_notice};

    private Context context;
    private List<Fragment> fragments;

    public SimpleFragmentPagerAdapter(FragmentManager fm, Context context, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TAB_NAMES[position]);
    }

    public View getTabView(int position) {
        // Inflated without a parent, so the layout's root params are not applied; the caller
        // attaches the view to a tab.
        View view = LayoutInflater.from(context).inflate(R.layout.message_center_tab_item, null);
        TextView name = (TextView) view.findViewById(R.id.tab_name);
        name.setText(getPageTitle(position));
        return view;
    }
}
