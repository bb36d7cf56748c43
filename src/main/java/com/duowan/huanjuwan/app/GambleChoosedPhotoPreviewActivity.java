/*
 * A full-screen pager previews a list of photo addresses passed in the launching intent. It starts
 * at a given index and keeps a "current/total" counter in sync as pages change. The intent's
 * "type" extra chooses how each page gets its image: decoded from a local file path, or requested
 * by URL through Netroid's shared request queue. Remote requests carry this class's tag so that
 * onStop can cancel any still pending. onCreate reads the extras before building views, because
 * initContent needs the photo list to size the counter and adapter.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.views.ScaleImageView;
import com.duowan.mobile.netroid.request.ImageRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class GambleChoosedPhotoPreviewActivity extends Activity {
    /**
     * Besides naming the class, this value tags every remote image request, so it is also the key
     * onStop uses to cancel them.
     */
    private final static String TAG = "ChoosedPhotoPreviewActivity";
    /**
     * Filled with a one-based position and the list size, e.g. index 0 of 5 photos shows "1/5".
     */
    private final static String PHOTO_NUM_FORMAT = "%d/%d";

    private List<String> mChoosedPhotoList = null;
    private View mFakeActionbarBackBtn = null;
    private TextView mPhotoNumTextView = null;
    private ViewPager mPhotoViewPager = null;

    private ImagePagerAdapter mPhotoAdapter = null;

    private int mCurrentPhotoIndex = 0;
    // 0: entries are local file paths, 1: entries are remote URLs
    private int mPhotoType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo_preview);

        Intent data = getIntent();
        if (data != null) {
            if (data.hasExtra("photos")) {
                // The list is expected under "photos"; initContent calls size() on it, so the
                // launching intent must supply it.
                mChoosedPhotoList = (List<String>) data.getSerializableExtra("photos");
            }
            if (data.hasExtra("index")) {
                mCurrentPhotoIndex = data.getIntExtra("index", 0);
            }
            if (data.hasExtra("type")) {
                mPhotoType = data.getIntExtra("type", 0);
            }
        }

        init();
        initContent();
        setListener();

    }

    @Override
    protected void onStop() {
        // Cancels only requests tagged with TAG, i.e. those queued by loadPhotoFromUrl, so leaving
        // the screen stops pending downloads for its pages.
        Netroid.getInstance().getRequestQueue().cancelAll(TAG);
        super.onStop();
    }

    private void init() {
        mFakeActionbarBackBtn = findViewById(R.id.photo_preview_back_btn);
        mPhotoNumTextView = (TextView) findViewById(R.id.photo_preview_index);
        mPhotoViewPager = (ViewPager) findViewById(R.id.photo_view_pager);
    }

    private void initContent() {
        mPhotoNumTextView.setText(String.format(PHOTO_NUM_FORMAT,
                mCurrentPhotoIndex + 1, mChoosedPhotoList.size()));
        mPhotoAdapter = new ImagePagerAdapter();

        mPhotoAdapter.setAdapterData(mChoosedPhotoList);

        mPhotoViewPager.setAdapter(mPhotoAdapter);
        // Jumps to the page the caller asked for; the counter text set just above already reflects
        // this index.
        mPhotoViewPager.setCurrentItem(mCurrentPhotoIndex);
    }

    private void setListener() {
        mFakeActionbarBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPhotoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mCurrentPhotoIndex = position;
                // position is zero-based, so selecting the third page shows "3/N".
                mPhotoNumTextView.setText(String.format(PHOTO_NUM_FORMAT, mCurrentPhotoIndex + 1,
                        mChoosedPhotoList.size()));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Pages are one inflated view per address; the view itself is the key object ViewPager tracks
     * for each page.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private List<String> mChoosedPhotoAddress = null;

        public void setAdapterData(List<String> choosedPhotoAddress) {
            mChoosedPhotoAddress = choosedPhotoAddress;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            mCurrentPhotoIndex = pos;

            View imgRootView = LayoutInflater.from(GambleChoosedPhotoPreviewActivity.this)
                    .inflate(R.layout.item_photo_view, null);
            ScaleImageView imgView = (ScaleImageView) imgRootView
                    .findViewById(R.id.scroll_image);

            // A type other than 0 or 1 loads no image, but the empty page is still added.
            if (mPhotoType == 0) {
                loadPhotoFromLocalFile(imgView, mChoosedPhotoAddress.get(pos));
            } else if (mPhotoType == 1) {
                loadPhotoFromUrl(imgView, mChoosedPhotoAddress.get(pos));
            }
            container.addView(imgRootView);
            return imgRootView;
        }

        @Override
        public int getCount() {
            return mChoosedPhotoAddress.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Holds because instantiateItem returns the same root view it adds to the container.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        private void loadPhotoFromLocalFile(ScaleImageView imgView, String photoAddress) {
            // The bitmap is decoded inside instantiateItem and set before the page is attached.
            imgView.setImageBitmap(Utils.getCompressBitmapFromFile(photoAddress, 0,
                    1280));
        }

        private void loadPhotoFromUrl(ScaleImageView imgView, String photoUrl) {
            final ImageRequest bitmapRequest = new ImageRequest(photoUrl,
                    new Netroid.ImageViewListener(photoUrl, imgView), 0, 0, null);
            // Cached responses for these URLs stay valid for two days.
            bitmapRequest.setCacheExpireTime(TimeUnit.DAYS, 2);
            bitmapRequest.setTag(TAG);
            Netroid.getInstance().addToRequestQueue(bitmapRequest);
        }
    }
}
