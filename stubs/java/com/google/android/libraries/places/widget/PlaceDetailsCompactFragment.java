// Stand-in for the Places UI kit's compact place-details fragment (not served): shows the place image it is given.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.internal.zzow;

public class PlaceDetailsCompactFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ImageView(inflater.getContext());
    }

    public final View requireView() {
        View view = getView();
        if (view == null) throw new IllegalStateException("Fragment " + this + " has no view");
        return view;
    }

    void updateImage(zzow image) {
        ((ImageView) requireView()).setImageBitmap(image.bitmap);
    }
}
