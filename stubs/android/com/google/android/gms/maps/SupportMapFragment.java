// Stand-in for Google Maps' SupportMapFragment: a support Fragment with a plain view that holds a GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap(inflater.getContext());
		}
		return new FrameLayout(inflater.getContext());
	}

	/** The map, or null before the view is made. */
	public GoogleMap getMap() {
		return map;
	}
}
