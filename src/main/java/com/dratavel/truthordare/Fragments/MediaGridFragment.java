/*
 * Shows the saved media list as a three-column grid of square thumbnails, with an empty-state
 * container when the list has no items. The adapter wraps userDataManager.mediaArray itself, so
 * item count and binding follow that shared list. Each cell reads its thumbnail from the
 * app-private "Documents" directory. Tapping a cell finds the hosting MediaFragment by the tag
 * "media", loads the photo or starts the video in that fragment's single-item page, and switches
 * its pager to page 1. MediaFragment also calls setupNoMediaImageView when the pager returns to
 * this page.
 */
package com.dratavel.truthordare.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavel.truthordare.Managers.DataManager.DataManager;
import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.MediaObject;
import com.dratavel.truthordare.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MediaGridFragment extends Fragment {

    View rootView;
    UserDataManager userDataManager;
    DataManager dataManager;
    private RecyclerView mediaRecyclerView;

    public RecyclerView.Adapter mediaAdapter;
    private RecyclerView.LayoutManager mediaLayoutManager;
    LinearLayout noMediaContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.media_grid_fragment, container, false);

        noMediaContainer = rootView.findViewById(R.id.noMediaContainer);

        dataManager = DataManager.getInstance(getActivity());
        userDataManager = UserDataManager.getInstance(getActivity());

        mediaRecyclerView = rootView.findViewById(R.id.mediaRecyclerView);
        // Three columns; canScrollVertically always returns true, so vertical scrolling does not
        // depend on the default check.
        mediaLayoutManager = new GridLayoutManager(getActivity(), 3) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };

        // The constructor stores the list reference itself, so the grid shows whatever mediaArray
        // holds at bind time; its entries are cast to MediaObject in onBindViewHolder.
        mediaAdapter = new MediaAdapter(userDataManager.mediaArray);
        mediaRecyclerView.setAdapter(mediaAdapter);
        mediaRecyclerView.setLayoutManager(mediaLayoutManager);

        setupNoMediaImageView();

        return rootView;
    }

    /**
     * This needs onCreateView to have run, since it reads noMediaContainer and mediaAdapter.
     * INVISIBLE rather than GONE keeps the container's layout space when items exist.
     */
    public void setupNoMediaImageView() {
        noMediaContainer.setVisibility(mediaAdapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
    }


    public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {
        private ArrayList dataSource;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout mediaMainContainer;
            public ImageView mediaImageView;
            public TextView mediaCellTouchArea;
            public ImageView playIcon;

            public ViewHolder(View itemView) {
                super(itemView);

                mediaMainContainer = itemView.findViewById(R.id.mediaMainContainer);
                mediaCellTouchArea = itemView.findViewById(R.id.mediaCellTouchArea);
                mediaImageView = itemView.findViewById(R.id.mediaImageView);
                playIcon = itemView.findViewById(R.id.playIcon);
            }
        }

        public MediaAdapter(ArrayList dataSource) {
            this.dataSource = dataSource;
        }

        @Override
        public MediaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_cell, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder cell, int position) {
            final MediaObject currentMediaObject = (MediaObject) dataSource.get(position);

            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();

            // Cells are sized from the screen width, not the RecyclerView's: a width of 1080 px
            // gives 360 px squares. The 1 dp bottom gap is rounded to pixels, so density 2.625
            // gives (int)(2.625 + 0.5) = 3 px.
            float scale = displayMetrics.density;
            int space =  (int) (1 * scale + 0.5f);
            int width = displayMetrics.widthPixels;

            int cellSize= (width / 3);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cellSize, cellSize);
            layoutParams.bottomMargin = space;

            cell.mediaMainContainer.setLayoutParams(layoutParams);

            final File documentsDir = getActivity().getDir("Documents", Context.MODE_PRIVATE);
            // Thumbnails are read from the app-private "Documents" directory as
            // "<mediaFileName>-thumb.jpg". If the file is missing, the error is logged and the
            // image view is cleared, so a recycled cell shows no other item's thumbnail.
            File f = new File(documentsDir,currentMediaObject.getMediaFileName()+"-thumb.jpg");
            try (FileInputStream in = new FileInputStream(f)) {
                cell.mediaImageView.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                cell.mediaImageView.setImageDrawable(null);
                e.printStackTrace();
            }
            // Type 0 is treated as a photo and gets no play icon; any other type shows the icon
            // and is handled as a video on tap.
            cell.playIcon.setVisibility(currentMediaObject.getMediaType() == 0 ? View.INVISIBLE : View.VISIBLE);

            cell.mediaCellTouchArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast and field access require the host to have added a MediaFragment
                    // with the tag "media". The single page's imageView and mVideoView are used
                    // directly, which works because MediaFragment's offscreen limit keeps that
                    // page's view created.
                    MediaFragment mediaFragment = (MediaFragment) getActivity().getSupportFragmentManager().findFragmentByTag("media");
                    SingleMediaFragment singleMediaFragment = mediaFragment.singleMediaFragment;
                    singleMediaFragment.mediaObject = currentMediaObject;

                    // Photos load the full image "<mediaFileName>.jpg" from the same directory. If
                    // reading fails, the error is logged and the image view keeps whatever it
                    // showed before.
                    if (currentMediaObject.mediaType == 0) {
                        singleMediaFragment.imageView.setVisibility(View.VISIBLE);
                        singleMediaFragment.mVideoView.setVisibility(View.INVISIBLE);

                        File f = new File(documentsDir,currentMediaObject.getMediaFileName()+".jpg");
                        try (FileInputStream in = new FileInputStream(f)) {
                            singleMediaFragment.imageView.setImageBitmap(BitmapFactory.decodeStream(in));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {

                        // Videos play from mediaURI rather than from the Documents directory.
                        // Without the permission, a request is made and the single page is left
                        // unchanged, but the pager still moves to page 1 below.
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    12);

                        } else {
                            singleMediaFragment.imageView.setVisibility(View.INVISIBLE);
                            singleMediaFragment.mVideoView.setVisibility(View.VISIBLE);

                            singleMediaFragment.mVideoView.setVideoURI(currentMediaObject.mediaURI);
                            singleMediaFragment.mVideoView.start();
                        }

                    }

                    // Page 1 is selected in every branch, and MediaFragment's page listener then
                    // enables swiping so the user can swipe back to the grid.
                    mediaFragment.viewPager.setCurrentItem(1);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is read from the shared list on each call, so setupNoMediaImageView
            // reflects that list's current size.
            return dataSource.size();
        }
    }
}
