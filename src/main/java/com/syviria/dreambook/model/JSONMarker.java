package com.syviria.dreambook.model;

import java.util.ArrayList;

/**
 * The buttons a marker JSON file (MarkerParser) places on a page.
 */
public class JSONMarker {

	private ArrayList<Button3D> mButton3Ds = new ArrayList<Button3D>();

	public void pushButton3D(Button3D button3D) {
		mButton3Ds.add(button3D);
	}

	public ArrayList<Button3D> getButton3Ds() {
		return mButton3Ds;
	}
}
