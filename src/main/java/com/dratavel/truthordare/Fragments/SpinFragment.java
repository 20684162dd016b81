/*
 * Runs the spin screen of a truth-or-dare game. A bottle image is turned by drags and flings
 * through a shared image matrix. When a fling's speed decays, a board flips in showing a random
 * task from the selected category. Tapping the board closes it, awards credits, flies a coin to
 * the shop button, and removes the played task from the pool. The background is an image or a live
 * camera preview, chosen by a stored surface id. Round side buttons fan out from a plus button and
 * open a screenshot flash, the shop, media and more apps; a movie button grows the board to full
 * screen and launches video capture, and dismissCameraAndCloseTask reverses that. setVisualContent
 * must run before setInitialButtonsLayout, because it fills the button lists that method reads.
 */
package com.dratavel.truthordare.Fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.cameraview.CameraView;
import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManagerDelegate;
import com.dratavel.truthordare.Objects.ProductObject;
import com.dratavel.truthordare.Objects.SurfaceObject;
import com.dratavel.truthordare.Objects.TaskObject;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.Utils.FragmentLifecycle;
import com.dratavel.truthordare.Utils.TODUtils;

import java.util.ArrayList;
import java.util.Random;

import sun.bob.tabbar.TabBar;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.hypot;

/**
 * Acts as a tab page (FragmentLifecycle), as the user data manager's delegate for time-bonus
 * ticks, and as the shop's delegate for its dismissal.
 */
public class SpinFragment extends Fragment implements FragmentLifecycle, UserDataManagerDelegate, ShopViewDelegate {

    /**
     * Shared store for key/value strings, surfaces, rewards, categories and store settings; it may
     * be re-fetched lazily in loadSurfaceImage.
     */
    DataManager dataManager;
    /* Bottle values */
    private static Bitmap imageOriginal, imageScaled;
    /**
     * Bottle image matrix. It first holds a centering translation, then each rotation is
     * post-multiplied around the view centre, so the angle accumulates until the matrix is reset
     * on reload.
     */
    private static Matrix matrix;
    /**
     * Cleared while a finger is on the bottle, which makes any queued FlingRunnable stop without
     * opening a board; set again on ACTION_UP.
     */
    private boolean allowRotating;
    /* End bottle values */
    public TextView missionText;
    TextView movieButton;
    ImageView back;
    CameraView cameraBackground;
    View rootView;
    View semiBlackView;
    RelativeLayout missionBoardContainer;
    FrameLayout hookView;
    /**
     * Task on the board currently or most recently shown; it is removed from the pool when the
     * board closes.
     */
    TaskObject randomTask;
    /**
     * Tasks not yet played in this round; refilled from the selected category on create, on resume
     * and after the last one is played.
     */
    ArrayList<TaskObject> randomTasksArray = new ArrayList<>();
    /**
     * Keeps cameraBackground.start() from running twice. It is cleared on pause and before
     * restarting the preview after video capture.
     */
    boolean alreadyLoadedCamera;
    /**
     * Shown while the mission text is pressed and hidden on release.
     */
    View touchArea;
    ImageView badgeImageView;
    ImageView bottle;
    /**
     * Drives the plus icon's rotation direction, the side buttons' translation direction, and
     * whether the transparent buttons are clickable.
     */
    boolean isPlusMenuOpen;
    ImageView plusImageView;
    /**
     * Round image buttons in the order camera, shop, badge, media, more apps; the list index sets
     * each button's vertical offset in toggleSideButtons.
     */
    ArrayList<ImageView> buttonsArray;
    TextView cameraRealButton;
    TextView shopRealButton;
    TextView mediaRealButton;
    TextView moreAppsRealButton;
    /**
     * The four transparent buttons that take taps for the round images; they are clickable only
     * while the side menu is open.
     */
    ArrayList<TextView> realButtonsArray;
    /**
     * Each round button's layout params as they were before setInitialButtonsLayout stacked the
     * buttons on the plus button.
     */
    ArrayList<RelativeLayout.LayoutParams> layoutParamsArray;
    /**
     * Counts boards shown. When the board closes, playCounter modulo the ad refresh rate decides
     * whether an interstitial is shown.
     */
    int playCounter;
    ImageView coinImageView;
    UserDataManager userDataManager;
    RelativeLayout missionBoardAlphaView;
    /**
     * Duration in milliseconds of the board's grow-to-full-screen, the tab bar slide and the
     * fade-in before video capture.
     */
    int kMissionBoardVideoAnimationDuration = 400;
    /**
     * Duration in milliseconds of the reverse shrink, slide and fade after capture.
     */
    int kMissionBoardDismissVideoAnimationDuration = 800;
    /**
     * Width and height from the board's layout params at setup; dismissCameraAndCloseTask animates
     * the board back to these values.
     */
    int missionBoardInitialWidth;
    int missionBoardInitialHeight;
    /**
     * Receives every bottle touch event and reports flings to BottleGestureListener.
     */
    private GestureDetector detector;
    /**
     * Zero means the bottle view has not been measured yet; the global layout listener computes
     * the scaled image only while either dimension is zero.
     */
    private int bottleHeight;
    private int bottleWidth;
    /**
     * Five slots indexed by the quadrant numbers 1 to 4 that getQuadrant returns. The flags are
     * cleared on each ACTION_DOWN and set for every quadrant the finger passes through.
     */
    private boolean[] quadrantTouched;
    /**
     * Loaded once from an animator resource; it is retargeted to the board on each show and
     * detached again when the board fades out.
     */
    private AnimatorSet flipInAnimation;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be found here before setVisualContent and the bottle code use them.
        rootView = inflater.inflate(R.layout.spin_fragment, container, false);
        plusImageView = rootView.findViewById(R.id.plusButton);
        back = rootView.findViewById(R.id.back);
        cameraBackground = rootView.findViewById(R.id.cameraBackground);
        badgeImageView = rootView.findViewById(R.id.badge);
        // Created before any touch listener is attached, because BottleTouchListener forwards
        // every event to it.
        detector = new GestureDetector(getActivity(), new BottleGestureListener());
        // Index 0 is never set by getQuadrant; indexes 1 to 4 match quadrants.
        quadrantTouched = new boolean[]{false, false, false, false, false};
        allowRotating = true;

        dataManager = DataManager.getInstance(getActivity());
        dataManager.setStringForKey("test string", "temp", getContext());
        userDataManager = UserDataManager.getInstance(getActivity());
        // Fills buttonsArray and realButtonsArray, which setInitialButtonsLayout needs next.
        setVisualContent();
        isPlusMenuOpen = false;
        setInitialButtonsLayout();
        // false means the camera preview starts only if this page is already visible as tab 0.
        loadSurfaceImage(false);
        prepareRandomTasksArray();
        ((MainActivity) getActivity()).trackAnalyticsWithScreen("SpinVC");
        // Registers only when no delegate is set, so a delegate registered elsewhere is kept; the
        // shop's dismiss callback registers this fragment again.
        if (userDataManager.delegate == null) {
            userDataManager.delegate = this;
        }
        return rootView;
    }

    @Override
    public void onPauseFragment() {
        // Leaving the tab stops the preview, and clearing the flag lets the next resume start it
        // again.
        toggleCameraView(false);
        alreadyLoadedCamera = false;
    }

    @Override
    public void onResumeFragment() {
        if (userDataManager.delegate == null) {
            userDataManager.delegate = this;
        }

        // true forces the camera preview to start on resume, as long as the surface is the camera
        // and permission is granted.
        loadSurfaceImage(true);
        // Rebuilding the pool here discards the round's progress, so tasks played before leaving
        // the tab can come up again.
        prepareRandomTasksArray();
        // Reloads the bottle because the selected bottle may have changed while away; the
        // accumulated rotation is lost.
        loadBottleImage(true);
    }

    /**
     * Decodes the selected bottle and, when asked, fits it to the already measured view. Example:
     * a 300x400 view and a 200x500 image give scales 1.5 and 0.6, so the image becomes 300x300 and
     * is moved by px 0 and py 50. The aspect ratio is not kept.
     */
    private void loadBottleImage(boolean setupBottleElement) {
        bottle = rootView.findViewById(R.id.bottle);

        // Zeroing the size first means that with setupBottleElement false the global layout
        // listener will rescale the image on the next layout pass.
        bottleHeight = bottleWidth = 0;
        imageOriginal = getSelectedBottleImage();
        if (setupBottleElement) {
            bottleHeight = bottle.getHeight();
            bottleWidth = bottle.getWidth();

            // Reset drops every past rotation so the new image starts upright and centred.
            if (matrix == null) {
                matrix = new Matrix();
            } else {
                matrix.reset();
            }
            Matrix resize = new Matrix();
            resize.postScale((float) Math.min(bottleWidth, bottleHeight) / (float) imageOriginal.getWidth(), (float) Math.min(bottleWidth, bottleHeight) / (float) imageOriginal.getHeight());
            imageScaled = Bitmap.createBitmap(imageOriginal, 0, 0, imageOriginal.getWidth(), imageOriginal.getHeight(), resize, false);
            // Integer halves are subtracted before the conversion to float, so an odd difference
            // is truncated.
            float px = bottleWidth / 2 - imageScaled.getWidth() / 2;
            float py = bottleHeight / 2 - imageScaled.getHeight() / 2;
            matrix.postTranslate(px, py);
            bottle.setImageBitmap(imageScaled);
            bottle.setImageMatrix(matrix);
        }

    }

    /**
     * Maps the stored bottle id 0 to 5 to a drawable; any other id falls back to the same image as
     * id 0.
     */
    private Bitmap getSelectedBottleImage() {
        Bitmap bitmap;
        switch (userDataManager.selectedBottleId()) {
            case 0:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scotch);
                break;
            case 1:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wine);
                break;
            case 2:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.champange);
                break;
            case 3:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baby);
                break;
            case 4:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beer);
                break;
            case 5:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water);
                break;
            default:
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scotch);
        }
        return bitmap;
    }

    /**
     * Wires every on-screen control. Each round image is cropped to a circle with a white border,
     * and a transparent TextView laid over it takes the clicks.
     */
    public void setVisualContent() {
        /* Real button (transparent) */
        cameraRealButton = rootView.findViewById(R.id.cameraRealButton);
        shopRealButton = rootView.findViewById(R.id.shopRealButton);
        mediaRealButton = rootView.findViewById(R.id.mediaRealButton);
        moreAppsRealButton = rootView.findViewById(R.id.moreAppsRealButton);
        // The board's flip-in animator; its target is set each time the board is shown.
        flipInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.in_animation);
        movieButton = rootView.findViewById(R.id.movieButton);
        movieButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                movieButtonPressed();
            }
        });
        hookView = rootView.findViewById(R.id.background_hook);
        semiBlackView = rootView.findViewById(R.id.semiBlackView);
        missionBoardAlphaView = rootView.findViewById(R.id.missionBoardAlphaView);
        /*
            Generate round buttons
         */
        float density = getActivity().getResources().getDisplayMetrics().density;
        // Three density-independent pixels rounded to whole pixels; at density 2.0, 3 * 2 + 0.5 =
        // 6.5 truncates to 6.
        int borderWidth = (int) (3 * density + 0.5f);
        ImageView cameraButton = rootView.findViewById(R.id.cameraButton);
        cameraButton.setImageBitmap(generateBorders(cameraButton, borderWidth));

        cameraRealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeScreenshotButtonPressed();
            }
        });

        ImageView coinsButton = rootView.findViewById(R.id.shopButton);
        coinsButton.setImageBitmap(generateBorders(coinsButton, borderWidth));

        shopRealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShopFragment();
            }
        });

        ImageView mediaButton = rootView.findViewById(R.id.mediaButton);
        mediaButton.setImageBitmap(generateBorders(mediaButton, borderWidth));

        mediaRealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaFragment();
            }
        });

        ImageView moreAppsButton = rootView.findViewById(R.id.moreAppsButton);
        moreAppsButton.setImageBitmap(generateBorders(moreAppsButton, borderWidth));

        moreAppsRealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("", "click");
                // Added on top of the container and put on the back stack, so Back removes it and
                // shows this screen again.
                getFragmentManager().beginTransaction().add(R.id.custom_fragment_container, new MoreAppsFragment()).addToBackStack("moreApps").commit();

                ((MainActivity) getActivity()).trackAnalytics("More Apps", "Button press - SpinVC", null, "SpinVC");

            }
        });

        // The badge is visible only when the time bonus is ready; its alpha is set in the timer
        // and shop callbacks.
        Bitmap badgeBitmap = generateBorders(badgeImageView, borderWidth);
        badgeImageView.setImageBitmap(badgeBitmap);
        // This order is relied on: toggleSideButtons derives offsets from list indexes and handles
        // the badge as a special case.
        buttonsArray = new ArrayList<>();
        buttonsArray.add(cameraButton);
        buttonsArray.add(coinsButton);
        buttonsArray.add(badgeImageView);
        buttonsArray.add(mediaButton);
        buttonsArray.add(moreAppsButton);

        realButtonsArray = new ArrayList<>();
        realButtonsArray.add(cameraRealButton);
        realButtonsArray.add(shopRealButton);
        realButtonsArray.add(mediaRealButton);
        realButtonsArray.add(moreAppsRealButton);

        /*
            Round plus button that toggles the side buttons
         */

        plusImageView.setImageBitmap(generateBorders(plusImageView, borderWidth));
        plusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSideButtons();
            }
        });

        /* Setup bottle */
        bottle = rootView.findViewById(R.id.bottle);
        // Zero sizes make the global layout listener below compute the scaled bitmap once the view
        // has been measured.
        bottleHeight = bottleWidth = 0;
        // imageOriginal is static, so a bitmap decoded by an earlier instance is reused rather
        // than decoded again.
        if (imageOriginal == null) {
            imageOriginal = getSelectedBottleImage();
        }
        if (matrix == null) {
            matrix = new Matrix();
        } else {
            matrix.reset();
        }
        // The bottle takes touches from the start; showMissionBoard detaches the listener while a
        // board is shown and reattaches it on close.
        bottle.setOnTouchListener(new BottleTouchListener());
        ViewTreeObserver viewTreeObserver = bottle.getViewTreeObserver();
        // Runs on every layout pass but does work only while a size is zero, so the centering
        // translation is added to the matrix only once per reset.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (bottleHeight == 0 || bottleWidth == 0) {
                    bottleHeight = bottle.getHeight();
                    bottleWidth = bottle.getWidth();
                    Matrix resize = new Matrix();
                    resize.postScale((float) Math.min(bottleWidth, bottleHeight) / (float) imageOriginal.getWidth(), (float) Math.min(bottleWidth, bottleHeight) / (float) imageOriginal.getHeight());
                    imageScaled = Bitmap.createBitmap(imageOriginal, 0, 0, imageOriginal.getWidth(), imageOriginal.getHeight(), resize, false);
                    float px = bottleWidth / 2 - imageScaled.getWidth() / 2;
                    float py = bottleHeight / 2 - imageScaled.getHeight() / 2;
                    matrix.postTranslate(px, py);
                    bottle.setImageBitmap(imageScaled);
                    bottle.setImageMatrix(matrix);
                }
            }
        });

        /* Setup mission board */
        missionBoardContainer = rootView.findViewById(R.id.missionBoardContainer);
        missionText = rootView.findViewById(R.id.missionText);
        // Layout params are read here before any ResizeAnimation changes them.
        missionBoardInitialWidth = missionBoardContainer.getLayoutParams().width;
        missionBoardInitialHeight = missionBoardContainer.getLayoutParams().height;

        float scale = getResources().getDisplayMetrics().density;
        // A camera distance of 8000 scaled by density keeps perspective mild when the animator
        // rotates the board in 3D, so it is not drawn oversized or clipped mid-flip.
        int distance = 8000;
        float cameraDist = distance * scale;
        missionBoardContainer.setCameraDistance(cameraDist);

        touchArea = rootView.findViewById(R.id.touchArea);


        // Tapping the task text is what closes the board; the listener is detached on release and
        // reattached after the coin animation finishes.
        missionText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return missionBoardPressedWithMotionEvent(event);
            }
        });

        /* Keep the side buttons above the other views */
        RelativeLayout sideButtonsLayout = rootView.findViewById(R.id.sideButtonsLayout);
        // Raises the side buttons above the bottle and background views so they draw on top and
        // take touches first.
        sideButtonsLayout.bringToFront();


        coinImageView = rootView.findViewById(R.id.coinIV);
        // A frame animation; the coin view is cast back to AnimationDrawable and started when a
        // task completes.
        coinImageView.setBackgroundResource(R.drawable.coin_animation);
    }

    /**
     * Returning true for every event keeps the rest of the gesture coming to this listener. Only
     * ACTION_UP closes the board, and detaching the listener first stops a second tap from closing
     * it again before the coin animation ends.
     */
    private boolean missionBoardPressedWithMotionEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchArea.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                touchArea.setVisibility(View.INVISIBLE);
                missionText.setOnTouchListener(null);
                showMissionBoard(false);
                break;
        }
        return true;
    }

    /**
     * Opens or closes the side menu. Example at density 3: the margin is 70 * 3 + 0.5 = 210.5,
     * truncated to 210 px. Opening moves camera to 210, shop to 420, badge to 420 (the shop's
     * offset), media to 630 and more apps to 840; closing runs each back to 0.
     */
    private void toggleSideButtons() {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        float scale = displayMetrics.density;
        int buttonTopMargin = (int) (70 * scale + 0.5f);
        long animationDuration = 600;

        // While a mission board shows, the bottle stays locked until the board is closed.
        if (missionBoardContainer.getVisibility() != View.VISIBLE) {
            bottle.setOnTouchListener(new BottleTouchListener());
        }


        // Rotates the plus icon 0 to 45 degrees on opening and back on closing; fill-after holds
        // the angle between toggles.
        RotateAnimation rotateAnimation = new RotateAnimation(isPlusMenuOpen ? 45 : 0, isPlusMenuOpen ? 0 : 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Flipped before the loop, so the branches below already describe the state the menu is
        // moving to.
        isPlusMenuOpen = !isPlusMenuOpen;
        rotateAnimation.setDuration(animationDuration);
        rotateAnimation.setInterpolator(new AnticipateOvershootInterpolator());
        rotateAnimation.setFillAfter(true);
        plusImageView.startAnimation(rotateAnimation);
        boolean didSwitchBadge = false;
        for (int i = 0; i < buttonsArray.size(); i++) {
            ImageView currentButton = buttonsArray.get(i);
            int yFrom;
            if (isPlusMenuOpen) {
                yFrom = 0;
            } else {
                // Buttons before the badge get one extra margin step; after the badge has been
                // handled, the extra step is dropped.
                yFrom = didSwitchBadge ? 0 : 1;
                yFrom = (yFrom + i) * buttonTopMargin;
            }
            int yTo;
            if (isPlusMenuOpen) {
                yTo = didSwitchBadge ? 0 : 1;
                yTo = (yTo + i) * buttonTopMargin;
            } else {
                yTo = 0;
            }
            TranslateAnimation translateAnimation;
            if (!currentButton.equals(badgeImageView)) {
                translateAnimation = new TranslateAnimation(0, 0, yFrom, yTo);
            } else {
                // The badge uses i times the margin, which at index 2 matches the shop's offset of
                // (1 + 1) times the margin.
                translateAnimation = new TranslateAnimation(0, 0, isPlusMenuOpen ? 0 : i * buttonTopMargin, isPlusMenuOpen ? i * buttonTopMargin : 0);
                didSwitchBadge = true;
            }
            translateAnimation.setDuration(animationDuration);
            translateAnimation.setInterpolator(new AnticipateOvershootInterpolator());
            // Fill-after moves only the drawing, not the layout, so the transparent buttons placed
            // in the layout take the clicks.
            translateAnimation.setFillAfter(true);
            currentButton.startAnimation(translateAnimation);
        }
        for (TextView textView : realButtonsArray) {
            // Transparent buttons accept taps only while the menu is open.
            textView.setClickable(isPlusMenuOpen);
        }
    }

    /**
     * Applies the stored surface. With no stored id, it shows the wood floor and saves a default
     * id. A built-in image surface maps its name to a drawable of the same name; user-made image
     * surfaces leave the background as it is here. A camera surface starts the preview. A missing
     * surface object changes nothing.
     */
    public void loadSurfaceImage(boolean instantLoadMirror) {
        if (dataManager == null) {
            dataManager = DataManager.getInstance(getActivity());
        }
        // The stored id is parsed as an integer, so a non-numeric value throws
        // NumberFormatException.
        if (!dataManager.stringForKey("kSelectedSurfaceId", getContext()).isEmpty()) {
            // exists, check it is built in
            SurfaceObject selectedSurfaceObject = dataManager.getSurfaceObjectWithId(Integer.parseInt(dataManager.stringForKey("kSelectedSurfaceId", getContext())));
            if (selectedSurfaceObject != null) {
                if (selectedSurfaceObject.surfaceType.equals("Image")) {
                    if (cameraBackground != null) {
                        // Stopping the preview frees the camera whenever an image surface is
                        // chosen.
                        cameraBackground.setVisibility(View.INVISIBLE);
                        cameraBackground.stop();
                    }
                    if (!selectedSurfaceObject.userMade) {
                        String surfaceImageName = selectedSurfaceObject.getSurfaceImageName();
                        // This name is rewritten because resource names use lower case and
                        // underscores.
                        if (surfaceImageName.equals("woodFloor")) {
                            surfaceImageName = "wood_floor";
                        }
                        // An unknown name gives identifier 0, which getDrawable rejects with an
                        // exception.
                        int imageResource = getActivity().getResources().getIdentifier(surfaceImageName, "drawable", getActivity().getPackageName());
                        back.setImageDrawable(getActivity().getResources().getDrawable(imageResource));

                    }
                } else if (selectedSurfaceObject.surfaceType.equals("Camera")) {
                    // open the camera the surface is camera
                    loadMirrorSurfaceIfNeeded(instantLoadMirror);
                }
            }
        } else {
            back.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.wood_floor));
            dataManager.setStringForKey("10", "kSelectedSurfaceId", getContext());
        }
    }

    /**
     * Shows the preview view when the camera is not disabled, but starts it only with camera
     * permission granted. It also needs this page visible as the activity's position 0, or
     * instantLoadMirror true, and not already started.
     */
    private void loadMirrorSurfaceIfNeeded(boolean instantLoadMirror) {
        if (!TODUtils.isCameraDisabled(getActivity())) {
            if (cameraBackground != null) {
                cameraBackground.setVisibility(View.VISIBLE);
                int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                    // Only if visible and on the spin tab, or when forced
                    if (((this.isVisible() && ((MainActivity) this.getActivity()).currentPosition == 0) || instantLoadMirror) && !alreadyLoadedCamera) {
                        alreadyLoadedCamera = true;
                        cameraBackground.start();
                    }
                }
            }

        }
    }

    private void showShopFragment() {
        ShopFragment shopFragment = new ShopFragment();
        // The shop reports its dismissal through a static delegate, so it must be set before the
        // transaction commits.
        ShopFragment.delegate = this;
        // Added over this screen with a back-stack entry, so this fragment's views stay in place
        // underneath.
        getFragmentManager().beginTransaction().add(R.id.custom_fragment_container, shopFragment).addToBackStack("shop").commit();
    }


    private void showMediaFragment() {
        MediaFragment mediaFragment = new MediaFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Unlike the shop and more apps, the media screen replaces whatever is already in the
        // container.
        fragmentTransaction.replace(R.id.custom_fragment_container, mediaFragment, "media");
        fragmentTransaction.addToBackStack("media");
        fragmentTransaction.commit();
    }


    /**
     * Stacks every round button except the badge on the plus button by giving it the plus button's
     * own layout params object; toggleSideButtons then fans them out with animations. It needs
     * buttonsArray and realButtonsArray from setVisualContent.
     */
    public void setInitialButtonsLayout() {
        ImageView plusButton = rootView.findViewById(R.id.plusButton);
        layoutParamsArray = new ArrayList<>();
        for (int i = 0; i < buttonsArray.size(); i++) {
            ImageView currentButton = buttonsArray.get(i);
            layoutParamsArray.add((RelativeLayout.LayoutParams) currentButton.getLayoutParams());
            if (!currentButton.equals(badgeImageView)) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) plusButton.getLayoutParams();
                currentButton.setLayoutParams(layoutParams);
            }
        }
        for (TextView textView : realButtonsArray) {
            // The menu starts closed, so no transparent button takes taps yet.
            textView.setClickable(false);
        }
    }

    /**
     * Crops an ImageView's bitmap to a circle and adds a white ring; the view's drawable must be a
     * BitmapDrawable. Example: a 100x80 source with border 6 gives a 112x92 output, radius 40 and
     * centre (56, 46). The 12 px stroke spans radii 34 to 46, so the ring reaches the canvas edge
     * vertically.
     */
    public static Bitmap generateBorders(ImageView imageView, int borderWidth) {
        Bitmap sourceBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();


        // The shorter side sets the radius, so a non-square image loses its corners along the
        // longer side.
        int radius = Math.min(h / 2, w / 2);
        Bitmap output = Bitmap.createBitmap(w + 2 * borderWidth, h + 2 * borderWidth, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        c.drawCircle((w / 2) + borderWidth, (h / 2) + borderWidth, radius, p);

        // SRC_IN keeps source pixels only where the filled circle is opaque, which crops the
        // bitmap to the circle.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(sourceBitmap, borderWidth, borderWidth, p);

        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);

        p.setColor(Color.WHITE);
        // A stroke is centred on its path, so width 2 * border puts one border width inside the
        // circle and one outside it.
        p.setStrokeWidth(borderWidth * 2);

        c.drawCircle(w / 2 + borderWidth, h / 2 + borderWidth, radius, p);
        return output;
    }

    /**
     * Only stopping is implemented; passing true does nothing. Emulators skip the stop call.
     */
    private void toggleCameraView(boolean on) {
        if (!on && !(TODUtils.isEmulator())) {
            if (cameraBackground != null) {
                cameraBackground.stop();
            }
        }
    }
    /*
        Event listeners
     */

    private void takeScreenshotButtonPressed() {
        // Clearing the listener blocks repeat taps until the screenshot finishes or fails; both
        // paths reattach it.
        cameraRealButton.setOnClickListener(null);
        // A white view over the screen's full area gives the flash; it takes the background's
        // layout params, so the container must be a RelativeLayout.
        final RelativeLayout flashView = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) back.getLayoutParams();
        flashView.setLayoutParams(lp);
        flashView.setBackgroundColor(Color.WHITE);


        if (userDataManager.isSoundEffectsEnabled()) {
            userDataManager.playSound(R.raw.camera_shutter, getContext());
        }
        // The flash and the capture touch views, so they run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final RelativeLayout fragmentContainer = getActivity().findViewById(R.id.custom_fragment_container);
                fragmentContainer.addView(flashView);

                flashView.setVisibility(View.VISIBLE);
                // The capture waits until this 500 ms fade ends and the flash view is removed, so
                // the white overlay is left out of the image.
                AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
                alphaAnim.setDuration(500);
                alphaAnim.setFillAfter(true);
                flashView.startAnimation(alphaAnim);
                alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        flashView.setAlpha(0);
                        flashView.clearAnimation();

                        fragmentContainer.removeView(flashView);


                        try {
                            // Renders the whole window through its drawing cache. The bitmap is
                            // copied before the cache is disabled, because disabling releases the
                            // cached bitmap.
                            View decorRootView = getActivity().getWindow().getDecorView().getRootView();
                            decorRootView.setDrawingCacheEnabled(true);
                            final Bitmap bitmap = Bitmap.createBitmap(decorRootView.getDrawingCache());
                            decorRootView.setDrawingCacheEnabled(false);


                            final ImageView bitmapImageView = new ImageView(getActivity());
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
                            bitmapImageView.setLayoutParams(lp);
                            bitmapImageView.setScaleType(ImageView.ScaleType.MATRIX);
                            bitmapImageView.setImageBitmap(bitmap);
                            fragmentContainer.addView(bitmapImageView);

                            // Shrinks and moves the captured image over 700 ms; true shares the
                            // accelerate-decelerate interpolator across both parts.
                            AnimationSet animationSet = new AnimationSet(true);
                            animationSet.setDuration(700);

                            animationSet.setFillEnabled(true);
                            animationSet.setFillBefore(false);
                            animationSet.setFillAfter(true);
                            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());

                            // Scales to zero about the view's top-left corner, the default pivot.
                            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0);
                            scaleAnimation.setFillEnabled(true);
                            scaleAnimation.setFillBefore(false);
                            scaleAnimation.setFillAfter(true);
                            animationSet.addAnimation(scaleAnimation);

                            final RelativeLayout sideButtonsLayout = rootView.findViewById(R.id.sideButtonsLayout);

                            // Targets the side buttons' horizontal centre and the media button's
                            // vertical centre, so the thumbnail flies toward the media entry.
                            TranslateAnimation translate = new TranslateAnimation(0, sideButtonsLayout.getX() + sideButtonsLayout.getWidth() / 2, 0, mediaRealButton.getY() + mediaRealButton.getHeight() / 2);

                            translate.setFillEnabled(true);
                            translate.setFillBefore(false);
                            translate.setFillAfter(true);


                            animationSet.addAnimation(translate);

                            // Index 1 is the translate, the second animation added; its end marks
                            // the whole set's end, since both share the set's duration.
                            animationSet.getAnimations().get(1).setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    bitmapImageView.setVisibility(View.INVISIBLE);
                                    bitmapImageView.clearAnimation();
                                    fragmentContainer.removeView(bitmapImageView);
                                    ((MainActivity) getActivity()).createMediaObjectForImage(bitmap);
                                    ((MainActivity) getActivity()).trackAnalytics("Button press", "User Took Screenshot", "", "SpinVC");
                                    cameraRealButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            takeScreenshotButtonPressed();
                                        }
                                    });

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            bitmapImageView.bringToFront();
                            bitmapImageView.startAnimation(animationSet);

                        } catch (Throwable e) {
                            // Any failure, such as a null drawing cache, still restores the button
                            // listener so screenshots stay possible.
                            e.printStackTrace();
                            // No screenshot: the button takes taps again.
                            cameraRealButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    takeScreenshotButtonPressed();
                                }
                            });
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });


    }

    /**
     * Copies every task of the currently selected category into the pool after clearing it, so
     * duplicates do not build up.
     */
    public void prepareRandomTasksArray() {
        randomTasksArray.clear();
        for (TaskObject taskObject : DataManager.getInstance(getActivity()).selectedCategoryObject(getContext()).tasksArray) {
            randomTasksArray.add(taskObject);
        }
    }

    /**
     * true shows a random task from the pool; the pool must be non-empty, or nextInt throws. false
     * completes the current task, updates the pool, may show an interstitial and runs the
     * board-out and coin animations.
     */
    public void showMissionBoard(boolean show) {
        if (show) {
            // Locks the bottle so it can't be spun while the board is shown.
            bottle.setOnTouchListener(null);
            Random randomGenerator = new Random();
            randomTask = randomTasksArray.get(randomGenerator.nextInt(randomTasksArray.size()));
            playCounter++;
            // Preloads an interstitial on each show; it is only displayed when a board closes and
            // the counter matches the rate.
            setInterstitialAdsIfNeeded();
            // A non-empty localKey is looked up as a string resource of that name in the app
            // package; otherwise the task's own text is shown in upper case.
            missionText.setText(!randomTask.localKey.isEmpty()
                    ? getActivity().getResources().getString(getActivity().getResources().getIdentifier(randomTask.localKey, "string", "com.dratavel.truthordare"))
                    : randomTask.taskDescription.toUpperCase());

            ((MainActivity) getActivity()).trackAnalytics("Mission", "Played", randomTask.isUserMade ? "User made" : "built in", "SpinVC");
            hookView.setAlpha(1);
            // Dims the screen to 70 percent black over 700 ms; fill-after holds the dim until the
            // close fades it out.
            AlphaAnimation dimInAnimation = new AlphaAnimation(0, 0.7f);
            dimInAnimation.setDuration(700);
            dimInAnimation.setFillAfter(true);
            semiBlackView.setVisibility(View.VISIBLE);
            semiBlackView.startAnimation(dimInAnimation);


            missionBoardContainer.setVisibility(View.VISIBLE);
            missionBoardContainer.setAlpha(1.f);
            flipInAnimation.setTarget(missionBoardContainer);
            flipInAnimation.start();

            // A listener is added on every show; the board's fade-out calls removeAllListeners, so
            // only one speaks per show.
            flipInAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (userDataManager.isSpeakTasksEnabled()) {
                        ((MainActivity) getActivity()).tts.setLanguage(TODUtils.getLocalForCurrentLanguage(getActivity()));
                        // The four-argument speak with a CharSequence exists only from Lollipop,
                        // so older devices never hear the task.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((MainActivity) getActivity()).tts.speak(missionText.getText(), TextToSpeech.QUEUE_ADD, null, "");
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        } else {
            // Add user credits
            userDataManager.addUserCredits(dataManager.rewardObjectWithType(DataManager.RewardType.RewardTypePlayTask).reward, getContext());
            if (userDataManager.isSoundEffectsEnabled()) {
                userDataManager.playSound(R.raw.success, getContext());
            }
            // Check if there are no tasks left
            if (randomTasksArray.size() == 1) {
                // Means it's empty and all the tasks have been played - Congrats!
                int selectedCategoryIndex = dataManager.integerForKey("kSelectedCategoryId", getContext());
                ((MainActivity) getActivity()).trackAnalytics("Mission", "All Tasks have been played in a category", String.format("%d", selectedCategoryIndex), "SpinVC");
                // reuse the tasks in the array
                prepareRandomTasksArray();
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.kLastTaskPlayedTitle)
                        .setMessage(R.string.kLastTaskPlayedText)
                        .setPositiveButton(R.string.kLastTaskPlayedTitleShuffle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        })
                        .setNeutralButton(R.string.kLastTaskPlayedChooseNew, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((MainActivity) getActivity()).viewPager.setCurrentItem(3, false);
                                ((MainActivity) getActivity()).tabbar.selectTab(3);
                            }
                        })
                        .show();

            } else {
                // Remove the played task
                randomTasksArray.remove(randomTask);
            }
            // Unlocks the bottle for the next spin.
            bottle.setOnTouchListener(new BottleTouchListener());
            if (TODUtils.isFreeApplication(getActivity())) {
                int interstitialRefreshRate;
                if (DataManager.getInstance(getActivity()).storeSettingsObject != null) {
                    // Example: with a rate of 3 and no store settings, the 3rd, 6th and 9th closes
                    // show an interstitial.
                    interstitialRefreshRate = dataManager.storeSettingsObject.numberOfTasksPerAd;
                } else {
                    interstitialRefreshRate = 3;
                }
                if (playCounter % interstitialRefreshRate == 0) {
                    ((MainActivity) getActivity()).showInterstitialAd();
                }
            }


            // The board fades out in 300 ms; the coin animation starts only after it is hidden.
            AlphaAnimation boardFadeOut = new AlphaAnimation(1, 0f);
            boardFadeOut.setDuration(300);
            boardFadeOut.setFillAfter(true);
            missionBoardContainer.startAnimation(boardFadeOut);
            boardFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    missionBoardContainer.setVisibility(View.GONE);
                    missionBoardContainer.clearAnimation();
                    // Detaches the flip animator so the next show retargets it without piling up
                    // listeners.
                    flipInAnimation.removeAllListeners();
                    flipInAnimation.setTarget(null);

                    coinImageView.setVisibility(View.VISIBLE);

                    // Relies on the background set in setVisualContent being an AnimationDrawable.
                    AnimationDrawable frameAnimation = (AnimationDrawable) coinImageView.getBackground();
                    frameAnimation.start();


                    final ImageView coinsButton = rootView.findViewById(R.id.shopButton);

                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.setDuration(1000);

                    animationSet.setFillEnabled(true);
                    animationSet.setFillBefore(false);
                    animationSet.setFillAfter(true);

                    // Over 1000 ms the coin shrinks to half size while flying to the shop button.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.5f, 1, 0.5f);
                    scaleAnimation.setFillEnabled(true);
                    scaleAnimation.setFillBefore(false);
                    scaleAnimation.setFillAfter(true);
                    animationSet.addAnimation(scaleAnimation);

                    final RelativeLayout sideButtonsLayout = rootView.findViewById(R.id.sideButtonsLayout);

                    float x = sideButtonsLayout.getX() - coinImageView.getX();
                    // While the menu is open, the shop image is only drawn offset by its
                    // fill-after translation and its getY still reports the stacked spot, so the
                    // transparent shop button's Y is used.
                    float y = (isPlusMenuOpen ? shopRealButton.getY() : coinsButton.getY()) - coinImageView.getY();
                    TranslateAnimation translate = new TranslateAnimation(0, x, 0, y);
                    translate.setFillEnabled(true);
                    translate.setFillBefore(false);
                    translate.setFillAfter(true);


                    animationSet.addAnimation(translate);

                    // Index 1 is the translate; its end triggers the fade, the listener reattach
                    // and the coin sound.
                    animationSet.getAnimations().get(1).setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Devices from KitKat fade the coin out over 500 ms before hiding it;
                            // older ones hide it at once. Both paths reattach the mission text
                            // listener afterwards.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                AlphaAnimation coinFadeOut = new AlphaAnimation(1, 0f);
                                coinFadeOut.setDuration(500);
                                coinImageView.startAnimation(coinFadeOut);
                                coinFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        coinImageView.setVisibility(View.INVISIBLE);
                                        coinImageView.clearAnimation();

                                        // Board animations are cleared here only after the coin
                                        // finishes, before taps on the text are accepted again.
                                        missionBoardContainer.clearAnimation();

                                        missionText.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                return missionBoardPressedWithMotionEvent(event);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            } else {
                                coinImageView.setVisibility(View.INVISIBLE);
                                coinImageView.clearAnimation();
                                missionText.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return missionBoardPressedWithMotionEvent(event);
                                    }
                                });
                            }
                            if (userDataManager.isSoundEffectsEnabled()) {
                                userDataManager.playSound(R.raw.coin_single, getContext());
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    coinImageView.bringToFront();
                    coinImageView.startAnimation(animationSet);


                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Lifts the 70 percent dim over 300 ms, in parallel with the board fade.
            AlphaAnimation semiBlackAnim = new AlphaAnimation(0.7f, 0.0f);
            semiBlackAnim.setDuration(300);
            semiBlackAnim.setFillAfter(true);
            semiBlackView.startAnimation(semiBlackAnim);
        }
    }

    /**
     * After the shop closes, shows the badge only when no time is left on the bonus, then takes
     * back the data manager's delegate, which the shop may have replaced.
     */
    @Override
    public void shopViewDidDismissWithLastPurchasedProductDidSawRewards(ProductObject lastPurchasedProduct, boolean didSawRewards) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                badgeImageView.setAlpha(userDataManager.timeLeftForTimeBonus <= 0 ? 1f : 0.f);
            }
        });

        userDataManager.delegate = this;
    }

    /**
     * Converts a touch in view coordinates to degrees from 0 to 360, counterclockwise from the
     * right, around the view centre with y pointing up. Example in a 200x200 view: (200,100) gives
     * 0, (100,0) gives 90, (0,100) gives 180 and (100,200) gives 270. At the exact centre, hypot
     * is 0 and the result is NaN.
     */
    private double getAngle(double xTouch, double yTouch) {
        double x = xTouch - (bottleWidth / 2d);
        // Flips the y axis, since screen y grows downward.
        double y = bottleHeight - yTouch - (bottleHeight / 2d);

        switch (getQuadrant(x, y)) {
            case 1:
                return asin(y / hypot(x, y)) * 180 / PI;
            case 2:
                return 180 - asin(y / hypot(x, y)) * 180 / PI;
            case 3:
                // In the third quadrant asin is negative, so negating it and adding 180 gives an
                // angle between 180 and 270.
                return 180 + (-1 * asin(y / hypot(x, y)) * 180 / PI);
            case 4:
                return 360 + asin(y / hypot(x, y)) * 180 / PI;
            default:
                return 0;
        }
    }

    /**
     * Zero counts as positive on both axes, so the centre falls in quadrant 1 and a point straight
     * below it falls in quadrant 4.
     */
    private static int getQuadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    /**
     * Turns the bottle about the view centre. Positive degrees are clockwise on screen, and the
     * matrix keeps every earlier rotation.
     */
    private void rotateBottle(float degrees) {
        matrix.postRotate(degrees, bottleWidth / 2, bottleHeight / 2);
        bottle.setImageMatrix(matrix);
    }

    /**
     * Only free builds preload ads, and only while this page is visible.
     */
    public void setInterstitialAdsIfNeeded() {
        if (TODUtils.isFreeApplication(getActivity()) && isVisible()) {
            ((MainActivity) getActivity()).createAndLoadInterstitial();
        }
    }

    /**
     * Timer callbacks can arrive after the fragment is detached, and isAdded avoids a null
     * activity. The alpha update runs on the UI thread.
     */
    @Override
    public void timeBonusTimerDidTick() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    badgeImageView.setAlpha(userDataManager.timeLeftForTimeBonus <= 0 ? 1f : 0.f);
                }
            });

        }
    }

    @Override
    public void adDidFinishPlaying() {
    }

    /**
     * Request code for the video capture; the result goes to the activity, which started the
     * intent.
     */
    static final int REQUEST_TAKE_VIDEO = 1;

    /**
     * If the camera is disabled, it asks for permission instead. Otherwise the board grows from
     * its initial size to the full display size over 400 ms while the ads hide, the tab bar slides
     * down by its own height and the alpha overlay fades in; capture launches when the tab bar
     * slide ends.
     */
    public void movieButtonPressed() {
        if (TODUtils.isCameraDisabled(getActivity())) {
            requestCameraPermissionIfNeeded();
        } else {
            ((MainActivity) getActivity()).trackAnalytics("Button press", "Capture the Task", null, "SpinVC");
            WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // Width and height come from the display's reported size, which is the board's
            // full-screen target.
            ResizeAnimation resizeAnimation = new ResizeAnimation(missionBoardContainer, missionBoardInitialWidth, missionBoardInitialHeight, width, height);
            resizeAnimation.setDuration(kMissionBoardVideoAnimationDuration);
            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    ((MainActivity) getActivity()).showHideAdViews(false);
                    // Lifts the board above the side buttons, which were brought to front earlier.
                    missionBoardContainer.bringToFront();

                    TabBar tabBar = ((MainActivity) getActivity()).tabbar;
                    TranslateAnimation anim = new TranslateAnimation(0, 0, 0, tabBar.getHeight());
                    anim.setDuration(kMissionBoardVideoAnimationDuration);
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Waiting for the slide to end means the camera app opens only after
                            // the screen has finished changing.
                            dispatchTakeVideoIntent();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    tabBar.startAnimation(anim);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                    alphaAnimation.setDuration(kMissionBoardVideoAnimationDuration);
                    alphaAnimation.setFillAfter(true);
                    missionBoardAlphaView.setVisibility(View.VISIBLE);
                    missionBoardAlphaView.startAnimation(alphaAnimation);

                }

                @Override
                public void onAnimationEnd(Animation animation) {


                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            missionBoardContainer.startAnimation(resizeAnimation);

        }

    }

    /**
     * Does nothing when no app on the device handles video capture.
     */
    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(takeVideoIntent, REQUEST_TAKE_VIDEO);
        }
    }

    /**
     * If permission is already granted, nothing happens. Otherwise it shows a rationale dialog
     * when the platform suggests one, or asks directly; both use request code 2.
     */
    private void requestCameraPermissionIfNeeded() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
        } else {
            // Preview the permission rationale if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                SurfaceSelectFragment.ConfirmationDialogFragment.newInstance(R.string.kPleaseAllowCameraAccess, new String[]{Manifest.permission.CAMERA}, 2, R.string.kNoCameraAccessAlertTitle)
                        .show(getActivity().getSupportFragmentManager(), "dialog");
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 2);
            }
        }
    }

    /**
     * Animates a view's layout size rather than its drawing. Each frame sets width and height by
     * linear interpolation; example: from 300 to 1080 at time 0.5 gives 690. The last frame's size
     * stays after the animation ends.
     */
    public class ResizeAnimation extends Animation {
        private float mToHeight;
        private float mToWidth;

        private float mFromHeight;
        private float mFromWidth;

        private View mView;

        public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {
            mToHeight = toHeight;
            mToWidth = toWidth;
            mFromHeight = fromHeight;
            mFromWidth = fromWidth;
            mView = v;
            // Default of 300 ms; the callers in this class override it with their own durations.
            setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float height =
                    (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            float width =
                    (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
            ViewGroup.LayoutParams p = mView.getLayoutParams();
            p.height = (int) height;
            p.width = (int) width;
            // Layout params alone don't resize the view; requestLayout makes the new size take
            // effect on each frame.
            mView.requestLayout();
        }
    }

    /**
     * Shrinks the board from its current size back to the initial size over 800 ms. Meanwhile the
     * tab bar slides back up, the ads reappear when that slide ends, and the alpha overlay fades
     * out. When the fade ends, a camera surface's preview is restarted, and closeTask true then
     * closes the board through showMissionBoard(false).
     */
    public void dismissCameraAndCloseTask(final boolean closeTask) {
        ResizeAnimation resizeAnimation = new ResizeAnimation(missionBoardContainer, missionBoardContainer.getWidth(), missionBoardContainer.getHeight(), missionBoardInitialWidth, missionBoardInitialHeight);
        resizeAnimation.setDuration(kMissionBoardDismissVideoAnimationDuration);
        resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                TabBar tabBar = ((MainActivity) getActivity()).tabbar;
                TranslateAnimation anim = new TranslateAnimation(0, 0, tabBar.getHeight(), 0);
                anim.setDuration(kMissionBoardDismissVideoAnimationDuration);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((MainActivity) getActivity()).showHideAdViews(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                tabBar.startAnimation(anim);

                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(kMissionBoardDismissVideoAnimationDuration);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        missionBoardAlphaView.setVisibility(View.INVISIBLE);

                        // Assumes a stored surface id that resolves to a surface object; the
                        // lookup result is used without a null check.
                        SurfaceObject selectedSurfaceObject = dataManager.getSurfaceObjectWithId(Integer.parseInt(dataManager.stringForKey("kSelectedSurfaceId", getContext())));
                        if (selectedSurfaceObject.surfaceType.equals("Camera")) {
                            // Clears the start guard so the preview restarts after the capture app
                            // has used the camera.
                            alreadyLoadedCamera = false;
                            loadMirrorSurfaceIfNeeded(true);
                        }
                        if (closeTask) {
                            showMissionBoard(false);
                        }


                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                missionBoardAlphaView.startAnimation(alphaAnimation);

            }

            @Override
            public void onAnimationEnd(Animation animation) {


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        missionBoardContainer.startAnimation(resizeAnimation);
    }

    /**
     * Turns the bottle with the finger. ACTION_DOWN stops any fling and records the start angle;
     * each ACTION_MOVE rotates by the change in angle since the last event, and ACTION_UP allows
     * fling rotation again. Every event is also passed to the gesture detector, and returning true
     * consumes the whole gesture.
     */
    private class BottleTouchListener implements View.OnTouchListener {
        private double startAngle;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture starts with no quadrants marked.
                    for (int i = 0; i < quadrantTouched.length; i++) {
                        quadrantTouched[i] = false;
                    }
                    allowRotating = false;
                    startAngle = getAngle(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    double currentAngle = getAngle(event.getX(), event.getY());
                    // Example: the finger moves from 90 to 80 degrees, i.e. clockwise, so the
                    // bottle turns 10 degrees clockwise and follows it.
                    rotateBottle((float) (startAngle - currentAngle));
                    startAngle = currentAngle;
                    break;
                case MotionEvent.ACTION_UP:
                    allowRotating = true;
                    break;
            }

            // Marks the quadrant under the finger after every event; onFling reads the flags for
            // paths between quadrants 2 and 4.
            quadrantTouched[getQuadrant(event.getX() - (bottleWidth / 2), bottleHeight - event.getY() - (bottleHeight / 2))] = true;
            // Called after the switch, so ACTION_UP has already set allowRotating when onFling
            // posts the FlingRunnable.
            detector.onTouchEvent(event);

            return true;
        }
    }

    /**
     * Picks a sign for the fling speed so that a clockwise swipe around the centre spins the
     * bottle clockwise. The sum of the two velocities is negated for the listed quadrant pairs.
     * Example: within quadrant 1, vx 800 and vy 600 give +1400; within quadrant 3, vx -800 and vy
     * -600 are negated to +1400. Both turn the bottle clockwise.
     */
    private class BottleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int quadrant1 = getQuadrant(e1.getX() - (bottleWidth / 2), bottleHeight - e1.getY() - (bottleHeight / 2));
            int quadrant2 = getQuadrant(e2.getX() - (bottleWidth / 2), bottleHeight - e2.getY() - (bottleHeight / 2));

            if ((quadrant1 == 2 && quadrant2 == 2 && abs(velocityX) < abs(velocityY))
                    || (quadrant1 == 3 && quadrant2 == 3)
                    || (quadrant1 == 1 && quadrant2 == 3)
                    || (quadrant1 == 4 && quadrant2 == 4 && abs(velocityX) > abs(velocityY))
                    || ((quadrant1 == 2 && quadrant2 == 3) || (quadrant1 == 3 && quadrant2 == 2))
                    || ((quadrant1 == 3 && quadrant2 == 4) || (quadrant1 == 4 && quadrant2 == 3))
                    || (quadrant1 == 2 && quadrant2 == 4 && quadrantTouched[3])
                    || (quadrant1 == 4 && quadrant2 == 2 && quadrantTouched[3])) {

                bottle.post(new FlingRunnable(-1 * (velocityX + velocityY)));
            } else {
                bottle.post(new FlingRunnable(velocityX + velocityY));
            }
            return true;
        }
    }

    /**
     * Spins the bottle down step by step: each run turns it velocity/150 degrees, divides velocity
     * by 1.03 and posts itself again. Example: 1400 starts at about 9.3 degrees a step and totals
     * about 320 degrees over about 190 runs.
     */
    private class FlingRunnable implements Runnable {
        private float velocity;

        public FlingRunnable(float velocity) {
            this.velocity = velocity;
        }

        @Override
        public void run() {
            // A touch on the bottle clears allowRotating, which ends the spin here without opening
            // a board.
            if (abs(velocity) > 5 && allowRotating) {
                rotateBottle(velocity / 150);
                velocity /= 1.03;
                bottle.post(this);
            } else if (Math.abs(velocity) < 5) {
                showMissionBoard(true);
            }
        }
    }
}
