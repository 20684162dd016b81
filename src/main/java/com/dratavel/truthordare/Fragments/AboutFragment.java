/*
 * Inflates the about layout and makes its back button pop the activity's support back stack, which
 * returns to the screen shown before the About transaction was added.
 */
package com.dratavel.truthordare.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavel.truthordare.R;

/**
 * About screen opened from Settings on the back stack. Back pops it.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        rootView.findViewById(R.id.aboutBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return rootView;
    }
}
