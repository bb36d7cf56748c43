/*
 * Shows one video's detail page: a header with the owner, the cover and the texts, a paged comment
 * list below it, and a bottom bar for comment, like, collect and share. The VideoInfo comes from
 * the launching intent. onCreate builds the views, then initRestInfo fetches per-user counts and
 * flags, and the parsed DetailPageUserRelatedInfo drives the bottom bar and the listeners it
 * installs. Comments load 20 at a time through updateComment, with mCommentOffset as the shared
 * page cursor. Posting runs on its own thread; like, collect and comment counts change before the
 * server answers and are put back on failure. Every Netroid request is tagged TAG so onStop can
 * cancel them together.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.CommentInfo;
import com.duowan.huanjuwan.app.beans.VideoInfo;
import com.duowan.huanjuwan.app.bs2client.SecurityRequest;
import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.views.PullToRefreshListView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.image.NetworkImageView;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent must carry a VideoInfo under "video_info"; the init methods dereference
 * mVideoInfo without a null check.
 */
public class VideoDetailPageActivity extends Activity {
	private final static String TAG = "VideoDetailPageActivity";

	private ImageView mActionbarBackView;
	/**
	 * Inflated on its own and added to the list as a header, so the owner and cover scroll
	 * together with the comments.
	 */
	private View mHeaderView;

	/**
	 * Pull-to-refresh is turned off and only load-more is used, so this list only grows by pages
	 * or by locally inserted comments.
	 */
	private PullToRefreshListView mVideoCommentListView;

	private View mVideoBottomBarView;
	private TextView mVideoCommentNumView;
	private TextView mVideoLikeNumView;
	private TextView mVideoCollectNumView;
	private ImageView mVideoLikeView;
	private ImageView mVideoCollectView;

	private RelativeLayout mVideoCommentContentRectView;
	private RelativeLayout mVideoCommentRectView;
	private RelativeLayout mVideoLikeRectView;
	private RelativeLayout mVideoCollectRectView;
	private RelativeLayout mVideoShareRectView;
	private EditText mVideoCommentContentView;
	private Button mVideoCommentContentSendView;
	/**
	 * Wraps the very list held in mVideoComments, so changes made through the adapter show up in
	 * that field as well.
	 */
	private VideoCommentAdapter mVideoCommentAdapter;

	private NetworkImageView mUserIconView;
	private TextView mUserNameView;
	private TextView mUserUploadingDateView;
	private TextView mVideoPlayedCntView;

	private NetworkImageView mVideoPlayerView;
	private ImageView mVideoPlayerBtn;
	private TextView mVideoNameInfoView;
	private TextView mVideoDescribeInfoView;

	private VideoInfo mVideoInfo;
	private List<CommentInfo> mVideoComments;
	/**
	 * Start index of the next comment page. After each page it is reset to the adapter count; a
	 * send and a failure move it by one in between.
	 */
	private int mCommentOffset = 0;
	
    /**
     * Stays null until the detail request returns a "data" object; while it is null the share
     * button does nothing.
     */
    private DetailPageUserRelatedInfo mDetailPageRelatedInfo = null;
    /**
     * True while the comment input bar replaces the bottom bar; the back key and the focus
     * listener read it to close the bar first.
     */
    private boolean mVideoCommentIsShow = false;
    /**
     * Set once the length watcher is attached, so later openings of the bar do not add it again.
     */
    private boolean mVideoCommentLengthConstrained = false;
    /**
     * Empty string when no user is signed in; it is re-read on each initRestInfo and then used in
     * the detail, like and collect URLs.
     */
    private String mLocalUserId;
    /**
     * Screen width in pixels minus 16 dp. For example, 1080 px wide at density 3 gives 1080 - 48 =
     * 1032. It is used for both sides of the cover, so the cover is square.
     */
    private int IMAGE_HEIGHT = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		setContentView(R.layout.activity_video_detail_page);
		
		mVideoInfo = (VideoInfo) getIntent().getSerializableExtra("video_info");
		 DisplayMetrics dm = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(dm);
         // Must be computed before initView, because initHeaderView reads IMAGE_HEIGHT when it
         // sizes the cover.
         IMAGE_HEIGHT = (int) (dm.widthPixels - 16 * dm.density);
         
		// initView runs first so the bottom-bar views exist before initRestInfo's callback writes
		// into them.
		initView();
		initRestInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		initRestInfo();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open comment bar and brings the bottom bar back instead of leaving the
		// page.
		if (mVideoCommentIsShow) {
			mVideoCommentIsShow = false;
			mVideoBottomBarView.setVisibility(View.VISIBLE);
			mVideoCommentContentRectView.setVisibility(View.INVISIBLE);
		} else {
			finish();
		}
	}	
	
	/**
	 * The order matters: initHeaderView must create mHeaderView before initCommentsView adds it to
	 * the list.
	 */
	private void initView() {
		initActionbarView();
		initHeaderView();
		initCommentsView();
		initBottomView();
	}
	
	private void initActionbarView() {
		mActionbarBackView = (ImageView) findViewById(R.id.btn_video_detail_page_back);
		mActionbarBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}
	
	private void initHeaderView() {
		// Inflated with no parent because the list view attaches it as a header later.
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.listview_video_comment_header_view, null);
		
		mUserIconView = (NetworkImageView) mHeaderView.findViewById(R.id.user_icon);
		mUserNameView = (TextView) mHeaderView.findViewById(R.id.user_name);
		mUserUploadingDateView = (TextView) mHeaderView.findViewById(R.id.user_uploading_date);
		mVideoPlayedCntView = (TextView) mHeaderView.findViewById(R.id.video_played_cnt);
		
		mVideoPlayerView = (NetworkImageView) mHeaderView.findViewById(R.id.video_player);
        // The cast assumes the cover's parent in the header layout is a RelativeLayout; width and
        // height are both set to IMAGE_HEIGHT.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoPlayerView.getLayoutParams();
        params.height = IMAGE_HEIGHT;
        params.width = IMAGE_HEIGHT;
        mVideoPlayerView.setLayoutParams(params);
		mVideoPlayerBtn = (ImageView) mHeaderView.findViewById(R.id.video_player_icon);
		mVideoNameInfoView = (TextView) mHeaderView.findViewById(R.id.video_name_info);
		mVideoDescribeInfoView = (TextView) mHeaderView.findViewById(R.id.video_describe_info);
		
		// Keeps a cached bitmap of the cover so the share handler can read it through
		// getDrawingCache.
		mVideoPlayerView.setDrawingCacheEnabled(true);
		
		mUserIconView.setImageUrl(mVideoInfo.getVideoOwnerUserIconUrl(), Netroid.getInstance().getImageLoader());
		mUserNameView.setText(mVideoInfo.getVideoOwnerUserName());
		
		setUserInfoListener();
		initHeaderContent();
	}

	/**
	 * The icon and the name do the same thing: report the event and open the profile screen with
	 * the whole VideoInfo.
	 */
	private void setUserInfoListener() {
		mUserIconView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    doUserInfoDataReport();
				Intent intent = new Intent(VideoDetailPageActivity.this, UserPersonInfoActivity.class);
				intent.putExtra("video_info", mVideoInfo);
				startActivity(intent);
			}
		});
		
		mUserNameView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    doUserInfoDataReport();
				Intent intent = new Intent(VideoDetailPageActivity.this, UserPersonInfoActivity.class);
				intent.putExtra("video_info", mVideoInfo);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Picks the title and description. Question "Q" with content "C" shows Q as the name and C as
	 * a visible description. An empty question with content C shows C as the name and hides the
	 * description. Both empty leaves the name as laid out and hides the description.
	 */
	private void initHeaderContent() {
		String uploadTime = uploadTimeFormat(mVideoInfo.getUploadTime());
		mUserUploadingDateView.setText(uploadTime);
		// The play count is followed by a localized suffix string.
		mVideoPlayedCntView.setText(mVideoInfo.getPlayCount() + getString(R.string.video_detail_page_played_cnt));
		if (mVideoInfo.getQuestion() != null && !mVideoInfo.getQuestion().isEmpty()) {
			mVideoNameInfoView.setText(mVideoInfo.getQuestion());
		} else if (mVideoInfo.getContent() != null && !mVideoInfo.getContent().isEmpty()) {
			mVideoNameInfoView.setText(mVideoInfo.getContent());
			mVideoDescribeInfoView.setVisibility(View.GONE);
		}
		if(mVideoInfo.getContent().isEmpty()){
		    mVideoDescribeInfoView.setVisibility(View.GONE);
		}
		// The description becomes visible only when both the question and the content are
		// non-empty.
		if (!mVideoInfo.getQuestion().isEmpty()
				&& !mVideoInfo.getContent().isEmpty()) {
			mVideoDescribeInfoView.setText(mVideoInfo.getContent());
			mVideoDescribeInfoView.setVisibility(View.VISIBLE);
		}		
		mVideoPlayerView.setImageUrl(
				mVideoInfo.getCoverUrl(), Netroid.getInstance().getImageLoader());				
		// The play button reports the play, sends the play-count request, raises the shown count
		// by one and then opens the player screen.
		mVideoPlayerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    doVideoPlayDataReport(mVideoInfo.getId());
				String playedUrl = String.format(HuanjuwanAPI.PLAY_COUNT, mVideoInfo.getId() + "");		
				// The listener is null, so the reply to the play-count request is ignored.
				JsonObjectRequest request = new JsonObjectRequest(playedUrl,null, null);
				request.setTag(TAG);
				Netroid.getInstance().addToRequestQueue(request);

				// The stored play count is not changed, so repeated taps keep showing
				// getPlayCount() + 1.
				mVideoPlayedCntView.setText((mVideoInfo.getPlayCount() + 1) + getString(R.string.video_detail_page_played_cnt));
				Intent intent = new Intent(VideoDetailPageActivity.this, VideoDetailActivity.class);
				intent.putExtra("video_info", mVideoInfo);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Only looks the views up; their click listeners are attached later by setBottomListener, once
	 * the detail request has answered.
	 */
	private void initBottomView() {
		mVideoBottomBarView = findViewById(R.id.video_bottom_bar);
		mVideoCommentContentRectView = (RelativeLayout) findViewById(R.id.video_comment_bottom_bar);
		mVideoCommentContentView = (EditText) findViewById(R.id.video_comment_content);
		mVideoCommentContentSendView = (Button) findViewById(R.id.video_comment_sent_btn);
		mVideoCommentRectView = (RelativeLayout) findViewById(R.id.video_comment_rect);
		mVideoCommentNumView = (TextView) findViewById(R.id.video_comment_num);
        mVideoLikeView = (ImageView) findViewById(R.id.video_like);
		mVideoLikeRectView = (RelativeLayout) findViewById(R.id.video_like_rect);
		mVideoLikeNumView = (TextView) findViewById(R.id.video_like_num);
        mVideoCollectView = (ImageView) findViewById(R.id.video_collect);
		mVideoCollectRectView = (RelativeLayout) findViewById(R.id.video_collect_rect);
		mVideoCollectNumView = (TextView) findViewById(R.id.video_collect_num);
		mVideoShareRectView = (RelativeLayout) findViewById(R.id.video_share_rect);
	}
	
	private void initRestInfo() {
		// An absent user id becomes an empty string, so the URL format still gets a value.
		mLocalUserId = UserManager.getInstance().getId() != null ? 
			UserManager.getInstance().getId() : "";
		final String urlStr = String.format(HuanjuwanAPI.VIDEO_DETAIL_PAGE_URL, mVideoInfo.getId() + "", mLocalUserId);

		JsonObjectRequest request = new JsonObjectRequest(urlStr, null,
				new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						// parseJsonString returns null when the reply has no "data".
						mDetailPageRelatedInfo = parseJsonString(response);
						if (mDetailPageRelatedInfo == null) {
							// A null info still goes through initBottomInfo, so the comment and
							// share buttons get their listeners; the counts keep their layout
							// defaults.
							initBottomInfo(null);
						} else {
						    // The owner's shared-video count is copied into mVideoInfo, so the
						    // intents that later carry it include the value.
						    mVideoInfo.setVideoOwnerUserSharedVideoCnt(mDetailPageRelatedInfo.getVideoOwnerUserSharedVideoCnt());
							initBottomInfo(mDetailPageRelatedInfo);
						}
					}
					@Override
					public void onError(NetroidError error) {
						initBottomInfo(null);
						Log.e(TAG, "Network task error", error);
					}
				});
		request.setTag(TAG);
		Netroid.getInstance().addToRequestQueue(request);
	}
	
	private void initCommentsView() {
		// The list is created only once; the adapter below keeps this same list.
		if (mVideoComments == null) {
			mVideoComments = new ArrayList<CommentInfo>();
		}
		mVideoCommentListView = (PullToRefreshListView) findViewById(R.id.video_comment_listview);
		mVideoCommentListView.setPullRefreshEnable(false);
		mVideoCommentListView.setPullLoadEnable(true);
		mVideoCommentListView.addHeaderView(mHeaderView);

		mVideoCommentAdapter = new VideoCommentAdapter(getApplicationContext(),
				R.layout.listitem_video_comment, mVideoComments);	
		// The request is queued before setAdapter, but its callback arrives later and the adapter
		// field is already set, so the first page lands in the shown list.
		updateComment();
		mVideoCommentListView.setAdapter(mVideoCommentAdapter);
		setCommentsChangedListener();
	}
	
	private void updateComment() {
		// Requests one page of 20 comments for this video, starting at mCommentOffset.
		String urlStr = String.format(HuanjuwanAPI.VIDEO_DETAIL_PAGE_COMMENTS_LIST, mVideoInfo.getId() + "",
				mCommentOffset, 20);
		JsonObjectRequest request = new JsonObjectRequest(urlStr, null,
				new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						Utils.LogDebug(TAG, "user comments ----> " + response);
						List<CommentInfo> comments = RequestResultParse.parseCommentsList(response);

						// When parsing gives null, nothing in the list or the footer changes.
						if (comments != null) {
							mVideoCommentAdapter.add(comments);
							// Resets the cursor from the real item count. For example, 20 loaded
							// plus 1 inserted by a successful send gives 21, so the next page
							// starts at 21.
							mCommentOffset = mVideoCommentAdapter.getCount();
							mVideoCommentListView.stopRefresh();
							mVideoCommentListView.stopLoadMore();
							
							// A page shorter than 20 means the end was reached. With 0 comments in
							// total the footer is hidden; with 7 the footer shows loading as
							// complete.
							if (comments.size() < 20) {
								if (mVideoCommentAdapter.getCount() == 0) {
									mVideoCommentListView.hideFooterView();
								} else {
									mVideoCommentListView.loadingCompleted();
								}
							}
						}
					}
				});
		request.setTag(TAG);
		Netroid.getInstance().addToRequestQueue(request);
	}
	
	private void setCommentsChangedListener() {
		mVideoCommentListView.setListViewDataChangedListener(new PullToRefreshListView.ListViewDataChangedListener() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// Each load-more request asks for the page at the current mCommentOffset.
				updateComment();
			}
		});
	}
	
	/**
	 * Formats the upload time in the device's local time zone: month and day with literal
	 * characters between them, then a 24-hour time.
	 */
	private String uploadTimeFormat(long time) {
		Date date = new Date(time);
		java.text.SimpleDateFormat dateformat = new java.text.SimpleDateFormat(
				"MM\u6708dd\u65e5 HH:mm");
		return dateformat.format(date);
	}
	
	/**
	 * Applies the server's counts and flags when info is present, and installs the bottom
	 * listeners in both cases.
	 */
	private void initBottomInfo(DetailPageUserRelatedInfo info) {
		if (info != null) {
			if (info.isUserIsLiked()) {
				setLikeColor(true);
			} else {
				setLikeColor(false);
			}
			if (info.isUserIsCollected()) {			
				setCollectColor(true);
			} else {
				setCollectColor(false);				
			}
			// Seeds mVideoInfo's comment count from the server; sending and failures then move
			// this value by one.
			mVideoInfo.setCommentCount(info.getVideoCommentNum());
			mVideoCommentNumView.setText(info.getVideoCommentNum() + getString(R.string.video_detail_page_comment));
			mVideoLikeNumView.setText(info.getVideoLikeNum() + getString(R.string.video_detail_page_like));
			mVideoCollectNumView.setText(info.getVideoCollectNum() + getString(R.string.video_detail_page_collect));
		} 
		setBottomListener(info);
	}
	
	/**
	 * The like and collect listeners capture this info. Each initRestInfo answer replaces them, so
	 * they work on the newest object.
	 */
	private void setBottomListener(DetailPageUserRelatedInfo info) {
		setCommentListener();
		setLikeListener(info);
		setCollectListener(info);
		setShareListener();
	}
	
	private void setCommentListener() {
		setCommentBtnListener();
	}
	
	/**
	 * Each tap resets the hint, opens the bar and installs a plain send listener with replyId 0.
	 * This replaces any reply listener set from a comment row.
	 */
	private void setCommentBtnListener() {
		mVideoCommentRectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDefaultCommentHint();
				showCommentRectView();
				setCommentContentListener();
				setCommentSendListener();				
			}
		});
		
	}
	
	private void setDefaultCommentHint() {
		mVideoCommentContentView.setHint(R.string.video_comment_edit_hint);
	}
	
	/**
	 * Hides the bottom bar and clears leftover text. It then toggles the soft keyboard to bring it
	 * up and moves focus to the edit field.
	 */
	private void showCommentRectView() {
		mVideoCommentIsShow = true;
		mVideoBottomBarView.setVisibility(View.INVISIBLE);		
		if (mVideoCommentContentView.getText().toString().length() != 0) {
			mVideoCommentContentView.setText("");
		}
		mVideoCommentContentRectView.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) mVideoCommentRectView.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);			
		mVideoCommentContentView.requestFocus();
	}
	
	/**
	 * The focus listener is set on every opening; the length watcher is attached only once.
	 */
	private void setCommentContentListener() {
		setCommentFocusChangedListener();
		setCommentLengthConstrain();
	}
	
	/**
	 * Reply id 0 and an empty name mean a top-level comment.
	 */
	private void setCommentSendListener() {	
		setCommentSendListener(0, "");
	}
	
	/**
	 * The listener is replaced on every opening, so a send always goes to the target of the most
	 * recent opening.
	 */
	private void setCommentSendListener(final int replyId, final String replyName) {
		mVideoCommentContentSendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(VideoDetailPageActivity.this, "video_detail_comment");
				// Empty text does nothing: no request is sent and the bar stays open.
				if (!mVideoCommentContentView.getText().toString().equals("")) {
					if (UserManager.getInstance().isAccountExist()) {	
						// The offset is raised by one to account for the comment that is inserted
						// at position 0 on success. setCommentFailed lowers it again on failure.
						// After the next page loads, updateComment resets it from the adapter
						// count anyway.
						mCommentOffset++;
						// A positive reply id is sent as its decimal string along with the name;
						// otherwise the reply id is empty.
						if (replyId > 0) {
							sendCommentRequest(mVideoCommentContentView.getText().toString(), replyId + "", replyName);
						} else {
							sendCommentRequest(mVideoCommentContentView.getText().toString());
						}
						// The text is cleared after it has been read for the request, so the next
						// opening starts blank.
						mVideoCommentContentView.setText("");
						// sent comment view invisible
						InputMethodManager imm = (InputMethodManager) mVideoCommentRectView
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								mVideoCommentContentView.getWindowToken(), 0);
						mVideoCommentIsShow = false;
						mVideoBottomBarView.setVisibility(View.VISIBLE);
						mVideoCommentContentRectView.setVisibility(View.INVISIBLE);
					    // The comment count is raised before the server answers; setCommentFailed
					    // lowers it if posting fails.
					    mVideoInfo.setCommentCount(mVideoInfo.getCommentCount() + 1);
						// The label shows the raised count at once, before the background post
						// finishes.
						mVideoCommentNumView.setText(mVideoInfo.getCommentCount() + getString(R.string.video_detail_page_comment));
					} else {
						// A user who is not signed in goes to login; the typed text and the open
						// bar stay as they are.
						Intent intent = new Intent(VideoDetailPageActivity.this, UserLoginActivity.class);
						startActivity(intent);
					}
				}
			}
		});
	}
				
	private void setCommentFocusChangedListener() {
		mVideoCommentContentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus closes the bar the same way the back key does.
				if (!hasFocus) {
					mVideoCommentIsShow = false;					
					InputMethodManager imm = (InputMethodManager) mVideoCommentRectView.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mVideoCommentContentView.getWindowToken(), 0);
					mVideoBottomBarView.setVisibility(View.VISIBLE);
					mVideoCommentContentRectView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	private void setCommentLengthConstrain() {
		// The bar opens many times, but one length watcher is enough.
		if (mVideoCommentLengthConstrained) {
			return;
		}
		mVideoCommentLengthConstrained = true;
		mVideoCommentContentView.addTextChangedListener(new TextWatcher() {
			
			// temp keeps the text reference passed before each change; its length is checked in
			// afterTextChanged.
			CharSequence temp;
			int selectionStart;
			int selectionEnd;
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = mVideoCommentContentView.getSelectionStart();
				selectionEnd = mVideoCommentContentView.getSelectionEnd();
						
				Log.d(TAG, "" + selectionStart);
				// Over 140 characters, the character before the cursor is removed. For example,
				// with 140 characters and the cursor at the end, typing one more gives start = end
				// = 141, and delete(140, 141) removes the new character.
				if (temp.length() > 140) {
					Toast.makeText(VideoDetailPageActivity.this, getString(R.string.video_comment_beyond_length), Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					// setText fires the watcher again; by then the length is back at 140, so the
					// check does not repeat the deletion.
					mVideoCommentContentView.setText(s);
					mVideoCommentContentView.setSelection(tempSelection);
				}
				Log.d(TAG, " " + selectionEnd);
			}
		});
	}	

	/**
	 * The sign-in check runs at tap time, so a user who signs in later can like the video without
	 * reopening the page.
	 */
	private void setLikeListener(final DetailPageUserRelatedInfo info) {
		mVideoLikeRectView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    MobclickAgent.onEvent(VideoDetailPageActivity.this,"video_detail_like");
				if (UserManager.getInstance().isAccountExist()) {
					sendLikeRequest(info, mVideoInfo.getId(), mLocalUserId);	
				} else {
					Intent intent = new Intent(VideoDetailPageActivity.this, UserLoginActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Works like the like button, but uses the collect request and the collect state.
	 */
	private void setCollectListener(final DetailPageUserRelatedInfo info) {
		mVideoCollectRectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    MobclickAgent.onEvent(VideoDetailPageActivity.this, "video_detail_collect_video");
				if (UserManager.getInstance().isAccountExist()) {
					sendCollectRequest(info, mVideoInfo.getId(), mLocalUserId);
				} else {
					Intent intent = new Intent(VideoDetailPageActivity.this, UserLoginActivity.class);
					startActivity(intent);
				}		
			}
		});
	}
	
	private void setShareListener() {
		mVideoShareRectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The share screen needs a share URL; the title and description fall back to
			    // default strings when the video has none.
			    MobclickAgent.onEvent(VideoDetailPageActivity.this, "video_detail_share_video");
				SharePopupActivity.ShareValues values = new SharePopupActivity.ShareValues();
				
				// webPageUrl - sharedUrl
				if (mDetailPageRelatedInfo == null || mDetailPageRelatedInfo.getShareUrl() == null) {
					return;
				}				
				values.webPageUrl = mDetailPageRelatedInfo.getShareUrl();
				
				// title - video_content
				String title = mVideoInfo.getContent();
				if (title == null || title.equals("")) {
					title = getResources().getString(R.string.share_title_default);
				}				
				// The title template combines the owner's name with the video's content, or with
				// the default title.
				values.title = String.format(getResources().getString(R.string.share_title_template),
						mVideoInfo.getVideoOwnerUserName(), title);

				
				// description - video_desc
				String description = mVideoInfo.getQuestion();
				if (description == null || description.equals("")) { 	
					description = getResources().getString(R.string.share_description_default);
				}
				values.description = description;
								
				// The drawing cache can be null, for example before the cover has been drawn; the
				// share then goes without a thumbnail.
				Bitmap cover = mVideoPlayerView.getDrawingCache();
				if (cover != null) {
					// Scales the cover to 100 by 100 and encodes it as JPEG at quality 100.
					Bitmap thumbBmp = Bitmap.createScaledBitmap(cover, 100, 100, false);						  
					values.thumbnail = BitmapUtils.bmpToJPEGByteArray(thumbBmp, 
							100, true);
				}

				values.imageUrl = mVideoInfo.getCoverThumbnailUrl();
				Intent shareIntent = new Intent(VideoDetailPageActivity.this, SharePopupActivity.class);
				shareIntent.putExtra("shareType", SharePopupActivity.SHARE_TYPE_VIDEO_URL);
				shareIntent.putExtra("shareValues", values);
				startActivity(shareIntent);
			}				
		});
	}
	
	private void sendCommentRequest(final String comment)
	{
	    // A top-level comment: empty reply id and empty reply name.
	    sendCommentRequest(comment, "", "");
	}
	
	private void sendCommentRequest(final String comment, final String replyId, final String replyName) {
		// The form fields are content, the video id, the signed-in user's id and the reply id,
		// which is empty for a top-level comment.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("content", comment);
		params.put("id", "" + mVideoInfo.getId());
		params.put("uid", UserManager.getInstance().getId());
		params.put("reply", replyId);
		
		// send request
		new Thread() {
			@Override
			public void run() {
				try
				{
					String requestResult = SecurityRequest.post("http://video.example/video/postComment", params);
					// Only a null or empty response counts as failure; any other body is taken as
					// success without being parsed.
					if (requestResult == null || requestResult.equals(""))
					{
						setCommentFailed();
					}
					else
					{
						setCommentResultTips(R.string.video_comment_success);  
                        final CommentInfo row;
                        // The reply name is kept on the local row only when a reply id was sent.
                        if (!replyId.equals("")) {
                            row = addCurrentComment(replyName, comment);
                        } else {
                            row = addCurrentComment("", comment);
                        }
                        // the list shows it only when changed on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mVideoCommentAdapter.insert(row, 0);
                            }
                        });
					}
						
				}
				catch (SignatureException e)
				{
					Log.e(TAG, "SignatureException ----> ", e);
					setCommentFailed();
				}
				catch (Exception e)
				{
					Log.e(TAG, "IOException ----> ", e);
					setCommentFailed();
				}
			}
		}.start();
	}
	
	/**
	 * Builds a local row from the signed-in user with the current time, so getCommentTime shows it
	 * as just now. The user id must parse as an int.
	 */
	private CommentInfo addCurrentComment(String replyName, String comment)
	{
		CommentInfo commentInfo = new CommentInfo();
		commentInfo.setCommenterHjwID(Integer.parseInt(UserManager.getInstance().getId()));
		commentInfo.setCommenterContent(comment);
		commentInfo.setCommenterIconUrl(UserManager.getInstance().getUserIconUrl());
		commentInfo.setCommenterName(UserManager.getInstance().getName());
		commentInfo.setCommenterReplyToUserName(replyName);
		
		Date date = new Date();
		long currentTime = date.getTime();
		commentInfo.setCommenterTime(currentTime);
		return commentInfo;
	}
	
	/**
	 * Callers run on the posting thread, so the toast is posted to the UI thread.
	 */
	private void setCommentResultTips(final int stringId)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoDetailPageActivity.this, getString(stringId), Toast.LENGTH_SHORT).show();
			}
		});	
	}

	/**
	 * The comment was not kept: the offset and the comment count that Send raised go down again
	 * on the UI thread, and the user is told.
	 */
	private void setCommentFailed()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCommentOffset--;
				mVideoInfo.setCommentCount(mVideoInfo.getCommentCount() - 1);
				mVideoCommentNumView.setText(mVideoInfo.getCommentCount() + getString(R.string.video_detail_page_comment));
			}
		});
		// Also marks this activity's result as canceled for a caller that started it for a result.
		setResult(RESULT_CANCELED);
		setCommentResultTips(R.string.video_comment_failure);
	}
	
	/**
	 * Flips the like state first, then sends the toggle request. The success callback ignores the
	 * reply, and an error flips the state back and shows a toast.
	 */
	private void sendLikeRequest(final DetailPageUserRelatedInfo info, int id, String uid) {
		setLikeState(info);
		final String likeRequestUrl = String.format(HuanjuwanAPI.VIDEO_DETAIL_PAGE_LIKED, id + "", uid);
		JsonObjectRequest request = new JsonObjectRequest(likeRequestUrl, null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
			}
			@Override
			public void onError(NetroidError error) {
				setLikeState(info);
				Toast.makeText(VideoDetailPageActivity.this, getString(R.string.like_or_collect_failure_hint), Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Network sentLikeRequest Error ----> ", error);
			}
		});
		request.setTag(TAG);
		Netroid.getInstance().addToRequestQueue(request);
	}
	
	/**
	 * Toggles count and flag together. For example, liked with 10 becomes unliked with 9, and
	 * unliked with 10 becomes liked with 11. With null info nothing changes on screen, but the
	 * request is still sent.
	 */
	private void setLikeState(DetailPageUserRelatedInfo info) {
		// num plus or minus 1
		if (info != null) {
			if (info.isUserIsLiked()) {
				info.setVideoLikeNum(info.getVideoLikeNum() - 1);
			} else {
				info.setVideoLikeNum(info.getVideoLikeNum() + 1);
			}
			
			mVideoLikeNumView.setText(info.getVideoLikeNum() + getString(R.string.video_detail_page_like));
			// color change
			if (!info.isUserIsLiked()) {
				setLikeColor(true);
				info.setUserIsLiked(true);
			} else {
				setLikeColor(false);
				info.setUserIsLiked(false);
			}
		}
	}
	
	/**
	 * Same flow as sendLikeRequest, for the collect state.
	 */
	private void sendCollectRequest(final DetailPageUserRelatedInfo info, int id, String uid) {
		setCollectState(info);
		final String collectRequestUrl = String.format(HuanjuwanAPI.VIDEO_DETAIL_PAGE_COLLECT, id + "", uid);
		JsonObjectRequest request = new JsonObjectRequest(collectRequestUrl, null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				Utils.LogDebug(TAG, "Select Collect Button Success ----> " + response.toString());
			}
			@Override
			public void onError(NetroidError error) {
				setCollectState(info);
				Toast.makeText(VideoDetailPageActivity.this, getString(R.string.like_or_collect_failure_hint), Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Network sentCollectRequest Error ----> ", error);
			}
		});
		request.setTag(TAG);
		Netroid.getInstance().addToRequestQueue(request);
	}
	
	/**
	 * Same toggle as setLikeState, applied to the collect count and flag.
	 */
	private void setCollectState(DetailPageUserRelatedInfo info) {	
		// num plus or minus 1
		if (info != null) {
			if (info.isUserIsCollected()) {
				info.setVideoCollectNum(info.getVideoCollectNum() - 1);
			} else {
				info.setVideoCollectNum(info.getVideoCollectNum() + 1);
			}

			mVideoCollectNumView.setText(info.getVideoCollectNum() + getString(R.string.video_detail_page_collect));
			// color change
			if (!info.isUserIsCollected()) {
				setCollectColor(true);
				info.setUserIsCollected(true);			
			} else {
				setCollectColor(false);
				info.setUserIsCollected(false);				
			}
		}
	}
	
	/**
	 * Selected state uses the filled icon and the selected color; the other state uses the default
	 * icon and color.
	 */
	private void setLikeColor(boolean isLiked) {
		if (isLiked) {			
			mVideoLikeView.setImageResource(R.drawable.navbar_icon_like_seleted);
            mVideoLikeNumView.setTextColor(getResources().getColor(R.color.video_botton_btn_selected));
		} else {			
			mVideoLikeView.setImageResource(R.drawable.btn_video_like_select);
            mVideoLikeNumView.setTextColor(getResources().getColor(R.color.video_botton_btn_default));
		}
	}
	
	private void setCollectColor(boolean isCollected) {
		if (isCollected) {
			mVideoCollectView.setImageResource(R.drawable.navbar_icon_fav_selected);
			mVideoCollectNumView.setTextColor(getResources().getColor(R.color.video_botton_btn_selected));
		} else {
			mVideoCollectView.setImageResource(R.drawable.btn_video_collect_select);
			mVideoCollectNumView.setTextColor(getResources().getColor(R.color.video_botton_btn_default));
		}
	}
	
	/**
	 * Holds the detail request's per-user answer: the owner's data, the counts, whether this user
	 * has liked or collected the video, and the share URL. toString leaves out the share URL and
	 * the shared-video count.
	 */
	static class DetailPageUserRelatedInfo {
		private String videoOwnerIconUrl = null;
		private int videoOwnerUserSharedVideoCnt;
		private String videoOwnerName = null;
		private int videoLikeNum = 0;
		private int videoCommentNum = 0;
		private int videoCollectNum = 0;
		private boolean userIsLiked = false;
		private boolean userIsCollected = false;
		private String shareUrl = null;
		public String getVideoOwnerIconUrl() {
			return videoOwnerIconUrl;
		}

		public void setVideoOwnerIconUrl(String videoOwnerIconUrl) {
			this.videoOwnerIconUrl = videoOwnerIconUrl;
		}
		
		public int getVideoOwnerUserSharedVideoCnt() {
			return videoOwnerUserSharedVideoCnt;
		}

		public void setVideoOwnerUserSharedVideoCnt(int videoOwnerUserSharedVideoCnt) {
			this.videoOwnerUserSharedVideoCnt = videoOwnerUserSharedVideoCnt;
		}
		
		/**
		 * Used by the parser, so any key missing from the reply keeps its field default: 0, false
		 * or null.
		 */
		public DetailPageUserRelatedInfo() {
		}
		
		public DetailPageUserRelatedInfo(String videoOwnerIconUrl,
				String videoOwnerName, int videoLikeNum, int videoCommentNum,
				int videoCollectNum, boolean userIsLiked,
				boolean userIsCollected, String shareUrl) {
			super();
			this.videoOwnerIconUrl = videoOwnerIconUrl;
			this.videoOwnerName = videoOwnerName;
			this.videoLikeNum = videoLikeNum;
			this.videoCommentNum = videoCommentNum;
			this.videoCollectNum = videoCollectNum;
			this.userIsLiked = userIsLiked;
			this.userIsCollected = userIsCollected;
			this.shareUrl = shareUrl;
		}
		public String getVideoOwnerName() {
			return videoOwnerName;
		}
		public void setVideoOwnerName(String videoOwnerName) {
			this.videoOwnerName = videoOwnerName;
		}
		public int getVideoLikeNum() {
			return videoLikeNum;
		}
		public void setVideoLikeNum(int videoLikeNum) {
			this.videoLikeNum = videoLikeNum;
		}
		public int getVideoCommentNum() {
			return videoCommentNum;
		}
		public void setVideoCommentNum(int videoCommentNum) {
			this.videoCommentNum = videoCommentNum;
		}
		public int getVideoCollectNum() {
			return videoCollectNum;
		}
		public void setVideoCollectNum(int videoCollectNum) {
			this.videoCollectNum = videoCollectNum;
		}
		public boolean isUserIsLiked() {
			return userIsLiked;
		}
		public void setUserIsLiked(boolean userIsLiked) {
			this.userIsLiked = userIsLiked;
		}
		public boolean isUserIsCollected() {
			return userIsCollected;
		}
		public void setUserIsCollected(boolean userIsCollected) {
			this.userIsCollected = userIsCollected;
		}
		public String getShareUrl() {
			return shareUrl;
		}

		public void setShareUrl(String shareUrl) {
			this.shareUrl = shareUrl;
		}

		@Override
		public String toString() {
			// Handy for logging; it lists the owner, the counts and both flags.
			return "DetailPageUserRelatedInfo [videoOwnerIconUrl="
					+ videoOwnerIconUrl + ", videoOwnerName=" + videoOwnerName
					+ ", videoLikeNum=" + videoLikeNum + ", videoCommentNum="
					+ videoCommentNum + ", videoCollectNum=" + videoCollectNum
					+ ", userIsLiked=" + userIsLiked + ", userIsCollected="
					+ userIsCollected + "]";
		}
	}
	
	/**
	 * Returns null when "data" is missing or JSON null. Each key is optional and null-checked, and
	 * a JSONException keeps whatever was set so far. For example, "data":{"likeCount":5} gives a
	 * like count of 5 and defaults for the rest.
	 */
	private DetailPageUserRelatedInfo parseJsonString(JSONObject jsonObj) {
		DetailPageUserRelatedInfo relatedInfo = null;
		try {
			if (jsonObj.has("data") && !jsonObj.isNull("data")) {
				relatedInfo = new DetailPageUserRelatedInfo();
			} else {
				return null;
			}
			// If "data" is present but not an object, this throws, and the empty info object
			// created above is returned.
			JSONObject jsonObject = jsonObj.getJSONObject("data");
			if (jsonObject.has("icon") && !jsonObject.isNull("icon")) {
				relatedInfo.setVideoOwnerIconUrl(jsonObject.getString("icon"));
			}
			if (jsonObject.has("nickName") && !jsonObject.isNull("nickName")) {
				relatedInfo.setVideoOwnerName(jsonObject.getString("nickName"));
			}
			if (jsonObject.has("commentCount")
					&& !jsonObject.isNull("commentCount")) {
				relatedInfo.setVideoCommentNum(jsonObject.getInt("commentCount"));
			}
			if (jsonObject.has("likeCount") && !jsonObject.isNull("likeCount")) {
				relatedInfo.setVideoLikeNum(jsonObject.getInt("likeCount"));
			}
			if (jsonObject.has("liked") && !jsonObject.isNull("liked")) {
				relatedInfo.setUserIsLiked(jsonObject.getBoolean("liked"));
			}
			if (jsonObject.has("favorCount") && !jsonObject.isNull("favorCount")) {
				relatedInfo.setVideoCollectNum(jsonObject.getInt("favorCount"));
			}
			if (jsonObject.has("favored") && !jsonObject.isNull("favored")) {
				relatedInfo.setUserIsCollected(jsonObject.getBoolean("favored"));
			}
			if (jsonObject.has("page") && !jsonObject.isNull("page")) {
				relatedInfo.setShareUrl(jsonObject.getString("page"));
			}
		    if (jsonObject.has("videoCount") && !jsonObject.isNull("videoCount")) {
		        relatedInfo.setVideoOwnerUserSharedVideoCnt(jsonObject.getInt("videoCount"));
	        }
		} catch (JSONException e) {
			Log.e(TAG, "Error on Parse Json", e);
		}
		return relatedInfo;
	}
	
	/**
	 * A list adapter over the shared comment list. add, insert, remove and clear change the list
	 * under mLock, then notify the list view while mNotifyOnChange is set.
	 */
	class VideoCommentAdapter extends BaseAdapter {
		private Context mContext;
		private int mResource;
		private LayoutInflater mInflater;
		private List<CommentInfo> mVideoComments;
		/**
		 * Guards only the changes to the list; getCount, getItem and getView read it without the
		 * lock.
		 */
		private final Object mLock = new Object();
		/**
		 * notifyDataSetChanged sets this back to true, so setNotifyOnChange(false) only holds off
		 * notifications until the next explicit notify.
		 */
		private boolean mNotifyOnChange = true;

		/**
		 * Arrays.asList returns a fixed-size list, so add, insert and remove on an adapter built
		 * this way throw UnsupportedOperationException.
		 */
		public VideoCommentAdapter(Context context, int resource, CommentInfo[] objects) {
			init(context, resource, Arrays.asList(objects));
		}
		
		public VideoCommentAdapter(Context context, int resource, List<CommentInfo> objects) {
			init(context, resource, objects);
		}
		
		public void add(CommentInfo object) {
			synchronized (mLock) {
				mVideoComments.add(object);
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		/**
		 * Appends the whole page inside one lock and notifies once, not once per item.
		 */
		public void add(List<CommentInfo> objects) {
			synchronized (mLock) {
				for (CommentInfo object : objects)
					mVideoComments.add(object);
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}
		
		public void add(CommentInfo[] objects) {
			synchronized (mLock) {
				for (CommentInfo object : objects)
					mVideoComments.add(object);
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		/**
		 * Shifts the existing rows down by one; a successful send uses index 0.
		 */
		public void insert(CommentInfo object, int index) {
			synchronized (mLock) {
				mVideoComments.add(index, object);
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		public void remove(CommentInfo object) {
			synchronized (mLock) {
				mVideoComments.remove(object);
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}
		
		public void clear() {
			synchronized (mLock) {
				mVideoComments.clear();
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();

		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			mNotifyOnChange = true;
		}

		public void setNotifyOnChange(boolean notifyOnChange) {
			mNotifyOnChange = notifyOnChange;
		}

		public Context getContext() {
			return mContext;
		}

		@Override
		public int getCount() {
			return mVideoComments.size();
		}

		@Override
		public CommentInfo getItem(int position) {
			return mVideoComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions; they do not follow a comment when rows are inserted above
			// it.
			return position;
		}
		
		/**
		 * Caches the row's child views in the view tag, so a recycled row skips the findViewById
		 * calls.
		 */
		class VideoCommentHolder {
			public View commenterRectView;
			public NetworkImageView commenterIconView;
			public TextView commenterNameView;
			public TextView commenterTimeView;
			public TextView commenterContentView;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			VideoCommentHolder holder = null;
			// Inflates a new row with its holder only when there is no view to recycle; otherwise
			// the holder is read from the tag.
			if (convertView == null) {
				view = mInflater.inflate(mResource, parent, false);
				holder = new VideoCommentHolder();
				holder.commenterRectView = view.findViewById(R.id.commenter_rect_view);
				holder.commenterIconView = (NetworkImageView) view.findViewById(R.id.commenter_icon);
				holder.commenterNameView = (TextView) view.findViewById(R.id.commenter_name);
				holder.commenterTimeView = (TextView) view.findViewById(R.id.commenter_time);
				holder.commenterContentView = (TextView) view.findViewById(R.id.commenter_content);				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (VideoCommentHolder) view.getTag();
			}			
			final CommentInfo commentInfo = getItem(position);
			// The background is set on every bind because recycled rows move between odd and even
			// positions.
			setCommentItemDiffBackground(holder, position);
			if (commentInfo.getCommenterContent() != null) {
				String commentContent = "";
				// Replies get a formatted reply-to prefix with the target's name in front of the
				// text.
				if(commentInfo.getCommenterReplyToUserName() != null && !commentInfo.getCommenterReplyToUserName().isEmpty()) {
				    commentContent = commentContent 
				            + String.format(getString(R.string.video_comment_reply_other), commentInfo.getCommenterReplyToUserName());
				}		
				commentContent = commentContent + commentInfo.getCommenterContent();
                holder.commenterContentView.setText(commentContent);
			}		
			// Null icon, name or content leaves that field as the recycled row had it.
			if (commentInfo.getCommenterIconUrl() != null) {
				holder.commenterIconView.setImageUrl(commentInfo.getCommenterIconUrl(), Netroid.getInstance().getImageLoader());	
			}
			if (commentInfo.getCommenterName() != null) {
			    holder.commenterNameView.setText(commentInfo.getCommenterName());
			}			
			
			// The click listener is set again on every bind, so a recycled row replies to the
			// comment it now shows.
			replyComment(holder, commentInfo);			
			
			holder.commenterTimeView.setText(getCommentTime(commentInfo));
			return view;	
		}
		
		private void setCommentItemDiffBackground(VideoCommentHolder holder, int position) {
			// Rows 1, 3, 5 and so on get the odd-row background. Even rows get the layout's own
			// white back, as a recycled odd row would keep its background.
			if (position % 2 == 1) {
				holder.commenterRectView.setBackgroundResource(R.drawable.comment_odd_item_select);
			} else {
				holder.commenterRectView.setBackgroundColor(Color.WHITE);
			}
		}
		
		/**
		 * Tapping a row opens the bar in reply mode, shows a reply hint and installs a send
		 * listener with the commenter's id and name.
		 */
		private void replyComment(VideoCommentHolder holder, final CommentInfo commentInfo) {
			// select item rect to reply
			
			holder.commenterRectView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCommentRectView();
					setCommentContentListener();
					setReplyCommentHint(commentInfo);
					setCommentSendListener(commentInfo.getCommenterHjwID(), commentInfo.getCommenterName());
				} 
			});
		}
		
		private void setReplyCommentHint(CommentInfo commentInfo) {
			String hint = String.format(getString(R.string.video_comment_reply_other), commentInfo.getCommenterName());
			mVideoCommentContentView.setHint(hint);
		}
				
		/**
		 * Relative time in seconds. Under 60 s gives "just now"; under 3600 s gives whole minutes,
		 * so 150 s gives 2. Older times show "today" with HH:mm on the same local day, otherwise
		 * MM-dd. A future time gives a negative interval, which falls into "just now".
		 */
		private String getCommentTime(CommentInfo info) {
			Date currDate = new Date();
			Date commentDate = new Date(info.getCommenterTime());
			long currentTime = currDate.getTime() / 1000;
			long commentTime = commentDate.getTime() / 1000;
			long interval = currentTime - commentTime;
			String displayTime = null;
			
			if (interval < 3600) {
				int minute = (int) (interval / 60);
				if (minute >= 1) {
					displayTime = minute + mContext.getString(R.string.video_comment_time_before);
				} else {
					displayTime = mContext.getString(R.string.video_comment_time_just_now);
				}
			} else {
				boolean isSameDay = judgeIsSameDay(currDate, commentDate);
				if (isSameDay) {
					java.text.SimpleDateFormat dateformat = new java.text.SimpleDateFormat("HH:mm");
					displayTime = mContext.getString(R.string.video_comment_time_today) + dateformat.format(commentDate);
				} else {
					java.text.SimpleDateFormat dateformat = new java.text.SimpleDateFormat("MM-dd");
					displayTime = dateformat.format(commentDate);
				}
			}
			return displayTime;
		}
		
		/**
		 * Compares year, month and day of month through Date's deprecated getters, which use the
		 * default time zone.
		 */
		private boolean judgeIsSameDay(Date a, Date b) {
			return ((a.getYear() == b.getYear()) && (a.getMonth() == b.getMonth()) && (a.getDate() == b.getDate()));
		}
		
		private void init(Context context, int resource, List<CommentInfo> objects) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			// Keeps the caller's list itself, not a copy, which is how the activity's
			// mVideoComments and the adapter stay in step.
			mVideoComments = objects;
		}
	}

	
    /**
     * Sends an analytics event carrying the video id as a string.
     */
    private void doVideoPlayDataReport(int videoID) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("videoID", String.valueOf(videoID));
        MobclickAgent.onEvent(this, "play_video", map);
    }

    private void doUserInfoDataReport() {
        MobclickAgent.onEvent(this, "video_detail_user_info");
    }
	
    @Override
    public void onResume() {
        // Paired with onPause so the analytics library can track the session of this screen.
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
		// Cancels every Netroid request tagged TAG: detail, comments, play count, like and
		// collect. The comment post runs on a plain thread and is not affected.
		Netroid.getInstance().getRequestQueue().cancelAll(TAG);
		super.onStop();
	}
}
