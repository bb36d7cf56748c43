/*
 * Hosts GambleMyFragment in the R.id.content container under a custom back view that finishes the
 * activity. The fragment is added only when the container is empty, and analytics sessions are
 * opened and closed in onResume and onPause.
 */
package com.duowan.huanjuwan.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.umeng.analytics.MobclickAgent;

public class GambelMyBetAvtivity extends FragmentActivity {

    private View mFakeActionBackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bet);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the onResume call so each visible stretch of this screen is reported as one
        // session.
        MobclickAgent.onPause(this);
    }

    private void init() {
        mFakeActionBackBtn = findViewById(R.id.btn_mygamble_page_back);
        mFakeActionBackBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                GambelMyBetAvtivity.this.finish();
            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        GambleMyFragment fragment = new GambleMyFragment();
        // A recreated activity already has its fragment back from the saved state.
        if (getSupportFragmentManager().findFragmentById(R.id.content) == null) {
            ft.add(R.id.content, fragment).commit();
        }
    }
}
