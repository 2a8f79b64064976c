package com.syviria.dreambook.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.syviria.dreambook.R;

/**
 * Fragment whose layout holds a Toolbar with the id toolbar; subclasses use it after
 * super.onViewCreated.
 */
public class ToolbarFragment extends Fragment {

    protected Toolbar toolbar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    }
}
