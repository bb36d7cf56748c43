/*
 * Lets the user choose which question topics are active, showing the topic list from
 * QuestionManager two per row in a ListView with a cover image, title, overlay and checkbox for
 * each. onCreate computes the cell height from the screen width before initView builds the
 * adapter, and every inflated row reads that height. The adapter splits the flat topic list into
 * pairs through getItem, and getView binds the left and right halves with matching init/set
 * helpers. A tap toggles the Topic's selected flag, updates the overlay and checkbox, and saves
 * the choice through QuestionManager.saveTopicSetting. Deselecting the only selected topic is
 * refused with a toast, so at least one topic stays selected.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.Topic;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.QuestionManager;
import com.duowan.mobile.netroid.image.NetworkImageView;
import com.duowan.mobile.netroid.toolbox.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class QuestionBankSettingActivity extends Activity {

    private ListView mQuestionBagListView;// 题库列表
    private QuestionBagAdapter mQuestionBagAdapter;// 题库列表适配器
    private static final String TAG = "QuestionBankSettingActivity";
    private ImageView mFakeActionbarBack;// 返回键
    /**
     * Cell height in pixels shared with the adapter's row views; it stays 0 until onCreate
     * computes it.
     */
    private int IMAGE_HEIGHT = 0 ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_question_bank_setting);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
         // Screen width minus 24dp of margins, divided by three. For example, a 1080px-wide screen
         // at density 3 gives (1080 - 72) / 3 = 336px. It is set before initView so that rows
         // inflated later get a non-zero height.
         IMAGE_HEIGHT = (int) ((metrics.widthPixels-24*metrics.density)/3) ;
        initView();
    }

    private void initView() {
        initFakeActionbar();
        mQuestionBagListView = (ListView) findViewById(R.id.question_bank_content_setting);
        // The adapter takes the topic list at construction, so topics loaded after this point are
        // not picked up by this adapter instance.
        mQuestionBagAdapter = new QuestionBagAdapter(this, R.layout.listitem_question_bank);
        mQuestionBagListView.setAdapter(mQuestionBagAdapter);
    }

    private void initFakeActionbar() {
        mFakeActionbarBack = (ImageView) findViewById(R.id.btn_question_bank_back);
        mFakeActionbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionBankSettingActivity.this.finish();
            }
        });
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

    public class QuestionBagAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * A single list reused by every getItem call; each call clears and refills it, so the
         * caller must read it before calling getItem again.
         */
        private List<Topic> mOneItemTopics = null;
        private int mResource; // 列表项布局
        private ImageLoader mImageLoader = null;

        public QuestionBagAdapter(Context context, int resource) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(context);
            this.mResource = resource;
            this.mTopics = QuestionManager.getInstance().getTopicList();
            mImageLoader = Netroid.getInstance().getImageLoader();
        }

        @Override
        public int getCount() {
            // Each row shows two topics, so the row count rounds up. Five topics give ceil(2.5) =
            // 3 rows, the last with one topic, and an empty list gives 0 rows.
            return (int) Math.ceil(mTopics.size() / 2.0);// 两个一项，一行能显示两个
        }

        @Override
        public List<Topic> getItem(int position) {
            // The list is created on first use and cleared on later calls instead of being
            // reallocated.
            if (mOneItemTopics == null) {
                mOneItemTopics = new ArrayList<Topic>();
            } else if (mOneItemTopics.size() != 0) {
                mOneItemTopics.clear();
            }
            // Row p holds topics 2p and 2p+1. With five topics, row 2 holds only index 4 because 5
            // is out of range.
            mOneItemTopics.add(mTopics.get(position * 2));
            if (position * 2 + 1 < mTopics.size()) {
                mOneItemTopics.add(mTopics.get(position * 2 + 1));
            }
            return mOneItemTopics;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            QuestionBagHolder holder = null;
            View view = convertView;
            // A row view is inflated and its children looked up only once. Recycled rows take the
            // holder back from the view's tag.
            if (view == null) {
                view = mInflater.inflate(mResource, parent, false);
                // new 一个ViewHolder取得两边显示题库的所有控件，简化命名，view引用listitem_question_bank中的view
                holder = new QuestionBagHolder();
                holder.questionLeftView = view.findViewById(R.id.question_bank_left_view);
                 // The row's cells sit in a LinearLayout, so these casts hold. Forcing the height
                 // here gives every cell the same computed height, whatever the image size.
                 LinearLayout.LayoutParams paramsL = (LinearLayout.LayoutParams) holder.questionLeftView.getLayoutParams();
                 paramsL.height = IMAGE_HEIGHT ;
                 holder.questionLeftView.setLayoutParams(paramsL);
                holder.questionRightView = view.findViewById(R.id.question_bank_right_view);
                LinearLayout.LayoutParams paramsR = (LinearLayout.LayoutParams) holder.questionRightView.getLayoutParams();
                paramsR.height = IMAGE_HEIGHT ;
                holder.questionRightView.setLayoutParams(paramsR);
                holder.questionBagPicLeft = (NetworkImageView) view.findViewById(R.id.question_bank_item_pic_left);
                holder.questionBagPicRight = (NetworkImageView) view.findViewById(R.id.question_bank_item_pic_right);
                holder.questionBagCoverLeft = (ImageView) view.findViewById(R.id.question_bank_item_selected_cover_left);
                holder.questionBagCoverRight = (ImageView) view.findViewById(R.id.question_bank_item_selected_cover_right);
                holder.questionBagTitleLeft = (TextView) view.findViewById(R.id.question_bank_item_title_left);
                holder.questionBagTitleRight = (TextView) view.findViewById(R.id.question_bank_item_title_right);
                holder.questionCheckBoxLeft = (ImageView) view.findViewById(R.id.question_bank_checkbox_left);
                holder.questionCheckBoxRight = (ImageView) view.findViewById(R.id.question_bank_checkbox_right);
                view.setTag(holder);
            } else {
                holder = (QuestionBagHolder) view.getTag();
            }

            // This is read at once, before any other getItem call can overwrite the shared list.
            List<Topic> oneItemTopics = getItem(position);

            Topic leftTopic = oneItemTopics.get(0);
            // The overlay and checkbox are reset from the topic's flag on every bind, because a
            // recycled row may still show another topic's selection state.
            initLeftTopic(holder, leftTopic);
            setLeftTopic(holder, leftTopic); // 设置左边的题库选择项
            // Only the last row of an odd-sized list has one topic.
            if (oneItemTopics.size() == 2) { // 如果此项包含有两个题库,则设置为可见
                holder.questionRightView.setVisibility(View.VISIBLE);
                Topic rightTopic = oneItemTopics.get(1);
                initRightTopic(holder, rightTopic);
                setRightTopic(holder, rightTopic); // 设置右边的题库选择项
            } else { // 否则设置为不可见
                // INVISIBLE rather than GONE, so the empty right cell still takes its space and
                // the lone left cell keeps its half-width.
                holder.questionRightView.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        /**
         * Holds the child views of both cells so getView does no findViewById calls on recycled
         * rows.
         */
        class QuestionBagHolder {
            public NetworkImageView questionBagPicLeft;
            public NetworkImageView questionBagPicRight;
            public ImageView questionBagCoverLeft;
            public ImageView questionBagCoverRight;
            public TextView questionBagTitleLeft;
            public TextView questionBagTitleRight;
            public ImageView questionCheckBoxLeft;
            public ImageView questionCheckBoxRight;
            public View questionLeftView;
            public View questionRightView; 
        }

        private void setNetworkImage(NetworkImageView imageView, String picUrl) {
            // The placeholder drawable shows while the cover loads.
            imageView.setDefaultImageResId(R.drawable.question_default);
            imageView.setImageUrl(picUrl, mImageLoader);
        }

        /**
         * Matches the overlay and checkbox to the topic's stored selection, without touching the
         * image, title or listener.
         */
        private void initLeftTopic(QuestionBagHolder holder, Topic topic) {
            if (topic.isSelected()) { // 如果该题库被选中
                holder.questionBagCoverLeft.setVisibility(View.VISIBLE);
                holder.questionCheckBoxLeft.setImageResource(R.drawable.topic_item_checkbox_selected);
            } else { // 该题库未被选中,则去掉遮罩
                holder.questionBagCoverLeft.setVisibility(View.INVISIBLE);
                holder.questionCheckBoxLeft.setImageResource(R.drawable.topic_item_checkbox_default);
            }
        }

        /**
         * 设置左边题库的多个属性，包括每个题库的地址（URL）、对应的图片、标题、点击后的事件
         * @param holder
         * @param topic
         */
        private void setLeftTopic(final QuestionBagHolder holder, final Topic topic) {
            // Each cover URL is built from the topic id.
            String picUrl = HuanjuwanAPI.getTopicCoverURL(topic.getId()); // 获取题库的图片地址
            setNetworkImage(holder.questionBagPicLeft, picUrl);
            holder.questionBagTitleLeft.setText(topic.getName());
            // The listener is replaced on every bind so that it captures the topic this recycled
            // row now shows.
            holder.questionLeftView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Selecting a topic is always allowed. The overlay and checkbox are updated
                    // right away instead of waiting for a rebind.
                    if (!topic.isSelected()) { // 如果没有得到选中,则得到选中,同时增加遮罩,图标变换
                        topic.setSelected(true);
                        holder.questionBagCoverLeft.setVisibility(View.VISIBLE);
                        holder.questionCheckBoxLeft.setImageResource(R.drawable.topic_item_checkbox_selected);
                    } else {
                        // This is checked before clearing the flag. Here the clicked topic is
                        // selected, so a count of one means it is the last one, and deselection is
                        // refused.
                        if (onlyOneTopicSelected()) { // 如果只是这个选中了,则出现错误,提示不能都取消
                            Toast.makeText(mContext,
                                    QuestionBankSettingActivity.this.getString(R.string.question_bank_select_hint),
                                    Toast.LENGTH_SHORT).show();
                            // Returning early skips the save below, so the stored setting stays as
                            // it was.
                            return;
                        } else { // 防止都取消选择,有一个是被选中的
                            topic.setSelected(false);
                            holder.questionBagCoverLeft.setVisibility(View.INVISIBLE);
                            holder.questionCheckBoxLeft.setImageResource(R.drawable.topic_item_checkbox_default);
                        }
                    }
                    // Persists the flag after any change that went through, keyed by topic id.
                    QuestionManager.getInstance().saveTopicSetting(topic.getId(), topic.isSelected());
                }
            });
        }

        /**
         * 根据选中状态设置右边题库的遮罩图层和对勾图标样式
         * @param holder
         * @param topic
         */
        private void initRightTopic(QuestionBagHolder holder, Topic topic) {
            // Same rule as initLeftTopic, applied to the right-hand cell's overlay and checkbox.
            if (topic.isSelected()) {
                holder.questionBagCoverRight.setVisibility(View.VISIBLE);
                holder.questionCheckBoxRight.setImageResource(R.drawable.topic_item_checkbox_selected);
            } else {
                holder.questionBagCoverRight.setVisibility(View.INVISIBLE);
                holder.questionCheckBoxRight.setImageResource(R.drawable.topic_item_checkbox_default);
            }
        }

        /**
         * 设置右边题库的多个属性，包括每个题库的地址（URL）、对应的图片、标题、点击后的事件
         * @param holder
         * @param topic
         */
        private void setRightTopic(final QuestionBagHolder holder, final Topic topic) {
            String picUrl = HuanjuwanAPI.getTopicCoverURL(topic.getId()); // 获取具体题库图片的URL
            setNetworkImage(holder.questionBagPicRight, picUrl);
            holder.questionBagTitleRight.setText(topic.getName());
            // The same toggle rules as the left cell: the listener is rebound on every call, and
            // the last selected topic cannot be cleared.
            holder.questionRightView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!topic.isSelected()) {
                        topic.setSelected(true);
                        holder.questionBagCoverRight.setVisibility(View.VISIBLE);
                        holder.questionCheckBoxRight.setImageResource(R.drawable.topic_item_checkbox_selected);
                    } else {
                        // The clicked topic is selected at this point, so a single selected topic
                        // means it is this one.
                        if (onlyOneTopicSelected()) {
                            Toast.makeText(mContext,
                                    QuestionBankSettingActivity.this.getString(R.string.question_bank_select_hint),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            topic.setSelected(false);
                            holder.questionBagCoverRight.setVisibility(View.INVISIBLE);
                            holder.questionCheckBoxRight.setImageResource(R.drawable.topic_item_checkbox_default);
                        }
                    }
                    // Reached only when the flag actually changed, because the refusal path
                    // returns before this line.
                    QuestionManager.getInstance().saveTopicSetting(topic.getId(), topic.isSelected());
                }
            });
        }


        /**
         * The topic list shared by getCount, getItem and the selection count; it is assigned in
         * the constructor.
         */
        private List<Topic> mTopics ;

        /**
         * 检测是否有且只有一个题库被选中
         * @return
         */
        private boolean onlyOneTopicSelected() {
            // Scans every topic, so the cost grows with the list size. It returns false when none
            // is selected and when two or more are selected.
            int selectCnt = 0;
            for (int i = 0; i < mTopics.size(); i++) {
                if (mTopics.get(i).isSelected()) {
                    selectCnt++;
                }
            }
            return selectCnt == 1;
        }
    }
}
