/*
 * Shows a bottom sheet offering camera, album or cancel, and hands the chosen photos to the host
 * AddPhototFragmentActivity through addPhotoToGridView. The host must call setParentInfo first:
 * the album button and both result paths cast mParentActivity to that activity, and the slide
 * animations play on the cover view it supplies. The camera path writes to a file named here and
 * kept across recreation. The album path goes through ChooseUploadImageActivity with the host's
 * current photo count, so the nine-photo cap covers both. Each button, and the area outside the
 * sheet, slides the sheet out.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.views.AddPhototFragmentActivity;

import java.io.File;
import java.util.ArrayList;

public class GambleChoosePhotoWayFragment extends Fragment {
    private static final String TAG = "ChooseCameraAlbumFragment";
    /**
     * These request codes tell the two kinds of result apart in onActivityResult.
     */
    public static final int PHOTO_FROM_CAMERA_REQUEST = 1;
    public static final int PHOTO_FROM_ALBUM_REQUEST = 2;
    private FragmentActivity mParentActivity;
    private View mCoverRectView;
    private View mOutsideView;
    private View mChooseCameraBtn;
    private View mChooseAlbumBtn;
    private View mChooseCancelBtn;

    /**
     * Set only when the camera is launched; it is both the file the camera app is asked to write
     * and the path later handed to the host.
     */
    private String mCameraPhotoPath = null;
    private ArrayList<String> mChoosedPhotosList = null;

    private Animation bottomIn;
    private Animation bottomOut;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater themedInflater = inflater;
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.PopupActivity);
        // The popup theme reaches only this fragment's views, through an inflater bound to a
        // themed context.
        themedInflater = inflater.cloneInContext(ctw);

        View view = themedInflater.inflate(R.layout.fragment_choose_camera_album, container, false);
        // A screen made again while the camera app is open keeps the path the camera writes to.
        if (savedInstanceState != null) {
            mCameraPhotoPath = savedInstanceState.getString("cameraPhotoPath");
        }
        init(view);
        initAnimation(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraPhotoPath", mCameraPhotoPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_FROM_CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                ((AddPhototFragmentActivity) mParentActivity).addPhotoToGridView(mCameraPhotoPath);
            }
        } else if (requestCode == PHOTO_FROM_ALBUM_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // ChooseUploadImageActivity returns RESULT_OK only from its OK button, which
                // always puts the "photos" extras, so data is present on this branch.
                Bundle bundle = data.getExtras();
                ArrayList<String> choosedPhotosList = bundle.getStringArrayList("photos");
                if (choosedPhotosList != null && choosedPhotosList.size() >= 0) {
                    // Photos are added one at a time, in the order they were chosen.
                    for (int i = 0; i < choosedPhotosList.size(); i++) {
                        String photoPath = choosedPhotosList.get(i);
                        ((AddPhototFragmentActivity) mParentActivity).addPhotoToGridView(photoPath);
                    }
                }
            }
        }
    }

    /**
     * Call this before the sheet is used; coverRect may be null, and the two animation methods
     * then do nothing.
     */
    public void setParentInfo(FragmentActivity parent, View coverRect) {
        mParentActivity = parent;
        mCoverRectView = coverRect;
    }

    public void setBottomOutAnim() {
        if (mCoverRectView != null) {
            // Clearing first stops a slide still in progress, so the new one starts from its
            // beginning.
            mCoverRectView.clearAnimation();
            mCoverRectView.startAnimation(bottomOut);
            mCoverRectView.setVisibility(View.INVISIBLE);
        }
    }

    public void setBottomInAnim() {
        if (mCoverRectView != null) {
            mCoverRectView.clearAnimation();
            mCoverRectView.startAnimation(bottomIn);
            mCoverRectView.setVisibility(View.VISIBLE);
        }
    }

    private void init(View view) {
        initView(view);
        setListener();
    }

    private void initAnimation(View view) {
        Context context = view.getContext();
        bottomIn = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        bottomOut = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
    }

    private void initView(View view) {
        mOutsideView = view.findViewById(R.id.choose_camera_album_page);
        mChooseCameraBtn = view.findViewById(R.id.choose_camera_btn);
        mChooseAlbumBtn = view.findViewById(R.id.choose_album_btn);
        mChooseCancelBtn = view.findViewById(R.id.choose_cancel_btn);
    }

    private void setListener() {
        mOutsideView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setBottomOutAnim();
            }
        });

        mChooseCameraBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The name joins the documents "photos" folder, a time-formatted string and .jpg;
                // it is kept in the field because the result callback brings back only the request
                // code.
                mCameraPhotoPath = Utils.getDocumentPath(getActivity(), "photos")
                        + File.separator + Utils.getTimeFormatString() + ".jpg";
                // Uri.fromFile gives a file Uri for the camera app to write to.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPhotoPath)));
                startActivityForResult(intent, PHOTO_FROM_CAMERA_REQUEST);
                setBottomOutAnim();
            }
        });

        mChooseAlbumBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AddPhototFragmentActivity activity = ((AddPhototFragmentActivity) mParentActivity);

                // The host's current count is sent as "photonum" so the picker lowers its limit by
                // that many.
                int existPhotoNum = activity.getPhotosList().size();

                Bundle bundle = new Bundle();
                bundle.putInt("photonum", existPhotoNum);
                Intent intent = new Intent(getActivity(), ChooseUploadImageActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, PHOTO_FROM_ALBUM_REQUEST);
                setBottomOutAnim();
            }
        });

        mChooseCancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setBottomOutAnim();
            }
        });
    }

}
