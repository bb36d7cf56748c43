/*
 * Abstract fragment activity whose subclasses expose a list of image path strings and take one
 * more image path after a photo is chosen.
 */
package com.duowan.huanjuwan.app.views;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public abstract class AddPhototFragmentActivity extends FragmentActivity {

    //获取图片的路径
    public abstract ArrayList<String> getPhotosList();
    //选择图片结束后，回调函数将数据再返回到原Activity
    public abstract void addPhotoToGridView(String imagePath);
}
