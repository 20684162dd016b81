/*
 * Shows the truth-or-dare task lists as five category pages in a pager, chosen through five
 * radio-button tabs, and lets the user add a task to the selected category or reset all tasks.
 * When a user picks a tab whose product is not purchased, the check is undone, the shop opens, and
 * this fragment becomes the shop's delegate so a purchase can select the new category. The
 * isUserTouch flag separates user tab taps from tabs checked in code, and selectedSegmentIndex is
 * shared by the tabs, the pager, the title and the add and save flows. Adding a task plays a chain
 * of animations that shows an input board, and saving or cancelling reverses it.
 */
package com.dratavel.truthordare.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.ProductObject;
import com.dratavel.truthordare.Objects.TaskObject;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.ThirdParty.CustomViewPager.CustomViewPager;
import com.dratavel.truthordare.Utils.FragmentLifecycle;
import com.dratavel.truthordare.Utils.TODUtils;

import java.util.ArrayList;
import java.util.List;

import sun.bob.tabbar.TabBar;

public class TasksFragment extends Fragment implements ShopViewDelegate, FragmentLifecycle {
    public static final String EXTRA_NAME = "task_name";

    /**
     * Category pages, created once per fragment instance in setupViewPager and kept across view
     * rebuilds because they are only created when null.
     */
    private SingleCategoryFragment childrenCat;
    private SingleCategoryFragment matureCat;
    private SingleCategoryFragment adultCat;
    private SingleCategoryFragment freakyCat;
    private SingleCategoryFragment onlineCat;

    ImageView addButton;
    TextView resetButton;
    RelativeLayout tasksMissionBoardContainer;
    RelativeLayout tasksSemiBlackShowBg;
    RadioButton kidsTab;
    RadioButton matureTab;
    RadioButton adultTab;
    RadioButton freakyTab;
    RadioButton onlineTab;
    RelativeLayout bottomButtonsContainer;
    EditText tasksMissionTextEdit;
    TextView topItem;


    /**
     * Tabs in the order kids, mature, adult, freaky, online; a tab's position is used as its
     * category id and pager page index, so this order must match the adapter's page order.
     */
    ArrayList<RadioButton> tasksSegmentedControlArray = new ArrayList<>();
    UserDataManager userDataManager;
    DataManager dataManager;
    /**
     * Index of the category now shown; it drives the pager page, the title and which page
     * currentCategoryFragment returns.
     */
    int selectedSegmentIndex;
    View rootView;
    /**
     * When false, tab check changes are ignored by the listener; code sets it false around its own
     * setChecked calls so they don't reopen the shop or resave the selection.
     */
    boolean isUserTouch;

    private CustomViewPager viewPager;
    public Adapter adapter;

    @Override
    public void onResumeFragment() {

    }

    @Override
    public void onPauseFragment() {

    }

    /**
     * Pager adapter backed by two parallel lists, so page i has the title added with it;
     * addFragment must finish before the adapter is set on the pager.
     */
    public static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before any listener or visual update runs, because
        // updateVisualComponents and stretchTableView read topItem and viewPager.
        rootView = inflater.inflate(R.layout.tasks_fragment, container, false);

        tasksMissionBoardContainer = rootView.findViewById(R.id.tasksMissionBoardContainer);
        tasksSemiBlackShowBg = rootView.findViewById(R.id.tasksSemiBlackShowBg);
        bottomButtonsContainer = rootView.findViewById(R.id.bottomButtonsContainer);
        tasksMissionTextEdit = rootView.findViewById(R.id.tasksMissionTextEdit);

        RelativeLayout saveTaskButton = rootView.findViewById(R.id.saveTaskButton);
        saveTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNewTask();
            }
        });
        RelativeLayout cancelTaskButton = rootView.findViewById(R.id.cancelTaskButton);
        cancelTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelNewTask();
            }
        });
        this.dataManager = DataManager.getInstance(getActivity());
        this.viewPager = rootView.findViewById(R.id.viewpager);
        // setupViewPager runs before tabs are wired, so the adapter exists when the first tab
        // selection moves the pager.
        if (viewPager != null)
            setupViewPager(viewPager);

        this.addButton = rootView.findViewById(R.id.addButton);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewTask();
            }
        });

        this.topItem = rootView.findViewById(R.id.topItem);
        this.resetButton = rootView.findViewById(R.id.resetButton);

        // reset button
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetToDefault();
            }
        });


        this.userDataManager = UserDataManager.getInstance(getActivity());

        this.kidsTab = rootView.findViewById(R.id.kidsTab);
        this.matureTab = rootView.findViewById(R.id.matureTab);
        this.adultTab = rootView.findViewById(R.id.adultTab);
        this.freakyTab = rootView.findViewById(R.id.freakyTab);
        this.onlineTab = rootView.findViewById(R.id.onlineTab);
        this.tasksSegmentedControlArray.clear();
        this.tasksSegmentedControlArray.add(this.kidsTab);
        this.tasksSegmentedControlArray.add(this.matureTab);
        this.tasksSegmentedControlArray.add(this.adultTab);
        this.tasksSegmentedControlArray.add(this.freakyTab);
        this.tasksSegmentedControlArray.add(this.onlineTab);

        // listeners
        this.isUserTouch = true;
        for (RadioButton radioButton : this.tasksSegmentedControlArray) {
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Fires for both the newly checked and any unchecked button; the handler acts
                    // only on isChecked true.
                    tasksSegmentedControlValueDidChange(buttonView, isChecked);
                }
            });
        }


        ((MainActivity) getActivity()).trackAnalyticsWithScreen("TasksVC");

        // Paired with the unregister in onDestroyView, so each created view holds exactly one
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(iapProductPurchased, new IntentFilter("iapProductPurchased"));

        // general settings
        this.setVisualContent();

        // select tab
        this.isUserTouch = false;
        // The stored category id is used directly as the tab index, so it must lie within 0 to 4.
        int selectedCategoryId = this.dataManager.selectedCategoryObject(getContext()).categoryId;
        RadioButton selectedTab = this.tasksSegmentedControlArray.get(selectedCategoryId);
        // Checked while isUserTouch is false, so the listener ignores it; the explicit call below
        // then runs the handler with the flag true, which saves the index, sets the title and
        // moves the pager.
        selectedTab.setChecked(true);
        this.isUserTouch = true;

        // update selected tab
        this.tasksSegmentedControlValueDidChange(selectedTab, true);


        // general
        this.updateVisualComponents();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again by the next onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(iapProductPurchased);
    }

    // actions
    private void addNewTask() {
        // The online category takes suggestions instead of local tasks: its text is only reported
        // through analytics and nothing is stored.
        if (this.selectedSegmentIndex == DataManager.CategoryId.CategoryIdOnline.intValue) {

            // Add online task request
            if (TODUtils.isReachable(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.kSuggestOnlineTaskTitle);
                builder.setMessage(R.string.kSuggestOnlineTaskText);

                // Set up the input
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                // Set up Buttons
                builder.setPositiveButton(R.string.kSuggestOnlineTaskAddButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String taskToAdd = input.getText().toString();
                        // An empty suggestion is dropped without any report.
                        if (!taskToAdd.equals("")) {
                            // send analytics report with taskToAdd
                            ((MainActivity) getActivity()).trackAnalytics("Online Task suggestion", taskToAdd, null, "TasksVC");
                        }
                    }
                });
                builder.setNegativeButton(R.string.kSuggestOnlineTaskCancelButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                TODUtils.showNoInternetAlert(getActivity());
            }
        } else {

            // if we are not allowed to add (even when not purchased 'unlimited tasks') - present buy in app
            if ((this.dataManager.storeSettingsObject.numberOfTasksAllowedToCreate <= this.dataManager.getUserMadeTasks().size()) && (!this.userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeUnlimitedTasks)) && (!this.userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeUnlockEverything))) {

                BuyInAppFragment buyInAppFragment = new BuyInAppFragment();
                buyInAppFragment.mode = BuyInAppFragment.BuyInAppMode.BuyInAppModeUnlimitedTasks.intValue;
                FragmentManager fm = this.getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Added over the current screen in the shared container and put on the back stack,
                // so Back removes it.
                ft.add(R.id.custom_fragment_container,buyInAppFragment).addToBackStack("buyInApp").commit();

            } else {



                // First step of the open sequence: fade in the dark background over 300 ms, kept
                // visible afterwards by fillAfter.
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(300);
                fadeInAnimation.setFillAfter(true);
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Posted to the main looper so the drop-in starts after the fade's start
                        // callback returns, reading rootView's height at that moment.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {

                                int parentHeight = rootView.getHeight();
                                // Slides the board from one full view height above its place down
                                // to its place; with a 1200 px view it moves from -1200 to 0.
                                Animation dropInAnimation = getAnimation(-parentHeight,0);
                                tasksMissionBoardContainer.setVisibility(View.VISIBLE);
                                dropInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Once the board lands, the save and cancel buttons fade
                                        // in over 300 ms.
                                        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                                        fadeInAnimation.setDuration(300);
                                        fadeInAnimation.setFillAfter(true);
                                        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {

                                                tasksMissionTextEdit.requestFocus();
                                                // The keyboard is requested 50 ms after focus is
                                                // given to the text field rather than at once.
                                                tasksMissionTextEdit.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        InputMethodManager keyboard = (InputMethodManager)
                                                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        keyboard.showSoftInput(tasksMissionTextEdit, 0);
                                                    }
                                                }, 50);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }
                                        });
                                        bottomButtonsContainer.startAnimation(fadeInAnimation);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                tasksMissionBoardContainer.startAnimation(dropInAnimation);
                            }
                        };
                        new Handler(Looper.getMainLooper()).post(r);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                tasksSemiBlackShowBg.startAnimation(fadeInAnimation);


                // track event: VC action - add task
                ((MainActivity) getActivity()).trackAnalytics("Button press", "Add new task", null, "TasksVC");
            }
        }
    }

    /**
     * Asks for confirmation; only the accept button restores defaults, saves them and reloads
     * every category page except the online one, then refreshes the title count.
     */
    private void resetToDefault() {
        // present alert view
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.kResetAlertTitle);
        builder.setMessage(R.string.kResetAlertText);
        builder.setPositiveButton(R.string.kResetAlertAcceptButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataManager.resetTasksToDefault(getContext());
                dataManager.saveTaskCategoriesDataToDataSource(getContext());
                // refresh table view
                for (int i =0; i < adapter.mFragments.size(); i++) {
                    // The online page is skipped, so its list is not reloaded by a reset.
                    if (i == DataManager.CategoryId.CategoryIdOnline.intValue)
                        continue;
                    SingleCategoryFragment singleCat = (SingleCategoryFragment) adapter.mFragments.get(i);
                    singleCat.reloadData();
                }
                updateNavigationBarTitle();

            }
        });
        builder.setNegativeButton(R.string.kResetAlertCancelButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //  dismiss
            }
        });
        builder.show();

        // track event: VC action - reset tasks
        ((MainActivity) getActivity()).trackAnalytics("Button press", "Reset to default", null, "TasksVC");
    }

    /**
     * Handles a tab becoming checked by the user: a locked category opens the shop with that
     * category's product, otherwise the tab index is saved and shown.
     */
    private void tasksSegmentedControlValueDidChange(CompoundButton buttonView, boolean isChecked) {
        if (this.isUserTouch && isChecked) {

            boolean shouldPresentShopView = false;
            ProductObject wantedProduct = null;

            // validate selected index
            if (buttonView == this.kidsTab) {
                // The kids tab has no purchase check and is always selectable.
                this.selectedSegmentIndex = DataManager.CategoryId.CategoryIdNormal.intValue;
            } else if (buttonView == this.matureTab) {
                if (!this.userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeMatureTasks)) {
                    shouldPresentShopView = true;
                    wantedProduct = this.dataManager.productObjectWithType(DataManager.ProductType.ProductTypeMatureTasks);
                } else {
                    this.selectedSegmentIndex = DataManager.CategoryId.CategoryIdMature.intValue;
                }
            } else if (buttonView == this.adultTab) {
                if (!this.userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeAdultTasks)) {
                    shouldPresentShopView = true;
                    wantedProduct = this.dataManager.productObjectWithType(DataManager.ProductType.ProductTypeAdultTasks);
                } else {
                    this.selectedSegmentIndex = DataManager.CategoryId.CategoryIdAdult.intValue;
                }
            } else if (buttonView == this.freakyTab) {
                if (!this.userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeFreakyTasks)) {
                    shouldPresentShopView = true;
                    wantedProduct = this.dataManager.productObjectWithType(DataManager.ProductType.ProductTypeFreakyTasks);
                } else {
                    this.selectedSegmentIndex = DataManager.CategoryId.CategoryIdFreaky.intValue;
                }
            } else if (buttonView == this.onlineTab) {
                if (!this.userDataManager.isPurchasedProductWithType(DataManager.ProductType.ProductTypeOnlineTasks)) {
                    shouldPresentShopView = true;
                    wantedProduct = this.dataManager.productObjectWithType(DataManager.ProductType.ProductTypeOnlineTasks);
                } else {
                    this.selectedSegmentIndex = DataManager.CategoryId.CategoryIdOnline.intValue;
                }
            }

            // Locked tab path: the tab is unchecked, the shop opens, and after a short delay the
            // last saved tab is checked again.
            if (shouldPresentShopView) {
                // revert selected index
                buttonView.setChecked(false);


                // track event: shop
                ((MainActivity) getActivity()).trackAnalytics("Shop", "User opened shop (TasksVC)", "", "TasksVC");

                /* present shop */
                ShopFragment shopFrag = new ShopFragment();
                shopFrag.mode = ShopFragment.ShopMode.ShopModePrizes.intValue;
                shopFrag.product = wantedProduct;
                // The shop reports its dismissal and any purchase back through
                // shopViewDidDismissWithLastPurchasedProductDidSawRewards.
                ShopFragment.delegate = this;
                FragmentManager fm = this.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.custom_fragment_container,shopFrag).addToBackStack("shop").commit();

                // A Handler built without a looper uses the calling thread's looper; after 10 ms
                // the saved tab is rechecked with the listener muted.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadLastSelectedCategory();
                    }
                }, 10);

            } else {

                // The tab's position in the tab list is the category id, the stored value and the
                // pager page index.
                int tabIndex = this.tasksSegmentedControlArray.indexOf(buttonView);

                this.topItem.setText(this.dataManager.getCategoryDisplayNameForCategoryId(tabIndex, getContext()));
                // Stored under the key loadLastSelectedCategory reads back, so a failed purchase
                // attempt returns to this tab.
                this.dataManager.setIntegerForKey(tabIndex, "kSelectedCategoryId", getContext());
                this.selectedSegmentIndex = tabIndex;
                this.updateVisualComponents();

                this.viewPager.setCurrentItem(this.selectedSegmentIndex);
            }
        }
    }

    // visual
    private void stretchTableView() {

        // Gives the pager a bottom margin equal to the tab bar height, plus 50 dp when the free
        // version runs; at a density of 2.0 that adds 100 px.
        final TabBar tabBar = ((MainActivity) getActivity()).tabbar ;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        int adHeight = 0;
        if (TODUtils.isFreeApplication(getActivity())) {
            // applyDimension turns 50 dp into pixels using the screen density.
            adHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()); // hard-coded

        }
        layoutParams.setMargins(0,0,0,tabBar.getLayoutParams().height + adHeight);

        viewPager.setLayoutParams(layoutParams);


    }
    /**
     * Refreshes the online category's tasks through the shared DataManager; called from the
     * purchase receiver.
     */
    private void reloadOnlineTasks() {
        DataManager.getInstance(getActivity()).refreshOnlineTasks(getContext());
    }

    private void updateVisualComponents() {
        this.updateNavigationBarTitle();
        }

    /**
     * Sets the header to the task count and category name, as "(12) Dares" for a category of 12
     * tasks; a null or empty name leaves the header blank.
     */
    public void updateNavigationBarTitle()
    {

        // update title
        boolean isValidCategoryName = false;
        String categoryName = this.dataManager.getCategoryDisplayNameForCategoryId(this.selectedSegmentIndex, getContext());
        if (categoryName != null && !categoryName.equals("")) { // null: the online category is not downloaded yet
            isValidCategoryName = true;
        }

        // update navigation title
        this.topItem.setText((isValidCategoryName) ? String.format("(%d) %s",this.dataManager.getCategoryObjectWithId(this.dataManager.getCategoryIdForInt(this.selectedSegmentIndex), getContext()).getTasksArray().size(), this.dataManager.getCategoryDisplayNameForCategoryId(this.selectedSegmentIndex, getContext())) : "");
    }

   // init visual
    private void loadLastSelectedCategory() {
        this.isUserTouch = false;
        this.selectedSegmentIndex = this.dataManager.integerForKey("kSelectedCategoryId", getContext());
        // The stored value is used as a list index, so it must be 0 to 4.
        RadioButton selectedTab = this.tasksSegmentedControlArray.get(this.selectedSegmentIndex);
        selectedTab.setChecked(true);
        this.isUserTouch = true;
    }

    /**
     * Sets the pager margin first, then the title.
     */
    private void setVisualContent() {
        // stretch tasks table
        this.stretchTableView();

        // update view
        this.updateVisualComponents();
    }

    //--------------------------------------------------------------------------------------------
    private void setupViewPager(CustomViewPager viewPager) {
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(5);
        if (this.childrenCat == null) {
            this.childrenCat = new SingleCategoryFragment();
            this.childrenCat.categoryId = DataManager.CategoryId.CategoryIdNormal.intValue;
        }
        if (this.matureCat == null) {
            this.matureCat = new SingleCategoryFragment();
            this.matureCat.categoryId = DataManager.CategoryId.CategoryIdMature.intValue;
        }
        if (this.adultCat == null) {
            this.adultCat = new SingleCategoryFragment();
            this.adultCat.categoryId = DataManager.CategoryId.CategoryIdAdult.intValue;
        }
        if (this.freakyCat == null) {
            this.freakyCat = new SingleCategoryFragment();
            this.freakyCat.categoryId = DataManager.CategoryId.CategoryIdFreaky.intValue;
        }
        if (this.onlineCat == null) {
            this.onlineCat = new SingleCategoryFragment();
            this.onlineCat.categoryId = DataManager.CategoryId.CategoryIdOnline.intValue;
        }

        // Page order is fixed here, once, and must match the tab order and CategoryId values. The
        // child fragment manager holds the pages, so they follow this fragment's view.
        if (adapter == null) {
            adapter = new Adapter(getChildFragmentManager());
            adapter.addFragment(childrenCat, getString(R.string.childrenCat));
            adapter.addFragment(matureCat, getString(R.string.matureCat));
            adapter.addFragment(adultCat, getString(R.string.adultCat));
            adapter.addFragment(freakyCat, getString(R.string.freakyCat));
            adapter.addFragment(onlineCat, getString(R.string.onlineCat));
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * Returns the page at selectedSegmentIndex, cast to SingleCategoryFragment; every page added
     * in setupViewPager is of that type.
     */
    private SingleCategoryFragment currentCategoryFragment()
    {
        // return current category fragment
        return ((SingleCategoryFragment)this.adapter.mFragments.get(this.selectedSegmentIndex));
    }


    // save / cancel new task
    private void saveNewTask() {
        if (this.tasksMissionTextEdit.getText().length() == 0) {
            this.hideTaskMissionBoardAndSaveTask(false);
        } else {
            // not empty, save
            this.hideTaskMissionBoardAndSaveTask(true);
        }
    }
    private void cancelNewTask() {
        this.hideTaskMissionBoardAndSaveTask(false);
    }

    // task mission board visibility
    private void hideTaskMissionBoardAndSaveTask(final boolean shouldSave) {

        int parentHeight = rootView.getHeight();
        // Moves the board from its place to one full view height above; fillAfter keeps it there
        // until clearAnimation below.
        Animation slideUpAnimation = getAnimation(0,-parentHeight);

        this.tasksMissionBoardContainer.setVisibility(View.VISIBLE);
        slideUpAnimation.setFillAfter(true);
        this.tasksMissionBoardContainer.startAnimation(slideUpAnimation);

        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tasksMissionTextEdit.getWindowToken(), 0);

                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(300);
                fadeOutAnimation.setFillAfter(true);

                tasksSemiBlackShowBg.startAnimation(fadeOutAnimation);

                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (shouldSave) {
                            TaskObject newTaskObject = new TaskObject();
                            // The task gets the field's text as it is when the fade ends and is
                            // marked as made by the user.
                            newTaskObject.taskDescription = tasksMissionTextEdit.getText().toString();
                            newTaskObject.isUserMade = true;

                            // Fill a temporary local key
                            newTaskObject.setLocalKey("");

                            // insert new task to storage
                            dataManager.selectedCategoryObject(getContext()).tasksArray.add(newTaskObject);


                            // Tells the page's list to redraw so the new row appears before
                            // scrolling to it.
                            currentCategoryFragment().rv.getAdapter().notifyDataSetChanged();

                            // indexOf finds the appended task by equality, normally the last row,
                            // and the list scrolls there.
                            int taskRow = dataManager.selectedCategoryObject(getContext()).tasksArray.indexOf(newTaskObject);
                            currentCategoryFragment().rv.scrollToPosition(taskRow);

                            // save new task to local data source
                            dataManager.saveTaskCategoriesDataToDataSource(getContext());

                            // Refreshes the title so its count includes the new task.
                            updateVisualComponents();




                        }

                        // finalize
                        tasksMissionTextEdit.setText("");
                        // clearAnimation drops the kept end state of the fill-after animations, so
                        // the next open starts from the views' own positions and alpha.
                        bottomButtonsContainer.clearAnimation();
                        bottomButtonsContainer.setVisibility(View.INVISIBLE);
                        tasksMissionBoardContainer.setVisibility(View.INVISIBLE);
                        tasksSemiBlackShowBg.setVisibility(View.INVISIBLE);
                        tasksSemiBlackShowBg.clearAnimation();
                        tasksMissionBoardContainer.clearAnimation();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    // receivers
    //--------------------------------------------------------------------------------------------
    private BroadcastReceiver iapProductPurchased = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TODUtils.isUpgradedFromInApp(context.getApplicationContext())) {
                stretchTableView();
            }

            // reload online content
            if (!TODUtils.isOnlineTasksRestrictedViaInApp(context.getApplicationContext())) {
                reloadOnlineTasks();
            }
        }
    };

    // ShopViewDelegate
    //--------------------------------------------------------------------------------------------
    @Override
    public void shopViewDidDismissWithLastPurchasedProductDidSawRewards(ProductObject lastPurchasedProduct, boolean didSawRewards) {

        // validate product
        if (lastPurchasedProduct != null && (
                lastPurchasedProduct.productType == DataManager.ProductType.ProductTypeMatureTasks.intValue ||
                lastPurchasedProduct.productType == DataManager.ProductType.ProductTypeAdultTasks.intValue ||
                lastPurchasedProduct.productType == DataManager.ProductType.ProductTypeFreakyTasks.intValue ||
                lastPurchasedProduct.productType == DataManager.ProductType.ProductTypeOnlineTasks.intValue
        ))
        {
            // select last purchased category
            this.isUserTouch = false;
            // The tab index is taken as the product type plus one, so each of these four product
            // types must sit one below its category's tab position.
            int indexToSelect = lastPurchasedProduct.productType + 1;
            RadioButton selectedTab = this.tasksSegmentedControlArray.get(indexToSelect);
            // Checked with the listener muted, then handled explicitly below so the new category
            // is saved, titled and shown.
            selectedTab.setChecked(true);
            this.isUserTouch = true;

            // update selected tab
            this.tasksSegmentedControlValueDidChange(selectedTab, true);


            // general
            this.updateVisualComponents();
        }
    }

    /**
     * Builds a 700 ms vertical slide between two y offsets in pixels, with an interpolator that
     * pulls back slightly before moving and overshoots before settling; x stays at 0.
     */
    private static AnimationSet getAnimation(int fromY, int toY){
        AnimationSet as = new AnimationSet(true);
        as.setFillEnabled(true);
        as.setInterpolator(new AnticipateOvershootInterpolator());
        TranslateAnimation ta = new TranslateAnimation(0,0,fromY,toY);
        ta.setDuration(700);
        as.addAnimation(ta);
        return as;
    }
}
