/*
 * Shows a three-column grid of the surfaces listed in DataManager.surfaceTypesArray and stores the
 * chosen one as a string id under "kSelectedSurfaceId", mirrored in the topItem label. The
 * "Camera" surface cell shows a live CameraView preview, but only when camera permission is
 * granted and the main activity is on position 2; choosing it first needs the purchased mirror
 * product, otherwise a ShopFragment opens and its dismiss callback selects the camera surface. Any
 * successful pick stores the id, jumps the main pager to page 0 and asks spinFragment to reload
 * its surface image. Between onCreateView and onDestroyView a local "iapProductPurchased"
 * broadcast re-runs the grid's margin layout, and the host's pause and resume calls stop the
 * preview and rebind the cells.
 */
package com.dratavel.truthordare.Fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;
import com.dratavel.truthordare.MainActivity.MainActivity;
import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.ProductObject;
import com.dratavel.truthordare.Objects.SurfaceObject;
import com.dratavel.truthordare.R;
import com.dratavel.truthordare.Utils.FragmentLifecycle;
import com.dratavel.truthordare.Utils.TODUtils;

import java.util.ArrayList;

import sun.bob.tabbar.TabBar;

/**
 * The SurfaceTexture callbacks only log, except onSurfaceTextureDestroyed, which stops the last
 * opened camera view; the ShopViewDelegate callback is how the shop reports back after a mirror
 * purchase.
 */
public class SurfaceSelectFragment extends Fragment 
        implements ShopViewDelegate, FragmentLifecycle, TextureView.SurfaceTextureListener {

    private RecyclerView.LayoutManager     surfaceLayoutManager;
    private DataManager                    dataManager;
    public  RecyclerView.Adapter           surfaceAdapter;
    private RecyclerView                   surfaceRecyclerView;
    /**
     * Null until mCallback reports an opened camera; only onSurfaceTextureDestroyed reads it.
     */
    private CameraView                     openedCameraView;

    View rootView;
    private TextView topItem;

    private static final String FRAGMENT_DIALOG = "dialog";

    private BroadcastReceiver iapProductPurchased = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The grid margins are recomputed only after an in-app upgrade; other broadcasts of
            // this action change nothing.
            if ( TODUtils.isUpgradedFromInApp(context.getApplicationContext()) ) {
                stretchTableView();
            }
        }
    };
    
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.surface_fragment, container, false);

        topItem   = rootView.findViewById(R.id.topItem);
        dataManager = DataManager.getInstance(getActivity());
        
        surfaceRecyclerView = rootView.findViewById(R.id.surfaceRecyclerView);
        // Three equal columns; each cell is also sized to a third of the screen width in
        // onBindViewHolder.
        surfaceLayoutManager = new GridLayoutManager(getActivity(), 3) {
            @Override public boolean canScrollVertically() {
                return true;
            }
        };
        surfaceRecyclerView.setLayoutManager(surfaceLayoutManager);

        surfaceAdapter = new SurfaceAdapter(dataManager.surfaceTypesArray);
        surfaceRecyclerView.setAdapter(surfaceAdapter);

        ((MainActivity)getActivity()).trackAnalyticsWithScreen("SurfaceVC");

        // Paired with the unregister in onDestroyView, so the receiver lives exactly as long as
        // this fragment's view.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(iapProductPurchased, new IntentFilter("iapProductPurchased"));

        stretchTableView();

        // parseInt below would throw on an empty string, so a missing selection is first stored as
        // "0"; on a first launch the label therefore shows surface id 0.
        if ( dataManager.stringForKey("kSelectedSurfaceId", getContext()).isEmpty() ){
            dataManager.setStringForKey("0", "kSelectedSurfaceId", getContext());
        }
        SurfaceObject selectedSurfaceObject = dataManager.getSurfaceObjectWithId(Integer.parseInt(dataManager.stringForKey("kSelectedSurfaceId", getContext())));
        // localKey is used as a string resource name looked up in the fixed package; getIdentifier
        // returns 0 for an unknown name and getString(0) then throws Resources.NotFoundException.
        topItem.setText(getResources().getString(getResources().getIdentifier(selectedSurfaceObject.localKey, "string", "com.dratavel.truthordare") ));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again by the next onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(iapProductPurchased);
    }

    @Override
    public void onPauseFragment() {
        // Leaving the page stops the camera preview so it does not keep running off screen.
        toggleCameraView(false);
    }

    @Override
    public void onResumeFragment() {
        reloadViewObjectsIfNeeded();
        // Rebinding all cells reruns onBindViewHolder, which restarts the camera preview when the
        // page is showing.
        surfaceAdapter.notifyDataSetChanged();
    }

    // In case this fragment's views were lazy-loaded
    private void reloadViewObjectsIfNeeded() {

        if ( dataManager == null ) {
            dataManager = DataManager.getInstance(getActivity());
        }
        if ( surfaceRecyclerView == null ) {
            // rootView must already be inflated here, since the lookup goes through it.
            surfaceRecyclerView = rootView.findViewById(R.id.surfaceRecyclerView);
        }
        if ( surfaceAdapter == null ) {
            surfaceAdapter = new SurfaceAdapter(dataManager.surfaceTypesArray);
            surfaceRecyclerView.setAdapter(surfaceAdapter);
        }
        if ( surfaceLayoutManager == null ) {
            surfaceLayoutManager = new GridLayoutManager(getActivity(), 3) {
                @Override
                public boolean canScrollVertically() {
                    return true;
                }
            };
        }
    }

    private void toggleCameraView(boolean switchOn) {

        SurfaceObject cameraSurfaceObject = null;
        // The loop has no break, so the last "Camera" entry wins if several exist.
        for (SurfaceObject surface : dataManager.surfaceTypesArray) {
            if ( surface.surfaceType.equals("Camera") ) {
                cameraSurfaceObject = surface;
            }
        }

        // A view holder exists only while that cell is laid out; when it is null there is no
        // preview to start or stop.
        SurfaceAdapter.ViewHolder cell = (SurfaceAdapter.ViewHolder) surfaceRecyclerView.findViewHolderForAdapterPosition(dataManager.surfaceTypesArray.indexOf(cameraSurfaceObject));

        if ( cell != null ) {
            if (switchOn) {
                // Same condition onBindViewHolder uses, so the preview runs only while this
                // fragment is visible and the activity is at position 2.
                if (isVisible() && ((MainActivity) getActivity()).currentPosition == 2) {
                    cell.cameraView.start();
                }
            } else {
                cell.cameraView.stop();
            }
        }
    }

    /**
     * Records which CameraView opened so onSurfaceTextureDestroyed can stop it; the other two
     * callbacks only log.
     */
    private CameraView.Callback mCallback = new CameraView.Callback() {

        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d("", "onCameraOpened");
            openedCameraView = cameraView;
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            Log.d("", "onCameraClosed");
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            Log.d("", "onPictureTaken " + data.length);
        }

    };

    private void requestCameraPermissionIfNeeded() {
        // Runs on every bind of the camera cell; once permission is granted this whole block is
        // skipped.
        if ( ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, the explanation dialog asks first;
            // otherwise the system prompt appears directly, but only while the activity's pager is
            // on page 2.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) ) {
                ConfirmationDialogFragment.newInstance(R.string.kSurfaceDetailLabelText,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION,
                        R.string.kNoCameraAccessAlertTitle)
                        .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
            }
            else if ( ((MainActivity)getActivity()).viewPager.getCurrentItem() == 2 ) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        }
     }

    /**
     * The same request code is used by the direct request and the dialog's request, so the
     * activity's result handling sees both the same way.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * All inputs travel in the argument Bundle, so the dialog can rebuild itself after the
     * fragment manager recreates it.
     */
    public static class ConfirmationDialogFragment extends DialogFragment {

        private static final String ARG_MESSAGE = "message";
        private static final String ARG_PERMISSIONS = "permissions";
        private static final String ARG_REQUEST_CODE = "request_code";
        private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

        public static ConfirmationDialogFragment newInstance(@StringRes int message,
                                                             String[] permissions, int requestCode, @StringRes int notGrantedMessage) {
            ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_MESSAGE, message);
            args.putStringArray(ARG_PERMISSIONS, permissions);
            args.putInt(ARG_REQUEST_CODE, requestCode);
            args.putInt(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(args.getInt(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] permissions = args.getStringArray(ARG_PERMISSIONS);
                            if (permissions == null) {
                                // A dialog built without a permission array cannot request
                                // anything, so OK fails loudly instead.
                                throw new IllegalArgumentException();
                            }
                            ActivityCompat.requestPermissions(getActivity(),
                                    permissions, args.getInt(ARG_REQUEST_CODE));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling makes no request; it only shows the not-granted
                                    // text as a toast.
                                    Toast.makeText(getActivity(),
                                            args.getInt(ARG_NOT_GRANTED_MESSAGE),
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                    .create();
        }
    }
    /**
     * Sizes the grid to fill its parent above the tab bar and, in the free version, above a 50dp
     * ad space, and widens it slightly past both sides.
     */
    private void stretchTableView() {

        TabBar tabBar = ((MainActivity) getActivity()).tabbar;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        int adHeight = 0;
        if ( TODUtils.isFreeApplication(getActivity()) ) {
            // Converts 50dp to pixels: at density 2.0 this gives 100 px.
            adHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        }

        // With a 112 px tab bar at density 2.0 in the free version, the bottom margin is 100 + 112
        // = 212 px.
        params.setMargins(0, 0, 0, adHeight + tabBar.getLayoutParams().height);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        float dp = 1f;
        // Adding 0.5 before the int cast rounds to the nearest pixel: density 2.625 gives
        // (int)3.125 = 3 px.
        int oneDpInPixels = (int) (metrics.density * dp + 0.5f);

        // These assignments run after setMargins and replace its zero side margins: at density 3
        // the grid extends 3 px to the left and 6 px to the right.
        params.leftMargin = -oneDpInPixels;
        params.rightMargin = -oneDpInPixels * 2;
        
        surfaceRecyclerView.setLayoutParams(params);
    }

    @Override
    public void shopViewDidDismissWithLastPurchasedProductDidSawRewards(ProductObject product, boolean didSawRewards) {

        // After the shop closes, a purchased mirror product selects the camera surface at once:
        // the label and the stored id both change.
        if ( UserDataManager.getInstance(getActivity()).isPurchasedProductWithType(DataManager.ProductType.ProductTypeMirrorSurface) ) {

            for(SurfaceObject surfaceObj : dataManager.surfaceTypesArray) {
                if (surfaceObj.surfaceType.equals("Camera")) {

                    topItem.setText(getResources().getString(getResources().getIdentifier(surfaceObj.localKey, "string", "com.dratavel.truthordare") ));
                    dataManager.setStringForKey(String.valueOf(surfaceObj.surfaceID), "kSelectedSurfaceId", getContext());
                    break;
                }
            }
        }

        // Runs even without a purchase, so the selected marker is redrawn in either case.
        surfaceAdapter.notifyDataSetChanged();
    }

    private void userDidSelectMirrorSurface() {

        ((MainActivity) getActivity()).trackAnalytics("Shop", "User opened shop (SurfaceVC)", null, "SurfaceVC");

        // Opens the shop in prizes mode for the mirror product; the static delegate routes the
        // dismiss callback back to this instance.
        ProductObject mirrorObj = dataManager.productObjectWithType(DataManager.ProductType.ProductTypeMirrorSurface);
        ShopFragment shopFragment = new ShopFragment();
        shopFragment.mode    = ShopFragment.ShopMode.ShopModePrizes.intValue;
        shopFragment.product = mirrorObj;
        ShopFragment.delegate = this;
        // Added on top of custom_fragment_container with a "shop" back stack entry, so Back
        // returns to this grid.
        getFragmentManager().beginTransaction().add(R.id.custom_fragment_container, shopFragment).addToBackStack("shop").commit();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d("", "onPictureTaken ");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d("", "onPictureTaken ");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.i("", "onPictureTaken");
        // Stops the camera view recorded in onCameraOpened; returning false tells the TextureView
        // not to release the SurfaceTexture itself.
        openedCameraView.stop();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        Log.d("", "onPictureTaken ");
    }

    public class SurfaceAdapter extends RecyclerView.Adapter<SurfaceAdapter.ViewHolder> {

        /**
         * Raw list; each item is cast to SurfaceObject in onBindViewHolder.
         */
        private ArrayList dataSource;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class ViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout  surfaceMainContainer;
            TextView        surfaceCellTouchArea;
            ImageView       surfaceImageView;
            TextView        selectedLabel;
            CameraView      cameraView;
            TextView        detailLabel;
            
            ViewHolder(View itemView) {

                super(itemView);
                surfaceMainContainer = itemView.findViewById(R.id.surfaceMainContainer);
                surfaceCellTouchArea = itemView.findViewById(R.id.surfaceCellTouchArea);
                surfaceImageView     = itemView.findViewById(R.id.surfaceImageView);
                selectedLabel        = itemView.findViewById(R.id.selectedLabel);
                cameraView           = itemView.findViewById(R.id.cameraView);
                detailLabel          = itemView.findViewById(R.id.detailLabel);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        SurfaceAdapter(ArrayList dataSource) {
            this.dataSource = dataSource;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public SurfaceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.surface_cell, parent, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder cell, int position) {

            final SurfaceObject currentSurfaceObject = (SurfaceObject)dataSource.get(position);
           
            DisplayMetrics metrics = SurfaceSelectFragment.this.getActivity().getResources().getDisplayMetrics();

            // One density-independent pixel rounded to whole pixels, used as the gap under each
            // cell.
            int marginSpace = (int) (1 * metrics.density + 0.5f);

            // Square cells one third of the screen width: a 1080 px wide screen gives 360 x 360 px
            // cells.
            int cellSize = metrics.widthPixels / 3;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);

            params.bottomMargin = marginSpace;
            cell.surfaceMainContainer.setLayoutParams(params);
            // Holders are reused, so the detail label is hidden on every bind and shown again only
            // for a disabled camera.
            cell.detailLabel.setVisibility(View.INVISIBLE);

            if ( !currentSurfaceObject.surfaceType.equals("Camera") ) {

                String imageName = currentSurfaceObject.getSurfaceImageName();

                // The drawable name differs from the stored image name for this one entry, so
                // "woodFloor" becomes "wood_floor" and then "wood_floor_thumb".
                if ( imageName.equals("woodFloor") ) {
                    imageName = "wood_floor";
                }

                String imageString = String.format("%s_thumb", imageName);
                // getIdentifier returns 0 when no drawable has this name, and getDrawable(0) then
                // throws.
                int imageID = SurfaceSelectFragment.this.getActivity().getResources().getIdentifier(imageString, "drawable",
                        SurfaceSelectFragment.this.getActivity().getPackageName());
                Drawable surfaceImage = SurfaceSelectFragment.this.getActivity().getResources().getDrawable(imageID);

                cell.surfaceImageView.setImageDrawable(surfaceImage);
            }

            if ( currentSurfaceObject.surfaceType.equals("Camera") ) {

                requestCameraPermissionIfNeeded();

                // With the camera disabled the cell shows its detail label and no preview.
                if (TODUtils.isCameraDisabled(getActivity())) {
                    cell.detailLabel.setVisibility(View.VISIBLE);

                } else {

                    if (cell.cameraView != null) {
                        // Registers mCallback so that opening this preview records it in
                        // openedCameraView.
                        cell.cameraView.addCallback(mCallback);
                    }

                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cell.cameraView.setVisibility(View.VISIBLE);

                        // Permission alone is not enough; the preview starts only while this page
                        // is on screen.
                        if (isVisible() && ((MainActivity) getActivity()).currentPosition == 2) {
                            cell.cameraView.start();
                        }
                    }
                }

            }
            else {
                // A recycled holder may have shown the camera before, so its preview is hidden and
                // stopped for every other surface.
                cell.cameraView.setVisibility(View.INVISIBLE);
                cell.cameraView.stop();
            }

            // The marker is hidden by alpha and shown only when the stored id, compared as a
            // string, equals this surface's id.
            cell.selectedLabel.setAlpha(0f);

            // set selected label if needed
            if ( dataManager.stringForKey("kSelectedSurfaceId", getContext()).equals(String.valueOf(currentSurfaceObject.surfaceID)) ) {
                    cell.selectedLabel.bringToFront();
                    cell.selectedLabel.setAlpha(1f);
            }

            // TouchArea Clicks
            cell.surfaceCellTouchArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (currentSurfaceObject.surfaceType.equals("Camera") ) {

                        // The camera can be chosen only if it is enabled and the mirror product is
                        // bought; otherwise the tap shows an alert or opens the shop and selects
                        // nothing.
                        if ( TODUtils.isCameraDisabled(getActivity()) ) {

                            // Camera isn't available
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.kNoCameraAccessAlertTitle)
                                    .setMessage(R.string.kNoCameraAccessAlertText)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    });

                            builder.show();
                            return;
                        }
                        else if ( !UserDataManager.getInstance(getActivity()).isPurchasedProductWithType(DataManager.ProductType.ProductTypeMirrorSurface) ) {

                            userDidSelectMirrorSurface();
                            return;
                        }
                    }

                    // Reached for any plain surface, or for the camera once both checks above
                    // pass.
                    String surfaceName = getResources().getString(getResources().getIdentifier(currentSurfaceObject.localKey, "string", "com.dratavel.truthordare") );

                    topItem.setText(surfaceName);
                    // Stored as a string because onCreateView reads the key back with parseInt.
                    dataManager.setStringForKey(String.valueOf(currentSurfaceObject.surfaceID), "kSelectedSurfaceId", getContext());

                    ((MainActivity) getActivity()).trackAnalytics("Surface changed", surfaceName, currentSurfaceObject.surfaceType, "SurfaceVC");
                    // Stops this cell's preview before the pager moves away from the grid.
                    cell.cameraView.stop();

                    ((MainActivity)getActivity()).viewPager.setCurrentItem(0, false);
                    ((MainActivity)getActivity()).tabbar.selectTab(0);
                    ((MainActivity)getActivity()).spinFragment.loadSurfaceImage(true);
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // One cell per entry in the list passed to the constructor.
            return dataSource.size();
        }

    }

}
