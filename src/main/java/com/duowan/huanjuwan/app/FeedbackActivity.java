/*
 * Sends the user's typed text as feedback for the current user in one JSON request and closes the
 * screen on success. The click handler disables the button, URL-encodes the trimmed text into the
 * HuanjuwanAPI.FEEDBACK template along with the user id, and queues the request under TAG. Either
 * callback enables the button again and shows a toast, and onStop cancels anything still queued
 * under TAG. Usage analytics are reported on each click and on resume and pause.
 */
package com.duowan.huanjuwan.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class FeedbackActivity extends ActionBarActivity {
    private static final String TAG = "FeedbackActivity";
    private EditText mContent;
    private Button mFeedbackBtn;
    private UserManager mUserManager;
    private View mActionbarBackBtn;
    private String mSubmitStr;
    private String mSubmittingStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mContent = (EditText) findViewById(R.id.content);
        mFeedbackBtn = (Button) findViewById(R.id.feedback_btn);
        mFeedbackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(FeedbackActivity.this, "HUANJUWAN_feedback_commit");
                // Disabled first so repeated taps cannot queue duplicate requests; each way out of
                // this handler enables it again, directly or through a callback.
                mFeedbackBtn.setEnabled(false);
                String content = mContent.getText().toString().trim();
                // 用户输入为空则不允许提交
                if (content.equals("")) {
                    mFeedbackBtn.setEnabled(true);
                    return;
                }
                try {
                    // Encoding keeps spaces, ampersands and non-ASCII text from breaking the URL;
                    // if UTF-8 were reported unsupported, the raw text would be used.
                    content = URLEncoder.encode(content, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.toString());
                }
                // mUserManager is set at the end of onCreate, which has returned before any click
                // can arrive.
                String url = String.format(HuanjuwanAPI.FEEDBACK, mUserManager.getId(), content);

                // null is passed as the request body.
                JsonObjectRequest request = new JsonObjectRequest(url, null, new Listener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        mFeedbackBtn.setEnabled(true);
                        // The application context lets the toast outlive this activity, which
                        // finish closes right after.
                        Toast.makeText(getApplicationContext(), getString(R.string.feedback_success_hint),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onError(NetroidError error) {
                        mFeedbackBtn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getString(R.string.feedback_failure_hint),
                                Toast.LENGTH_SHORT).show();
                        super.onError(error);
                    }
                });
                // This tag is what cancelAll in onStop matches.
                request.setTag(TAG);
                Netroid.getInstance().addToRequestQueue(request);
            }
        });
        mSubmitStr = this.getResources().getString(R.string.feedback_btn_title);
        mSubmittingStr = this.getResources().getString(R.string.feedback_btn_submitting);
        initActionBar();
        mUserManager = UserManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        // Cancels pending feedback requests once the screen is no longer visible, so their
        // callbacks do not act on a stopped activity; a cancelled one gets no callback, so the
        // button comes back here.
        Netroid.getInstance().getRequestQueue().cancelAll(TAG);
        mFeedbackBtn.setEnabled(true);
        super.onStop();
    }

    private void initActionBar() {
        mActionbarBackBtn = this.findViewById(R.id.btn_about_page_back);
        mActionbarBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home item behaves like the back view and closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
