/*
 * Inflates helpview2 as this fragment's whole view, holding no state, arguments or listeners.
 */
package com.syviria.dreambook.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;

/**
 * Page 2 of the first-run guide: one picture.
 */
public class NavigationFragment2 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The false flag leaves attaching to the fragment manager, which adds the returned view
		// itself.
		return inflater.inflate(R.layout.helpview2, container, false);
	}
}
