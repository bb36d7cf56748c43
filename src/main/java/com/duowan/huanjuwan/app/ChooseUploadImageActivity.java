/*
 * Lets the user pick images from the device albums and returns their paths, capped at nine minus
 * the number the caller already holds. The caller passes that count as the "photonum" extra. The
 * grid adapter lists AlbumManager's image paths and toggles each cell in and out of
 * mChooseImagePathList. The OK button returns that list under "photos" with RESULT_OK, while the
 * back view, cancel and the system back key return RESULT_CANCELED, and preview opens
 * GambleChoosedPhotoPreviewActivity on the current selection. Cells read their state from the list
 * on each bind, and both buttons are redrawn from its size.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.AlbumManager;

import java.util.ArrayList;
import java.util.List;

public class ChooseUploadImageActivity extends Activity {
    private static final String TAG = "ChooseUploadImageActivity";

    /**
     * Total photos allowed across the caller's existing ones and this selection.
     */
    private static final int MAX_PHOTO_NUM = 9;

    private View mFakeBackBtn;
    private GridView mGridView;
    private ImageGridAdapter mGridAdapter;
    private Button mPreviewBtn;
    private Button mOkBtn;
    private View mCancelBtn;

    /**
     * Paths in the order the user chose them; a path is removed by value when its cell is
     * unchosen. It is created in onCreate before the adapter, which reads it on every bind.
     */
    private ArrayList<String> mChooseImagePathList = null;
    /**
     * Stays 0 when the caller sends no "photonum" extra, so the full nine may be chosen.
     */
    private int mExistPhotoNum = 0;

    /**
     * Side of each square thumbnail in pixels, set by initWidth before the adapter is made.
     */
    private int IMAGE_WIDTH = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_upload_image);

        Intent caller = getIntent();
        if (caller != null && caller.hasExtra("photonum")) {
            mExistPhotoNum = caller.getIntExtra("photonum", 0);
            Utils.LogDebug(TAG, "has choosed photo num: " + mExistPhotoNum);
        }

        mChooseImagePathList = new ArrayList<String>();

        // Order matters: the width must be known before cells are inflated, and the views must be
        // found before the adapter and listeners use them.
        initWidth();
        init();
        initContent();
        setListener();
    }

    private void initWidth() {
        DisplayMetrics dm = Utils.getMetrics(this);
        // Three columns share the screen width after 8 dp is subtracted; for example 1080 px at
        // density 3 gives (1080 - 24) / 3 = 352 px per thumbnail.
        IMAGE_WIDTH = (int) ((dm.widthPixels - (8 * dm.density)) / 3);
    }

    private void init() {
        mFakeBackBtn = findViewById(R.id.choose_image_back_btn);
        mCancelBtn = findViewById(R.id.choose_photo_cancel_btn);
        mOkBtn = (Button) findViewById(R.id.choose_photo_ok_btn);
        mPreviewBtn = (Button) findViewById(R.id.choose_photo_preview);
        mGridView = (GridView) findViewById(R.id.gridview);
    }

    private void initContent() {
        mGridAdapter = new ImageGridAdapter(this);
        mGridView.setAdapter(mGridAdapter);
    }

    private void setListener() {
        mFakeBackBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                ChooseUploadImageActivity.this.finish();
            }
        });

        mCancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                ChooseUploadImageActivity.this.finish();
            }
        });

        mOkBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The same list object the adapter edits goes into the result, with paths in
                // choice order.
                bundle.putStringArrayList("photos", mChooseImagePathList);
                Intent ret = new Intent();
                ret.putExtras(bundle);
                setResult(RESULT_OK, ret);
                ChooseUploadImageActivity.this.finish();
            }
        });

        mPreviewBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseUploadImageActivity.this, GambleChoosedPhotoPreviewActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("photos", mChooseImagePathList);
                // Preview opens on the last chosen image; changeButtonState makes this button
                // unclickable while the list is empty, where the index would be -1.
                intent.putExtra("index", mChooseImagePathList.size() - 1);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * An inner class, so it reads and changes the activity's selection list, photo count and
     * buttons directly.
     */
    public class ImageGridAdapter extends BaseAdapter {
        private List<String> pictures;
        private Context context;
        private LayoutInflater inflater;
        private AlbumManager mAlbumManager;
        final String okName = "确定";
        final String btnTextFormat = "确定(%d/%d)";

        public ImageGridAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            mAlbumManager = AlbumManager.getInstance();
            // Paths are read once here. getItem, the click listener and the chosen check index
            // into this list, while thumbnails are looked up by position in AlbumManager's image
            // id list, so a position must mean the same image in both lists.
            pictures = mAlbumManager.getAllImagePath();
        }

        @Override
        public int getCount() {
            return pictures != null ? pictures.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rectView = null;
            ViewHolder viewHolder = null;
            if (convertView == null) {
                rectView = inflater.inflate(R.layout.griditem_thumbnail_choose, null);

                viewHolder = new ViewHolder();
                viewHolder.rect = rectView.findViewById(R.id.grid_item_rect);
                viewHolder.thumbnail = (ImageView) rectView.findViewById(R.id.thumbnail);
                viewHolder.chooseIcon = (ImageView) rectView.findViewById(R.id.choosed_label);

                // The cast needs the thumbnail's parent in griditem_thumbnail_choose to be a
                // RelativeLayout; sizing happens only on inflate because recycled cells keep their
                // params.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.thumbnail.getLayoutParams();
                params.width = IMAGE_WIDTH;
                params.height = IMAGE_WIDTH;
                viewHolder.thumbnail.setLayoutParams(params);

                rectView.setTag(viewHolder);

            } else {
                rectView = convertView;
                viewHolder = (ViewHolder) rectView.getTag();
            }

            // Cells are recycled, so each bind resets the selection tag, tint and icon from
            // mChooseImagePathList rather than from the old cell state.
            changeChooseIconState(position, viewHolder);
            // Button state is recomputed on every bind as well as after each click.
            changeButtonState();

            List<String> imageIdList = mAlbumManager.getAllImageIdList();
            mAlbumManager.setThumbnailView(viewHolder.thumbnail, imageIdList.get(position));

            // Rebound on each bind so a recycled cell acts on the path at its current position.
            setChooseListener(viewHolder, pictures, position);
            return rectView;
        }

        class ViewHolder {
            public View rect;
            public ImageView thumbnail;
            public ImageView chooseIcon;
        }

        private void setChooseListener(final ViewHolder holder, final List<String> pictures, final int position) {
            final View rectView = holder.rect;
            final ImageView thumbnail = holder.thumbnail;
            final ImageView chooseIcon = holder.chooseIcon;
            final String imagePath = pictures.get(position);
            // the rect's tag holds the selection state: "1" chosen, "0" not chosen
            rectView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The rect's tag has to be "0" or "1" before any click. changeChooseIconState
                    // sets it on every bind.
                    if (rectView.getTag().equals("0")) {
                        // The pick is refused once the cap is reached: with 4 existing photos and
                        // 5 chosen, 5 + 4 = 9, so a sixth pick shows the hint instead.
                        if (mChooseImagePathList.size() + mExistPhotoNum == MAX_PHOTO_NUM) {
                            toastPhotoMaxHint();
                            return;
                        }
                        rectView.setTag("1");
                        // An ARGB colour with alpha 0x55 lays translucent white over a chosen
                        // thumbnail; 0 clears the filter.
                        thumbnail.setColorFilter(0x55FFFFFF);
                        chooseIcon.setVisibility(View.VISIBLE);
                        mChooseImagePathList.add(imagePath);
                    } else {
                        rectView.setTag("0");
                        thumbnail.setColorFilter(0);
                        chooseIcon.setVisibility(View.INVISIBLE);
                        // remove(Object) drops the first entry equal to this path string.
                        mChooseImagePathList.remove(imagePath);
                    }
                    changeButtonState();
                }
            });
        }

        private void changeChooseIconState(int position, ViewHolder holder) {
            if (mChooseImagePathList.contains(pictures.get(position))) {
                holder.rect.setTag("1");
                holder.thumbnail.setColorFilter(0x55FFFFFF);
                holder.chooseIcon.setVisibility(View.VISIBLE);
            } else {
                holder.rect.setTag("0");
                holder.thumbnail.setColorFilter(0);
                holder.chooseIcon.setVisibility(View.INVISIBLE);
            }
        }

        private void changeButtonState() {
            if (mChooseImagePathList.size() == 0) {
                mOkBtn.setClickable(false);
                mOkBtn.setBackgroundResource(R.drawable.circular_edge_unclickable_bg);
                mOkBtn.setText(okName);
                mOkBtn.setTextColor(Color.LTGRAY);
                mPreviewBtn.setClickable(false);
                mPreviewBtn.setBackgroundResource(R.drawable.circular_edge_unclickable_bg);
                mPreviewBtn.setTextColor(Color.LTGRAY);
            } else {
                mOkBtn.setClickable(true);
                mOkBtn.setBackgroundResource(R.drawable.btn_circular_edge_redbg_select);
                // Shows the chosen count over the remaining allowance; with 2 existing photos and
                // 3 chosen the text reads "确定(3/7)".
                mOkBtn.setText(String.format(btnTextFormat, mChooseImagePathList.size(), MAX_PHOTO_NUM
                        - mExistPhotoNum));
                mOkBtn.setTextColor(Color.WHITE);
                mPreviewBtn.setClickable(true);
                mPreviewBtn.setBackgroundResource(R.drawable.btn_circular_edge_whitebg_select);
                mPreviewBtn.setTextColor(0xFFF90656);
            }
        }

        private void toastPhotoMaxHint() {
            // Reports the remaining allowance, for example 7 when the caller already has 2 photos.
            String hint = String.format("你最多只能选择%d张照片", MAX_PHOTO_NUM - mExistPhotoNum);
            Toast.makeText(ChooseUploadImageActivity.this, hint, Toast.LENGTH_SHORT).show();
        }

    }
}
