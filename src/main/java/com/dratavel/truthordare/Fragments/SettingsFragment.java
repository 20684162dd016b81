/*
 * Shows the settings screen: two switches whose states are stored through UserDataManager, and
 * rows that open the language, about and more-apps screens, start purchase flows, open the store
 * listing or share a link. onCreateView binds every view first. It then calls stretchTableView to
 * fit the scroll view above the host's tab bar, and setVisualContent to load the switch states and
 * attach all listeners. A local broadcast receiver lives from onCreateView to onDestroyView and
 * re-fits the list after an in-app upgrade. A configuration change detaches and reattaches the
 * fragment, so this whole path runs again.
 */
package com.dratavel.truthordare.Fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.Utils.FragmentLifecycle;
import com.dratavel.truthordare.Utils.TODUtils;

import java.util.ArrayList;

import sun.bob.tabbar.TabBar;

public class SettingsFragment extends Fragment implements FragmentLifecycle {

    /**
     * Inflated anew by each onCreateView; setVisualContent also looks up the flag image through
     * it.
     */
    View rootView;
    UserDataManager userDataManager;
    DataManager dataManager;
    ScrollView settingsScrollView;
    Switch soundEffectsSwitch;
    Switch speakTasksSwitch;

    /**
     * Each row is only a container; its behaviour comes from the click listener that
     * setVisualContent attaches.
     */
    RelativeLayout languagesRow;
    RelativeLayout removeAdsRow;
    RelativeLayout restorePurchasesRow;
    RelativeLayout rateRow;
    RelativeLayout shareRow;
    RelativeLayout moreFreeGamesRow;
    RelativeLayout aboutRow;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves it to the fragment manager to add the returned
        // view to the container.
        rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        userDataManager = UserDataManager.getInstance(getActivity());
        dataManager = DataManager.getInstance(getActivity());

        settingsScrollView = rootView.findViewById(R.id.settingsScrollView);
        soundEffectsSwitch = rootView.findViewById(R.id.soundEffectSwitch);
        speakTasksSwitch = rootView.findViewById(R.id.talkSwitch);
        languagesRow = rootView.findViewById(R.id.languagesRow);
        removeAdsRow = rootView.findViewById(R.id.removeAdsRow);
        restorePurchasesRow = rootView.findViewById(R.id.restorePurchasesRow);
        rateRow = rootView.findViewById(R.id.rateRow);
        shareRow = rootView.findViewById(R.id.shareRow);
        moreFreeGamesRow = rootView.findViewById(R.id.moreFreeGamesRow);
        aboutRow = rootView.findViewById(R.id.aboutRow);

        // Both calls read the fields bound just above, so they must stay after the lookups.
        // stretchTableView also casts the host to MainActivity, so any other host activity throws
        // ClassCastException here.
        stretchTableView();
        setVisualContent();

        // Only local broadcasts with the action "iapProductPurchased" reach this receiver. Each
        // registration is paired with the unregister in onDestroyView, so recreating the view
        // never leaves two receivers active.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(iapProductPurchased,
                new IntentFilter("iapProductPurchased"));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again by the next onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(iapProductPurchased);
    }

    private void setVisualContent() {
        // The stored state is applied before the listener is attached, so restoring it is neither
        // saved again nor tracked as a user change.
        soundEffectsSwitch.setChecked(userDataManager.isSoundEffectsEnabled());
        soundEffectsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                userDataManager.setSoundEffectsEnabled(isChecked, getContext());
                ((MainActivity)getActivity()).trackAnalytics("Switch state change", isChecked ? "ON" : "OFF",  "Sound Effects enabled", "SettingsVC");
            }
        });

        speakTasksSwitch.setChecked(userDataManager.isSpeakTasksEnabled());
        speakTasksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                userDataManager.setSpeakTasksEnabled(isChecked, getContext());

                ((MainActivity)getActivity()).trackAnalytics("Switch state change", isChecked ? "ON" : "OFF",  "playMissionSoundSwitch", "SettingsVC");
            }
        });

        // replace swaps out whatever the custom container holds, and addToBackStack lets Back
        // restore it.
        languagesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanguageSelectionFragment languageSelectionFragment = new LanguageSelectionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.replace(R.id.custom_fragment_container, languageSelectionFragment, "language");
                transaction.addToBackStack("language");
                transaction.commit();
            }
        });

        ImageView currentLanguageImage = rootView.findViewById(R.id.currentLanguageImage);
        // The flag is found by resource name: the current language name, lowercased, must match a
        // drawable name. When none matches, getIdentifier returns 0 and getDrawable then throws
        // Resources.NotFoundException.
        String langName = TODUtils.getCurrentLanguageName(getActivity()).toLowerCase();
        int resourceId = getActivity().getResources().getIdentifier(langName, "drawable", getActivity().getPackageName());
        @SuppressWarnings("deprecation")
        Drawable image = getActivity().getResources().getDrawable(resourceId);
        currentLanguageImage.setImageDrawable(image);

        removeAdsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).bp.purchase(getActivity(), "com.dratavel.truthordare.remove_ads");
            }
        });

        restorePurchasesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).bp.loadOwnedPurchasesFromGoogle();

                // When loading owned purchases returns true, the known product ids are checked one
                // by one and a result dialog follows. When it returns false, the failure dialog is
                // shown directly.
                if (((MainActivity)getActivity()).bp.loadOwnedPurchasesFromGoogle()) {
                    ArrayList<String> productsArray = new ArrayList<>();

                    productsArray.add("com.dratavel.truthordare.full_version");
                    productsArray.add("com.dratavel.truthordare.special_offer");
                    productsArray.add("com.dratavel.truthordare.remove_ads");
                    productsArray.add("com.dratavel.truthordare.mature_tasks");
                    productsArray.add("com.dratavel.truthordare.adult_tasks");
                    productsArray.add("com.dratavel.truthordare.freaky_tasks");
                    productsArray.add("com.dratavel.truthordare.online_tasks");
                    productsArray.add("com.dratavel.truthordare.unlimited_tasks");

                    // For each id that bp reports as purchased, purchase is called with that id.
                    for (String productId : productsArray) {
                        if (((MainActivity)getActivity()).bp.isPurchased(productId)) {
                            ((MainActivity)getActivity()).bp.purchase(getActivity(), productId);
                        }
                    }

                    if (productsArray.size() > 0) {
                        // The button listener is empty, so the Close button only dismisses the
                        // dialog.
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.kRestoreSucceededText).setPositiveButton(R.string.kCloseButtonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                    } else {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.kRestoreFailedText).setPositiveButton(R.string.kCloseButtonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                    }
                } else {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.kRestoreFailedText).setPositiveButton(R.string.kCloseButtonTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }

                ((MainActivity)getActivity()).trackAnalytics("Button press", "Restore Purchases",null, "SettingsVC");
            }
        });

        rateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market: scheme is handled by an installed store app. If no activity can take
                // it, ActivityNotFoundException sends control to the web-page fallback below.
                Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
                // NEW_DOCUMENT together with MULTIPLE_TASK opens it as a separate task next to
                // this app.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                }

                ((MainActivity)getActivity()).trackAnalytics("Button press", "Rate",null, "SettingsVC");
            }
        });

        shareRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).trackAnalytics("Button press", "Tell a Friend",null, "SettingsVC");
                // The share text is the app title, a blank line, then this package's store web
                // address.
                String appURL = String.format("https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
                String shareBody = String.format("%s\n\n%s", getResources().getString(R.string.kAppTitleString), appURL);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
                // createChooser asks for a target app on every share, even when the user has set a
                // default.
                startActivity(Intent.createChooser(sharingIntent,"Share Text"));
            }
        });

        moreFreeGamesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreAppsFragment moreAppsFragment = new MoreAppsFragment();

                // Unlike the language and about rows, this adds the new fragment on top of the
                // container's contents instead of replacing them. Popping the back stack removes
                // it again.
                getFragmentManager().beginTransaction()
                        .add(R.id.custom_fragment_container, moreAppsFragment)
                        .addToBackStack("moreApps")
                        .commit();

                ((MainActivity)getActivity()).trackAnalytics("More Apps", "Button press - SettingsVC",null, "SettingsVC");
            }
        });

        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFragment aboutFragment = new AboutFragment();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.replace(R.id.custom_fragment_container, aboutFragment, "about");
                transaction.addToBackStack("about");
                transaction.commit();
            }
        });
    }

    @Override
    public void onPauseFragment() {
        Log.i("", "click");
    }

    @Override
    public void onResumeFragment() {
        Log.i("", "click");
    }

    /**
     * The language list hands its new configuration to the activity, which passes it on here, so
     * the rows are inflated again: their labels and the flag show the newly chosen language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detaching runs onDestroyView, which unregisters the receiver. Attaching runs
        // onCreateView, which re-inflates every view with the new resources. The transaction is
        // committed asynchronously.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("", "click");
    }

    /**
     * Re-runs the layout only after an in-app upgrade, so the free-version padding in
     * stretchTableView is evaluated again.
     */
    private BroadcastReceiver iapProductPurchased = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The purchase state is read through the application context, not the receiver's own
            // context.
            if (TODUtils.isUpgradedFromInApp(context.getApplicationContext())) {
                stretchTableView();
            }
        }
    };

    /**
     * Builds new layout params instead of editing the old ones. The bottom margin is the tab bar
     * height plus 50dp in the free application, and the side margins are -1dp on the left and -2dp
     * on the right. Example: tab bar height 150px at density 3.0 gives 150 + 150 = 300px bottom,
     * -3px left and -6px right.
     */
    private void stretchTableView() {
        TabBar tabBar = ((MainActivity) getActivity()).tabbar;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int paddingPixel = 0;

        if (TODUtils.isFreeApplication(getActivity())) {
            paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        }

        // The tab bar's height must be a fixed pixel size. MATCH_PARENT (-1) or WRAP_CONTENT (-2)
        // would be added here as a raw number.
        params.setMargins(0, 0, 0, tabBar.getLayoutParams().height + paddingPixel);

        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        // Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 gives 2.0, so 2px,
        // and density 2.75 gives 3.25, so 3px.
        int px = (int) (1 * density + 0.5f);

        params.leftMargin = -px;
        params.rightMargin = -(px * 2);

        settingsScrollView.setLayoutParams(params);
    }
}
