/*
 * Lists seven app languages with flags and radio buttons, and saves the tapped one as the app
 * language. onCreateView fills languagesArray and hands it to a RecyclerView adapter, and each row
 * checks its radio button when its name equals the current language name from TODUtils. A tap
 * records analytics, writes the language code under the key "lang" both in DataManager and in the
 * default shared preferences, and pops the back stack. When the fragment is recreated, and again
 * when it is destroyed, the activity is given a fresh configuration from LocaleUtils.
 */
package com.dratavel.truthordare.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Objects.LanguageObject;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.Utils.LocaleUtils;
import com.dratavel.truthordare.Utils.TODUtils;

import java.util.ArrayList;

public class LanguageSelectionFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;

    ArrayList<LanguageObject> languagesArray = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only on recreation, for example after rotation, the activity's configuration is
        // refreshed from LocaleUtils before the layout is inflated.
        if (savedInstanceState != null){
            getActivity().onConfigurationChanged(LocaleUtils.updateAndGetConfiguration(getActivity()));
        }

        rootView = inflater.inflate(R.layout.language_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.languageRecyclerView);
        //region Populating The Languages Array
        LanguageObject english = new LanguageObject();
        english.languageCode = "en";
        english.languageName = "English";

        LanguageObject german = new LanguageObject();
        german.languageCode = "de";
        german.languageName = "German";

        LanguageObject spanish = new LanguageObject();
        spanish.languageCode = "es";
        spanish.languageName = "Spanish";

        LanguageObject italian = new LanguageObject();
        italian.languageCode = "it";
        italian.languageName = "Italian";

        LanguageObject russian = new LanguageObject();
        russian.languageCode = "ru";
        russian.languageName = "Russian";

        LanguageObject hebrew = new LanguageObject();
        hebrew.languageCode = "he";
        hebrew.languageName = "Hebrew";

        LanguageObject portuguese = new LanguageObject();
        portuguese.languageCode = "pt";
        portuguese.languageName = "Portuguese";

        // Cleared first because the list is a field that outlives the view; without it, each
        // recreation of the view would append another seven rows.
        languagesArray.clear();
        languagesArray.add(english);
        languagesArray.add(german);
        languagesArray.add(spanish);
        languagesArray.add(italian);
        languagesArray.add(russian);
        languagesArray.add(hebrew);
        languagesArray.add(portuguese);
        //endregion
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(new Adapter(getActivity(),languagesArray));
        return rootView;
    }

    //region Adapter
    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        private int mBackground;
        private final TypedValue mTypedValue = new TypedValue();
        private ArrayList<LanguageObject> mValues;

        class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final TextView languageLabel;
            final ImageView flagImageView;
            final RelativeLayout languageCellTouchArea;
            final RadioButton languageCellRadioButton;

            ViewHolder(View view) {
                super(view);
                mView = view;
                languageCellTouchArea = view.findViewById(R.id.languageCellTouchArea);
                languageLabel = view.findViewById(R.id.languageLabel);
                flagImageView = view.findViewById(R.id.flagImageView);
                languageCellRadioButton = view.findViewById(R.id.languageCellRadioButton);
            }
        }

        Adapter(Context context, ArrayList<LanguageObject> languageObjects ) {
            // Resolves the theme's selectableItemBackground to a drawable resource id once, and
            // each new row receives that id as its background in onCreateViewHolder.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = languageObjects;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_cell, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder cell, int position) {
            final LanguageObject currentLanguageObject = mValues.get(position);
            cell.languageLabel.setText(currentLanguageObject.languageName);

            // Matching is by display name, so languageName must equal the string TODUtils returns,
            // such as "German"; both branches set the state because a recycled row keeps whatever
            // check it had before.
            if(currentLanguageObject.languageName.equals(TODUtils.getCurrentLanguageName(getActivity()))) {
                cell.languageCellRadioButton.setChecked(true);
            } else {
                cell.languageCellRadioButton.setChecked(false);
            }

            //region Setting Current Flag Image
            String flagDrawableName = currentLanguageObject.getLanguageName().toLowerCase();
            int imageResource = getActivity().getResources().getIdentifier(flagDrawableName, "drawable", getActivity().getPackageName());

            cell.flagImageView.setImageDrawable(getActivity().getResources().getDrawable(imageResource));
            //endregion

            cell.languageCellTouchArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)getActivity()).trackAnalytics("Language",currentLanguageObject.languageName,null,"SettingsVC");
                    // The code goes to two stores under the same "lang" key, and both writes
                    // happen before the pop, which leads on to onDestroy refreshing the activity
                    // configuration.
                    DataManager.getInstance(getActivity()).setStringForKey(currentLanguageObject.languageCode,"lang",getContext());
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    preferences.edit().putString("lang", currentLanguageObject.languageCode).apply();
                    getFragmentManager().popBackStack();
                }
            });
        }
        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }
    //endregion

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entry and exit use MoveAnimation with opposite directions, LEFT when entering and RIGHT
        // when leaving, both lasting 300 ms.
        if(enter){
            return MoveAnimation.create(MoveAnimation.LEFT,true,300);
        } else {
            return MoveAnimation.create(MoveAnimation.RIGHT,false,300);
        }
    }

    /**
     * This and the lifecycle overrides below only call the superclass, except onDestroy.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy whether or not a language was tapped, giving the activity the
        // configuration LocaleUtils builds from the current settings.
        getActivity().onConfigurationChanged(LocaleUtils.updateAndGetConfiguration(getActivity()));
    }
}
