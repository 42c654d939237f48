// Stand-in for Google Play services' SupportMapFragment: a support-library fragment showing an
// empty light panel, with one GoogleMap that keeps what it is given.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	/**
	 * Public and without arguments so that a layout's fragment tag can create it.
	 */
	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE8));
		return view;
	}

	/**
	 * @return this fragment's map, the same one on every call; never null
	 */
	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
