/*
 * Shows one bottle image chosen by its position and, when tapped, sends the main activity to the
 * play screen. newInstance stores the position in the fragment's arguments, onCreate reads it
 * back, and onCreateView maps it to a drawable. A tap switches the activity's pager and tab bar to
 * the first page and asks the spin fragment to reload its surface image.
 */
package com.dratavel.truthordare.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.R;

public class SingleBottleFragment extends Fragment {

    public View view;
    private int bottleId;

    /**
     * Arguments are restored when the system recreates the fragment, so the position survives,
     * unlike a value set directly on a field.
     */
    public static SingleBottleFragment newInstance(int position) {
        SingleBottleFragment f = new SingleBottleFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("bottleId", position);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default of 1 is used only when the arguments lack the key. getArguments itself is
        // null if the fragment was not built through newInstance.
        bottleId = getArguments().getInt("bottleId", 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.single_bottle_cell, container, false);

        ImageView bottleImageView = view.findViewById(R.id.bottleImageView);
        // Positions 0 to 5 each pick one drawable. Any other value leaves whatever image the
        // layout itself sets.
        switch (bottleId) {
            case 0:
                //noinspection deprecation
                bottleImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.scotch));
                break;
            case 1:
                //noinspection deprecation
                bottleImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.wine));
                break;
            case 2:
                //noinspection deprecation
                bottleImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.champange));
                break;

            case 3:
                //noinspection deprecation
                bottleImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.baby));
                break;

            case 4:
                //noinspection deprecation
                bottleImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.beer));
                break;

            case 5:
                //noinspection deprecation
                bottleImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.water));
                break;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPlayScreen();
            }
        });

        return view;
    }

    /**
     * Jumps to page 0 without animation, selects the matching tab, then asks for the surface image
     * with true. The host must be MainActivity with these three fields already set.
     */
    private void goToPlayScreen() {
        ((MainActivity)getActivity()).viewPager.setCurrentItem(0, false);
        ((MainActivity)getActivity()).tabbar.selectTab(0);

        ((MainActivity)getActivity()).spinFragment.loadSurfaceImage(true);
    }
}
