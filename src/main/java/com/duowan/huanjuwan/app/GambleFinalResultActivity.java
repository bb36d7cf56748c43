/*
 * Shows the final screen of a finished bet: the creator's avatar and outcome, the question, the
 * punishment text, the voters and any punishment photos, with buttons to view evidence, share, and
 * upload a punishment photo. onCreate reads the GambleInfo from the intent, works out the viewer's
 * role and outcome, binds the views, then queues Netroid JSON requests for creator details (only
 * when the name or icon is missing), vote statistics, and evidence URLs. Their callbacks fill the
 * shared lists userForJoinInfos, allUsers, punishImageInfos and evidence_urls, which the two inner
 * adapters render in grids. A successful return from the upload screen re-runs the statistics
 * request, and onStop cancels requests tagged with TAG.
 */
package com.duowan.huanjuwan.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.huanjuwan.app.GambleSharePopupActivity.ShareValues;
import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.beans.GamblePlayer;
import com.duowan.huanjuwan.app.beans.PunishImageInfo;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.views.AsyncImageView;
import com.duowan.huanjuwan.app.views.CircleImageView;
import com.duowan.huanjuwan.app.views.CustomGridView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.ImageRequest;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GambleFinalResultActivity extends BaseActivity {
	private static final String TAG = "BetResultActivity";
	/**
	 * Request code for the upload screen; onActivityResult matches it to know when to reload the
	 * statistics.
	 */
	private static final int UPDATE_PUNISH_PHOTO = 1005;
	private UserManager mUserManager;

	private View back_button = null;
	private RelativeLayout share_button = null;

	private TextView punish_textview = null;// 胜利者惩罚
	private AsyncImageView creater_icon_imageview = null;// 庄家头像
	private TextView question_title_textview = null;// 赌局题目
	private LinearLayout result_bg = null;
	private CustomGridView user_gridview = null;
	private GambleInfo mGambleInfo = null;
	/**
	 * True when the viewing user won; set once in onCreate by isWin, and read together with
	 * is_banker by the background, banner and share-title logic.
	 */
	private boolean is_winning = false;
	/**
	 * True when the viewing user's account id equals the bet creator's id; set in getIntentData.
	 */
	private boolean is_banker = false;
	/**
	 * Voters shown in the grid: at most the first five of each statistics item, followed by one
	 * placeholder entry that the grid renders as the "more" button. GameResultStatAdapter holds
	 * this same list object.
	 */
	private List<GamblePlayer> userForJoinInfos = new ArrayList<GamblePlayer>();
	/**
	 * Every voter from every statistics item, handed whole to the more-users screen.
	 */
	private List<GamblePlayer> allUsers = new ArrayList<GamblePlayer>();
	private TextView creator_hint_txt = null;// 庄家胜利或者失败文字提示
	private Button check_evidence_btn = null;// 查看证据按钮
	private TextView remind_txt = null;// 提示未知下面的用户头像
	private RelativeLayout camber_layout = null;
	private TextView share_txt = null;
	/**
	 * Filled from the "proof" array of the bet detail; its size decides whether the evidence
	 * button is visible.
	 */
	private List<String> evidence_urls = new ArrayList<String>();// 证据集
	/**
	 * Punishment photos, one entry per URL; the LoserPhotoList adapter holds this same list
	 * object.
	 */
	private List<PunishImageInfo> punishImageInfos = new ArrayList<PunishImageInfo>();
	private LoserPhotoList loserPhotoList = null;
	private GameResultStatAdapter gameResultStatAdapter = null;
	private CustomGridView user_punish_view = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		setContentView(R.layout.game_finish_avtivity);
		mUserManager = UserManager.getInstance();
		// getIntentData may call finish(), but finish does not end this method, so the null check
		// below is what stops the rest from running without bet data.
		getIntentData();
		if (mGambleInfo == null)
			return;
		// is_winning must be set before setGambleInfoLayout and updateBankerMesg read it, and
		// initUI must precede the layout steps because they write into the bound views.
		is_winning = isWin();
		initUI();
		setGambleInfoLayout();
		setStatLayout();
		getEvidenceImageUrl();
	}

	private void showCheckEvdBtn() {
		// INVISIBLE rather than GONE keeps the button's space in the layout while there is no
		// evidence.
		if (evidence_urls.size() == 0) {
			check_evidence_btn.setVisibility(View.INVISIBLE);
		} else {
			check_evidence_btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the serialized GambleInfo from the "gamble_info" extra; without it the activity
	 * finishes and is_banker stays false.
	 */
	private void getIntentData() {
		Intent data = getIntent();
		if (data != null && data.hasExtra("gamble_info"))
			mGambleInfo = (GambleInfo) data.getSerializableExtra("gamble_info");
		if (mGambleInfo == null) {
			finish();
			return;
		}
		is_banker = mGambleInfo.getCreatorId().equals(mUserManager.getAccount().getId());
	}

	private void initUI() {
		question_title_textview = (TextView) findViewById(R.id.question_title_textview);
		creater_icon_imageview = (AsyncImageView) findViewById(R.id.creater_icon_imageview);
		punish_textview = (TextView) findViewById(R.id.punish_textview);
		user_gridview = (CustomGridView) findViewById(R.id.user_gridview);
		result_bg = (LinearLayout) findViewById(R.id.result_bg);
		creator_hint_txt = (TextView) findViewById(R.id.creator_hint_txt);
		check_evidence_btn = (Button) findViewById(R.id.check_evidence_btn);
		remind_txt = (TextView) findViewById(R.id.remind_txt);
		check_evidence_btn.setOnClickListener(new checkEvidenceBtnBtnClick());
		camber_layout = (RelativeLayout) findViewById(R.id.camber_layout);
		share_txt = (TextView) findViewById(R.id.share_txt);
		user_punish_view = (CustomGridView) findViewById(R.id.user_punish_view);
		back_button = findViewById(R.id.back_button);
		share_button = (RelativeLayout) findViewById(R.id.share_button);
		back_button.setOnClickListener(new onBackBtnClick());
		share_button.setOnClickListener(new onShareBtnClick());
		camber_layout.setOnClickListener(new onCamberBtnClick());
	}

	/**
	 * The creator wins exactly when the answer is "1", and any other viewer wins exactly when it
	 * is not; for example, answer "0" makes a non-creator a winner. With no bet or no creator id
	 * the result is false. mUserManager is fetched again if it is still null.
	 */
	private boolean isWin() {
		boolean isWin = false;
		if (mGambleInfo != null && mGambleInfo.getCreatorId() != null) {
			if (mUserManager == null) {
				mUserManager = UserManager.getInstance();
			}
			if (mGambleInfo.getCreatorId().equals(mUserManager.getId())) {
				isWin = (mGambleInfo.getAnswer().equals("1") ? true : false);
			} else {
				isWin = (mGambleInfo.getAnswer().equals("1") ? false : true);
			}
		} else {
			isWin = false;
		}

		return isWin;

	}

	/**
	 * Loads the bet detail and copies each entry of data.proof into evidence_urls, then updates
	 * the evidence button. A non-200 status leaves the list untouched, and a missing "proof" array
	 * throws a JSONException that is only logged.
	 */
	private void getEvidenceImageUrl() {
		String urlString = String.format("http://bets.example/bet/detail/%d", mGambleInfo.getId());
		Utils.LogDebug(TAG, urlString);
		showWaitDialog();
		JsonObjectRequest request = new JsonObjectRequest(urlString, null, new Listener<JSONObject>() {

			@Override
			public void onError(NetroidError error) {
				// Closes the wait dialog before handing the error to the default listener
				// handling.
				closeWaitDialog();
				super.onError(error);
			}

			@Override
			public void onSuccess(JSONObject response) {
				closeWaitDialog();
				try {
					if (response.has("status") && response.getInt("status") == 200) {
						JSONObject data = response.getJSONObject("data");

						if (data != null) {
							JSONArray proof = data.getJSONArray("proof");
							for (int i = 0; i < proof.length(); i++) {
								evidence_urls.add(proof.getString(i));
							}
							showCheckEvdBtn();
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error on setStatLayout", e);
				}
			}
		});
		Netroid.getInstance().addToRequestQueue(request);
	}

	private void goToPhotoPreview() {
		MobclickAgent.onEvent(GambleFinalResultActivity.this, "preview_evidence_press");
		Intent intent = new Intent(GambleFinalResultActivity.this, GambleChoosedPhotoPreviewActivity.class);
		// evidence_urls is created as an ArrayList, so the raw cast needed for the string-list
		// extra holds.
		intent.putStringArrayListExtra("photos", (ArrayList) evidence_urls);
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	/**
	 * Builds the share payload from one of four titles chosen by role and outcome. The creator's
	 * titles are formatted with the player count, a participant's with the creator's name; the
	 * description is the same in every case.
	 */
	private ShareValues setShareValues(String url) {
		ShareValues values = new ShareValues();
		values.webPageUrl = url;
		String title;

		if (is_banker)
			if (is_winning)
				title = String.format(this.getResources().getString(R.string.gamble_result_share_banker_win), mGambleInfo.getPlayerCount());
			else
				title = String.format(this.getResources().getString(R.string.gamble_result_share_banker_lose), mGambleInfo.getPlayerCount());
		else if (is_winning)
			title = String.format(this.getResources().getString(R.string.gamble_result_share_player_win), mGambleInfo.getCreatorName());
		else
			title = String.format(this.getResources().getString(R.string.gamble_result_share_player_lose), mGambleInfo.getCreatorName());
		values.title = title;
		values.description = this.getResources().getString(R.string.gamble_result_share_description);
		return values;
	}

	/**
	 * Requests vote statistics; on a 200 response it clears the three derived lists, lets
	 * setStatDataItem append from each element of the data array, then refreshes the voter grid
	 * and the photo grid. Clearing first is what lets the reload after a photo upload replace the
	 * old entries instead of appending to them.
	 */
	private void setStatLayout() {
		String urlString = String.format(HuanjuwanAPI.GAMBLE_STAT_API, mGambleInfo.getId());
		Utils.LogDebug(TAG, urlString);
		showWaitDialog();
		JsonObjectRequest request = new JsonObjectRequest(urlString, null, new Listener<JSONObject>() {

			@Override
			public void onError(NetroidError error) {
				closeWaitDialog();
				super.onError(error);
			}

			@Override
			public void onSuccess(JSONObject response) {
				closeWaitDialog();
				try {
					if (response.has("status") && response.getInt("status") == 200) {
						JSONArray data = response.getJSONArray("data");

						if (data != null) {
							userForJoinInfos.clear();
							punishImageInfos.clear();
							allUsers.clear();
							for (int i = 0; i < data.length(); i++) {
								JSONObject item = data.getJSONObject(i);
								setStatDataItem(item);
							}
							UpdateStatInfo();
							UpdatePunishPhotoList();
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error on setStatLayout", e);
				}
			}
		});
		Netroid.getInstance().addToRequestQueue(request);
	}

	/**
	 * Binds the photo grid to punishImageInfos, which setStatLayout has just rebuilt.
	 */
	private void UpdatePunishPhotoList() {
		if (loserPhotoList == null) {
			user_punish_view.setAdapter(new LoserPhotoList(this, punishImageInfos));
		} else {
			loserPhotoList.notifyDataSetChanged();
		}
	}

	/**
	 * With no voters the hint shows the no-joiner text and no adapter is set. Otherwise a
	 * placeholder GamblePlayer with an empty icon is appended; the adapter treats the last
	 * position as the "more" button whatever its name.
	 */
	private void UpdateStatInfo() {
		remind_txt.setVisibility(View.VISIBLE);
		if (userForJoinInfos == null || userForJoinInfos.size() == 0) {
			remind_txt.setText(getResources().getString(R.string.no_joiner));
			return;
		}
		GamblePlayer user = new GamblePlayer();
		user.setName("isMoreButton");
		user.setUserIconUrl("");
		userForJoinInfos.add(user);
		// The adapter holds this same list, so on a later reload notifying it is enough.
		if (gameResultStatAdapter == null) {
			gameResultStatAdapter = new GameResultStatAdapter(this, userForJoinInfos);
			user_gridview.setAdapter(gameResultStatAdapter);
		} else {
			gameResultStatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Parses one statistics item: its voteUsers array feeds the voter lists, and its punish object
	 * maps user ids, as string keys, to ";"-separated photo URLs. When voteUsers is null nothing
	 * at all is added for the item, not even the creator's photos.
	 */
	private void setStatDataItem(JSONObject data) {
		if (data != null) {
			try {
				JSONArray voters = null;
				if (!data.isNull("voteUsers")) {
					voters = data.getJSONArray("voteUsers");
				}
				StringBuilder sb = new StringBuilder();
				if (voters == null) {
					sb.append("0%");
				} else {
					int percent = (int) ((float) voters.length() / (float) mGambleInfo.getPlayerCount() * 100);
					sb.append(String.format("%d", percent));
					sb.append("%");
				}
				if (voters != null) {
					int i;
					// Per item, voters 0 to 4 go to both userForJoinInfos and allUsers, later ones
					// only to allUsers; with 7 voters the grid gets 5 and the more-users list gets
					// 7. The cap counts per item, not across items.
					for (i = 0; i < voters.length(); i++) {
						if (i < 5) {
							GamblePlayer user = new GamblePlayer();
							JSONObject voter = voters.getJSONObject(i);
							user.setName(voter.getString("nickName"));
							user.setUserIconUrl(voter.getString("icon"));
							userForJoinInfos.add(user);
							allUsers.add(user);
						} else {
							GamblePlayer user = new GamblePlayer();
							JSONObject voter = voters.getJSONObject(i);
							user.setName(voter.getString("nickName"));
							user.setUserIconUrl(voter.getString("icon"));
							allUsers.add(user);
						}
					}
					// A missing "punish" key throws JSONException, which abandons the rest of this
					// item while keeping the voters already added.
					JSONObject punishObject = data.getJSONObject("punish");
					// The creator's photos come first, labelled with the name and icon held in
					// mGambleInfo; a value of "a.jpg;b.jpg" yields two entries.
					if (!punishObject.isNull(mGambleInfo.getCreatorId() + "")) {
						String[] punishUrl = punishObject.getString(mGambleInfo.getCreatorId() + "").split(";");
						for (i = 0; i < punishUrl.length; i++) {
							PunishImageInfo info = new PunishImageInfo();
							info.setUserName(mGambleInfo.getCreatorName());
							info.setIcon(mGambleInfo.getCreatorIconUrl());
							info.setPunishUrl(punishUrl[i]);
							punishImageInfos.add(info);
						}
					}

					// Then each voter's photos, looked up by the voter's numeric id turned into a
					// string key, in voter order.
					for (i = 0; i < voters.length(); i++) {
						JSONObject voter = voters.getJSONObject(i);
						int userID = voter.getInt("id");
						if (!punishObject.isNull(userID + "")) {
							String[] punishUrl = punishObject.getString(userID + "").split(";");

							for (int j = 0; j < punishUrl.length; j++) {
								PunishImageInfo info = new PunishImageInfo();
								info.setUserName(voter.getString("nickName"));
								info.setIcon(voter.getString("icon"));
								info.setPunishUrl(punishUrl[j]);
								punishImageInfos.add(info);
							}
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error on wrapperStatItem", e);
			}
		}
	}

	/**
	 * Sets creator info (possibly after a request), the punishment text and the title, then
	 * chooses the background by the creator's outcome: the win drawable exactly when the creator
	 * won. So a creator who won and a participant who lost both see the win background.
	 */
	private void setGambleInfoLayout() {

		this.setCreatorInfo();
		punish_textview.setText(mGambleInfo.getResultContent());
		if (mGambleInfo.getName() != null) {
			question_title_textview.setText(mGambleInfo.getName());
		}
		if (is_banker) {
			if (is_winning) {
				result_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.win));
			} else {
				result_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.lose));
			}
		} else {
			if (is_winning) {
				result_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.lose));
			} else {
				result_bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.win));
			}
		}
	}

	/**
	 * When the creator's name or icon is null or empty, fetches the bet detail (cached for ten
	 * days) and fills in only the non-empty values it returns; otherwise draws the banner at once.
	 * In the fetch case updateBankerMesg runs only after a 200 response.
	 */
	private void setCreatorInfo() {
		if (mGambleInfo.getCreatorIconUrl() == null || mGambleInfo.getCreatorName() == null || mGambleInfo.getCreatorIconUrl().equals("")
				|| mGambleInfo.getCreatorName().equals("")) {
			String urlString = String.format(HuanjuwanAPI.GAMBLE_DETAIL_API, mGambleInfo.getId());
			Utils.LogDebug(TAG, urlString);
			showWaitDialog();

			JsonObjectRequest request = new JsonObjectRequest(urlString, null, new Listener<JSONObject>() {

				@Override
				public void onError(NetroidError error) {
					closeWaitDialog();
					super.onError(error);
				}

				@Override
				public void onSuccess(JSONObject response) {
					closeWaitDialog();
					try {
						if (response.has("status") && response.getInt("status") == 200) {
							JSONObject data = response.getJSONObject("data");
							if (data != null) {
								GambleInfo info = RequestResultParse.createGambleInfoFromJson(data);
								if (!(info.getCreatorName() == null || info.getCreatorName().equals(""))) {
									mGambleInfo.setCreatorName(info.getCreatorName());
								}

								if (!(info.getCreatorIconUrl() == null || info.getCreatorIconUrl().equals(""))) {
									mGambleInfo.setCreatorIconUrl(info.getCreatorIconUrl());
								}
								// maxPlayer is always replaced, while the player count only grows:
								// a local 4 and a server 6 gives 6, a server 3 keeps 4.
								mGambleInfo.setMaxPlayer(info.getMaxPlayer());
								if (info.getPlayerCount() > mGambleInfo.getPlayerCount()) {
									mGambleInfo.setPlayerCount(info.getPlayerCount());
								}
								updateBankerMesg();
							}
						}
					} catch (JSONException e) {
						Log.e(TAG, "Error on setCreaterInfo", e);
					}
				}
			});
			request.setCacheExpireTime(TimeUnit.DAYS, 10);
			Netroid.getInstance().addToRequestQueue(request);
		} else {
			updateBankerMesg();
		}
	}

	/**
	 * Draws the creator's avatar and, when a name is known, the banner. The hint pairs the
	 * creator's name with the win text exactly when the creator won, the upload area shows only
	 * for a losing viewer, and the voter grid is labelled losers when the creator won and winners
	 * when the creator lost.
	 */
	private void updateBankerMesg() {
		if (mGambleInfo.getCreatorIconUrl() != null) {
			setImage(creater_icon_imageview, mGambleInfo.getCreatorIconUrl());
		}
		if (mGambleInfo.getCreatorName() != null) {
			if (is_banker) {
				if (is_winning) {
					camber_layout.setVisibility(View.GONE);
					share_txt.setText(getResources().getString(R.string.game_result_share_win_txt));
					creator_hint_txt.setText(mGambleInfo.getCreatorName() + getResources().getString(R.string.win));
					remind_txt.setText(getResources().getString(R.string.losers));
					remind_txt.setTextColor(getResources().getColor(R.color.duck));
				} else {
					camber_layout.setVisibility(View.VISIBLE);
					share_txt.setText(getResources().getString(R.string.game_result_share_lose_txt));
					creator_hint_txt.setText(mGambleInfo.getCreatorName() + getResources().getString(R.string.lose));
					remind_txt.setText(getResources().getString(R.string.winners));
					remind_txt.setTextColor(getResources().getColor(R.color.pick));
				}
			} else {
				if (is_winning) {
					camber_layout.setVisibility(View.GONE);
					share_txt.setText(getResources().getString(R.string.game_result_share_win_txt));
					creator_hint_txt.setText(mGambleInfo.getCreatorName() + getResources().getString(R.string.lose));
					remind_txt.setText(getResources().getString(R.string.winners));
					remind_txt.setTextColor(getResources().getColor(R.color.pick));
				} else {
					camber_layout.setVisibility(View.VISIBLE);
					share_txt.setText(getResources().getString(R.string.game_result_share_lose_txt));
					creator_hint_txt.setText(mGambleInfo.getCreatorName() + getResources().getString(R.string.win));
					remind_txt.setText(getResources().getString(R.string.losers));
					remind_txt.setTextColor(getResources().getColor(R.color.duck));
				}
			}
		}
	}

	/**
	 * Queues a Netroid image load with zero width and height, cached for thirty days; the view and
	 * its listener both receive the URL. Unlike the adapters' copies, this request does not set
	 * the TAG tag that onStop cancels by.
	 */
	private void setImage(AsyncImageView view, String urlString) {
		view.setClickableEffect(false);
		setImage(view, urlString, 0, 0);
	}

	private void setImage(AsyncImageView view, String urlString, int width, int height) {
		view.setClickableEffect(false);
		view.setUrlString(urlString);
		ImageRequest request = new ImageRequest(urlString, new Netroid.AsyncImageViewListener(urlString, view), width, height, null);
		request.setCacheExpireTime(TimeUnit.DAYS, 30);
		Netroid.getInstance().addToRequestQueue(request);
	}

	class onBackBtnClick implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			activityFinish();
		}

	}

	class onShareBtnClick implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// The share link is built from the bet id and passed inside the ShareValues extra to
			// the share popup.
			String shareUrlString = String.format("http://bets.example/bet/v2/%d", mGambleInfo.getId());
			Intent intent = new Intent(GambleFinalResultActivity.this, GambleSharePopupActivity.class);
			intent.putExtra("shareValues", setShareValues(shareUrlString));
			startActivity(intent);
			// Records the invite analytics event with this screen as its source.
			Map<String, String> params = new HashMap<String, String>();
			params.put("from", "GambleResultActivity");
			MobclickAgent.onEvent(GambleFinalResultActivity.this, "gamble_invite", params);
		}

	}

	/**
	 * Opens the more-users screen with every voter rather than the grid's first five; the grid's
	 * "more" button calls this.
	 */
	public void CheckMoreUser() {
		MobclickAgent.onEvent(GambleFinalResultActivity.this, "more_join_user_press");
		Intent intent = new Intent(GambleFinalResultActivity.this, GambleMoreUserActivity.class);
		// allUsers is created as an ArrayList, which is what makes the Serializable cast hold.
		intent.putExtra("userForJoinInfos", (Serializable) allUsers);
		startActivity(intent);
	}

	class checkEvidenceBtnBtnClick implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			goToPhotoPreview();
		}

	}

	class onCamberBtnClick implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			MobclickAgent.onEvent(GambleFinalResultActivity.this, "upload_punish_image_button");
			// Hands the bet to the upload screen and waits for its result under
			// UPDATE_PUNISH_PHOTO.
			Intent intent = new Intent(GambleFinalResultActivity.this, GambleUploadPhotoActivity.class);
			intent.putExtra("gambleInfo", GambleFinalResultActivity.this.mGambleInfo);
			GambleFinalResultActivity.this.startActivityForResult(intent, UPDATE_PUNISH_PHOTO);
		}
	}

	private void activityFinish() {
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful upload triggers a statistics reload, which rebuilds the photo list as
		// well.
		if (requestCode == UPDATE_PUNISH_PHOTO && resultCode == RESULT_OK) {
			setStatLayout();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and the activity finishes directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Grid adapter over punishImageInfos: each cell shows the uploader's avatar and name plus the
	 * photo, and tapping the photo opens a preview of its URL.
	 */
	public class LoserPhotoList extends BaseAdapter {
		private List<PunishImageInfo> punishImageInfos = null;
		private Context context = null;

		public LoserPhotoList(Context context, List<PunishImageInfo> punishImageInfos) {
			this.punishImageInfos = punishImageInfos;
			this.context = context;

		}

		@Override
		public int getCount() {
			return punishImageInfos == null ? 0 : punishImageInfos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the PunishImageInfo at it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class Holder {
			CircleImageView icon_imageview;
			TextView name_txt;
			AsyncImageView photo;
			FrameLayout layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells keep their Holder in the view tag, so findViewById runs only when a
			// cell is first inflated.
			View view = convertView;
			Holder holder = new Holder();
			final PunishImageInfo data = punishImageInfos.get(position);
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.loser_photo_view, null);
				holder.icon_imageview = (CircleImageView) view.findViewById(R.id.icon_imageview);
				holder.name_txt = (TextView) view.findViewById(R.id.name_txt);
				holder.photo = (AsyncImageView) view.findViewById(R.id.photo);
				holder.layout = (FrameLayout) view.findViewById(R.id.layout);
				view.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.name_txt.setText(data.getUserName());
			setImage(holder.icon_imageview, data.getIcon());
			// Every bind queues fresh image requests tagged with TAG, so onStop can cancel any
			// still pending.
			setImage(holder.photo, data.getPunishUrl());
			// data is captured per bind, so a recycled cell's listener is replaced and always
			// opens the URL of its current position.
			holder.photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, GamblePreviewPunishPhoto.class);
					intent.putExtra("imageUrl", data.getPunishUrl());
					context.startActivity(intent);
				}

			});
			return view;
		}

		private void setImage(AsyncImageView view, String urlString) {
			view.setClickableEffect(false);
			setImage(view, urlString, 0, 0);
		}

		private void setImage(AsyncImageView view, String urlString, int width, int height) {
			view.setClickableEffect(false);
			view.setUrlString(urlString);
			ImageRequest request = new ImageRequest(urlString, new Netroid.AsyncImageViewListener(urlString, view), width, height, null);
			request.setTag(TAG);
			request.setCacheExpireTime(TimeUnit.DAYS, 30);
			Netroid.getInstance().addToRequestQueue(request);
		}

	}

	/**
	 * Grid adapter over userForJoinInfos: the last position is the "more" button and every other
	 * is a 40dp avatar with its name hidden.
	 */
	public class GameResultStatAdapter extends BaseAdapter {
		private List<GamblePlayer> userForJoinInfos = null;
		private Context context = null;

		public GameResultStatAdapter(Context context, List<GamblePlayer> userForJoinInfos) {
			this.userForJoinInfos = userForJoinInfos;
			this.context = context;
		}

		@Override
		public int getCount() {
			return userForJoinInfos == null ? 0 : userForJoinInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class Holder {
			AsyncImageView user_icon_imageview;
			TextView user_name;
			Button more_user_btn;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Holder holder = new Holder();
			final GamblePlayer user = userForJoinInfos.get(position);
			// Two layouts share convertView, and a Holder with more_user_btn set marks the button
			// layout. A recycled view is reused only when its kind matches the position's kind,
			// the last position meaning button; otherwise a new view is inflated. With 6 entries,
			// a recycled avatar cell offered for position 5 is replaced by the button layout.
			if (view == null || (((Holder) view.getTag()).more_user_btn != null) != (userForJoinInfos.size() - 1 == position)) {
				if (userForJoinInfos.size() - 1 == position) {
					view = LayoutInflater.from(context).inflate(R.layout.more_user_button, null);
					holder.more_user_btn = (Button) view.findViewById(R.id.more);
					holder.more_user_btn.setLayoutParams(new LinearLayout.LayoutParams(Utils.dip2px(context, 40), Utils.dip2px(context, 40)));
				} else {
					view = LayoutInflater.from(context).inflate(R.layout.bet_user_icon, null);
					holder.user_icon_imageview = (AsyncImageView) view.findViewById(R.id.user_icon_imageview);
					holder.user_name = (TextView) view.findViewById(R.id.user_name);
					holder.user_name.setVisibility(View.GONE);
					holder.user_icon_imageview.setLayoutParams(new LinearLayout.LayoutParams(Utils.dip2px(context, 40), Utils.dip2px(context, 40)));
				}
				view.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (userForJoinInfos.size() - 1 == position) {
				// The button asks the hosting activity to open the more-users list; the cast needs
				// context to be a GambleFinalResultActivity.
				holder.more_user_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						((GambleFinalResultActivity) context).CheckMoreUser();
					}
				});
			} else {
				setImage(holder.user_icon_imageview, user.getUserIconUrl());
			}

			return view;
		}

		private void setImage(AsyncImageView view, String urlString) {
			view.setClickableEffect(false);
			setImage(view, urlString, 0, 0);
		}

		private void setImage(AsyncImageView view, String urlString, int width, int height) {
			view.setClickableEffect(false);
			view.setUrlString(urlString);
			ImageRequest request = new ImageRequest(urlString, new Netroid.AsyncImageViewListener(urlString, view), width, height, null);
			request.setTag(TAG);
			request.setCacheExpireTime(TimeUnit.DAYS, 30);
			Netroid.getInstance().addToRequestQueue(request);
		}

	}

	@Override
	protected void onStop() {
		// Cancels pending requests tagged with TAG before stopping; the image requests queued by
		// both adapters carry that tag.
		Netroid.getInstance().getRequestQueue().cancelAll(TAG);
		super.onStop();
	}
}
