/*
 * Shows one player's card: a back cover that notifies the host activity when tapped while visible,
 * and a front cover with a picture and a word. setFrontCover only stores the picture and word;
 * they reach the views through refreshFrontCover, on onResume or showFrontCover. The host activity
 * must implement OnClickBackCoverListener, and onAttach checks this. The picture and word survive
 * recreation: they are written to the saved-state Bundle as JPEG bytes and a string, then read
 * back in onCreate.
 */
package com.duowan.huanjuwan.whoisspyoffline;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.huanjuwan.huanjuwangame.R;
import com.duowan.huanjuwan.huanjuwangame.common.Utils;

public class CardFragment extends Fragment {

    private View mFrontCover;
    private View mBackCover;
    private OnClickBackCoverListener mBackCoverListener;
    private ImageView mPictureImageView;
    private TextView mWordTextView;
    private String mWord;
    private Bitmap mBitmap;


    // Container Activity must implement this interface
    public interface OnClickBackCoverListener {
        public void onClickBackCoverListener();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
         // This makes sure that the container activity has implemented
         // the callback interface. If not, it throws an exception
        try {
        	mBackCoverListener = (OnClickBackCoverListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClickBackCoverListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Each key is checked on its own because onSaveInstanceState writes a key only for a
            // non-null value. A missing key leaves the field null, which refreshFrontCover turns
            // into the default icon or an empty word.
            if(savedInstanceState.containsKey("image")) {
                byte[] data = savedInstanceState.getByteArray("image");
                mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            if(savedInstanceState.containsKey("word")) {
            	mWord = savedInstanceState.getString("word");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        if (mBitmap != null) {
            // Quality 100 keeps the JPEG close to the bitmap, but JPEG holds no alpha channel, and
            // the whole byte array goes into the saved-state Bundle.
            byte[] data = Utils.bmpToByteArray(mBitmap,
                    Bitmap.CompressFormat.JPEG, 100, false);
            outState.putByteArray("image", data);
        }
        if (mWord != null) {
        	outState.putString("word", mWord);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whoisspy_picture_card, container, false);
        
        mPictureImageView = (ImageView) view.findViewById(R.id.picture_imageview);
        mWordTextView = (TextView) view.findViewById(R.id.word_textview);
        mFrontCover = view.findViewById(R.id.front_cover_layout);
        mBackCover = view.findViewById(R.id.back_cover_imageview);
        
        mBackCover.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The visibility check stops a click from reaching the host once showFrontCover
				// has hidden the back cover.
				if (mBackCover.getVisibility() == View.VISIBLE) {
					if (mBackCoverListener != null) {
						mBackCoverListener.onClickBackCoverListener();
					}
				}
			}
        });
        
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
    }

    /**
     * Only stores the values and leaves the views alone; call showFrontCover, or let onResume run,
     * to display them. A null image shows the default icon, and a null or empty word shows empty
     * text.
     */
    public void setFrontCover(Bitmap image, String word) {
    	mWord = word;
        mBitmap = image;
    }
    
    /**
     * Needs the views looked up in onCreateView; before that has run, mPictureImageView and
     * mWordTextView are still null.
     */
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

    /**
     * Keeps the stored picture and word, so a later showFrontCover shows them again.
     */
    public void showBackCover() {
        mFrontCover.setVisibility(View.INVISIBLE);
        mBackCover.setVisibility(View.VISIBLE);
    }

}
