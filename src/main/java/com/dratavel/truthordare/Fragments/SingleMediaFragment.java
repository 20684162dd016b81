/*
 * Shows one saved media item and lets the user share or delete it; the code that creates the
 * fragment must set the public mediaObject before either button is pressed, because both click
 * handlers read it at click time. Sharing an image (media type 0) reads the JPEG from the app's
 * private "Documents" directory, re-encodes it into a fixed file in external storage and sends
 * that file through a FileProvider Uri. Other media types send the object's stored Uri as
 * "video/mp4". Deleting removes the object from UserDataManager's mediaArray, saves the list, then
 * refreshes the fragment tagged "media" and sends its pager back to page 0.
 */
package com.dratavel.truthordare.Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dratavel.truthordare.Managers.UserDataManager.UserDataManager;
import com.dratavel.truthordare.Objects.MediaObject;
import com.dratavel.truthordare.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SingleMediaFragment extends Fragment {

    public ImageView imageView;
    public VideoView mVideoView;

    /**
     * Not set anywhere in this class; a null value here makes either click handler throw.
     */
    public MediaObject mediaObject;
    View rootView;
    ImageView shareButton;
    ImageView deleteButton;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.single_media_fragment, container, false);

        imageView = rootView.findViewById(R.id.singleMediaImageView);
        mVideoView = rootView.findViewById(R.id.mVideoView);

        shareButton = rootView.findViewById(R.id.shareMediaButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Media type 0 is an image
                if (mediaObject.getMediaType() == 0) {
                    File directory = getActivity().getDir("Documents", Context.MODE_PRIVATE);
                    // The stored name has no extension, so ".jpg" is appended: a media file name
                    // "abc" is read from Documents/abc.jpg.
                    File file = new File(directory, mediaObject.getMediaFileName() + ".jpg");

                    Bitmap bm = null;
                    // If the file cannot be opened, the outer catch only prints the stack trace,
                    // so the tap starts no share and shows no message.
                    try (FileInputStream in = new FileInputStream(file)) {
                        bm = BitmapFactory.decodeStream(in);

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpeg");

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The shared bytes are a fresh JPEG encoding of the decoded bitmap at
                        // quality 100, not a byte copy of the stored file.
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                        // The shared copy always goes to one fixed name in external storage, so
                        // each image share overwrites the previous one. The Uri in the share
                        // intent names this same file through the app's file provider.
                        File sharedFile = new File(Environment.getExternalStorageDirectory()
                                + File.separator + "temporary_file.jpg");
                        try {
                            // createNewFile returns false when the file already exists and that
                            // result is ignored; the FileOutputStream below then truncates and
                            // rewrites it.
                            sharedFile.createNewFile();
                            try (FileOutputStream fo = new FileOutputStream(sharedFile)) {
                                fo.write(bytes.toByteArray());
                            }
                        } catch (IOException e) {
                            Toast.makeText(getActivity(),"Sharing media requires an SD Card",Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                            // Returning here skips building the chooser, so a failed write never
                            // sends a share intent.
                            return;
                        }

                        // The authority is the package name plus ".fileprovider"; getUriForFile
                        // throws IllegalArgumentException when no provider with that authority
                        // covers the file's path.
                        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", sharedFile));
                        // The receiving app can open the content Uri only because of this read
                        // grant.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(share, "Share Image"));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                    // Videos are not copied; the Uri stored on the media object is passed on as
                    // is, and no read-permission flag is added.
                    Uri uri  = mediaObject.getMediaURI();

                    sharingIntent.setType("video/mp4");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM,
                            uri);
                    startActivity(Intent.createChooser(sharingIntent, "Share Video"));

                }
            }
        });

        deleteButton = rootView.findViewById(R.id.deleteMediaButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // remove matches by equals(); saveMediaArray then persists the shortened list, so
                // the item is gone on the next load as well.
                UserDataManager.getInstance(getActivity()).mediaArray.remove(mediaObject);
                UserDataManager.getInstance(getActivity()).saveMediaArray(getContext());

                // The cast assumes the activity's fragment manager holds a MediaFragment under the
                // tag "media"; findFragmentByTag returns null when none is attached.
                MediaFragment mediaFragment = (MediaFragment) getActivity().getSupportFragmentManager().findFragmentByTag("media");
                mediaFragment.mediaGridFragment.mediaAdapter.notifyDataSetChanged();
                // The pager is moved back to page 0 before paging is turned off, so the user lands
                // on the first page and cannot swipe to other pages.
                mediaFragment.viewPager.setCurrentItem(0);
                mediaFragment.viewPager.setPagingEnabled(false);
            }
        });

        return rootView;
    }


}
