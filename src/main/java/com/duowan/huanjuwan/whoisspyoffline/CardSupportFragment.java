/*
 * Works like CardFragment but is built on the support-library Fragment: a back cover whose tap is
 * reported, and a front cover filled from a stored picture and word. The listener is set through
 * setOnClickBackCoverListener instead of taken from the host activity, and it receives the tapped
 * fragment itself. Nothing is written to saved state, so a recreated fragment shows the default
 * icon and an empty word until setFrontCover is called again.
 */
package com.duowan.huanjuwan.whoisspyoffline;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.huanjuwan.huanjuwangame.R;

public class CardSupportFragment extends Fragment {

    private View mFrontCover;
    private View mBackCover;
    /**
     * Null until setOnClickBackCoverListener is called; until then, back-cover taps are dropped.
     */
    private OnClickBackCoverListener mBackCoverListener;
    private ImageView mPictureImageView;
    private TextView mWordTextView;
    private String mWord;
    private Bitmap mBitmap;


    // Listener set through setOnClickBackCoverListener
    public interface OnClickBackCoverListener {
        public void onClickBackCoverListener(Fragment frag);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whoisspy_picture_card, container, false);

        mPictureImageView = (ImageView) view.findViewById(R.id.picture_imageview);
        mWordTextView = (TextView) view.findViewById(R.id.word_textview);
        mFrontCover = view.findViewById(R.id.front_cover_layout);
        mBackCover = view.findViewById(R.id.back_cover_imageview);

        mBackCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackCover.getVisibility() == View.VISIBLE) {
                    if (mBackCoverListener != null) {
                        // CardSupportFragment.this names the outer fragment, not the anonymous
                        // click listener, so the callback gets the card that was tapped.
                        mBackCoverListener.onClickBackCoverListener(CardSupportFragment.this);
                    }
                }
            }
        });

        // Logs under the tag "CardFragment", so these lines mix with output from anything else
        // using that tag.
        Log.d("CardFragment", "Call onCreateView");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFrontCover();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("CardFragment", "Call onStop");
    }

    /**
     * Stored only; the values are shown on the next onResume or showFrontCover.
     */
    public void setFrontCover(Bitmap image, String word) {
        mWord = word;
        mBitmap = image;
    }

    private void refreshFrontCover() {
        if (mBitmap != null) {
            mPictureImageView.setImageBitmap(mBitmap);
        } else {
            mPictureImageView.setImageResource(R.drawable.default_icon);
        }
        if (mWord != null && !mWord.equals("")) {
            mWordTextView.setText(mWord);
        } else {
            mWordTextView.setText("");
        }
    }

    public void showFrontCover() {
        refreshFrontCover();
        mFrontCover.setVisibility(View.VISIBLE);
        mBackCover.setVisibility(View.INVISIBLE);
    }

    public void showBackCover() {
        mFrontCover.setVisibility(View.INVISIBLE);
        mBackCover.setVisibility(View.VISIBLE);
    }

    /**
     * Passing null stops notifications; the reference is kept until the next call replaces it.
     */
    public void setOnClickBackCoverListener(OnClickBackCoverListener listener) {
        mBackCoverListener = listener;
    }
}
