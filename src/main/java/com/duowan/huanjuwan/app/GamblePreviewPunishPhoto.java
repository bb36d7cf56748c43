package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.views.ScaleImageView;
import com.duowan.mobile.netroid.request.ImageRequest;

import java.util.concurrent.TimeUnit;

public class GamblePreviewPunishPhoto extends Activity
{
    private final static String TAG = "GamblePreviewPunishPhoto";

    private ScaleImageView photo = null;

    private ImageView cloce_btn = null;

    private String image_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_punish_image);

        // 获取 Intent 数据
        getIntentData();

        initUI();
    }

    /**
     *
     * 获取 Intent 数据
     */
    private void getIntentData()
    {
        // If the extra is absent this yields null, replacing the "" default.
        image_url = getIntent().getStringExtra("imageUrl");
    }

    private void initUI()
    {
        photo = (ScaleImageView)findViewById(R.id.photo);

        cloce_btn = (ImageView)findViewById(R.id.cloce_btn);

        ImageRequest request = new ImageRequest(image_url, new Netroid.ImageViewListener(image_url, photo), 0, 0, null);
        request.setTag(TAG);
        // The preview image may come from cache for up to 2 days.
        request.setCacheExpireTime(TimeUnit.DAYS, 2);
        Netroid.getInstance().addToRequestQueue(request);

        cloce_btn.setOnClickListener(new closebtnClick());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 监听返回键的动作
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Closes on key down; the event still passes to super.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a still-pending image load so it does not finish after the screen is gone. A stop
        // keeps it: it is issued only in onCreate, so the photo must still land on a return.
        Netroid.getInstance().getRequestQueue().cancelAll(TAG);
        super.onDestroy();
    }

    /**
     *
     * 关闭按钮响应事件
     */
    private class closebtnClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    }
}
