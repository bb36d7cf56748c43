/*
 * Lets the user record whether the banker won or lost a gamble, attach up to nine evidence photos,
 * and upload both to the server. The win and lose image toggles set mGambleResult, and
 * ChooseEvidenceAdapter keeps the chosen photo paths for the grid. The commit button requires a
 * result before it starts UploadToServerTask with the gamble id, creator id, photo paths and
 * answer. The task shows a loading dialog, posts one multipart request with up to three attempts,
 * and calls back on the UI thread. On success the local reminder notification is removed and
 * GambleFinalResultActivity opens in place of this screen.
 */
package com.duowan.huanjuwan.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;
import com.duowan.huanjuwan.app.views.AddPhototFragmentActivity;
import com.duowan.huanjuwan.app.views.CustomGridView;
import com.umeng.analytics.MobclickAgent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class GambleResultCommitActivity extends AddPhototFragmentActivity {

	/**
	 * Log tag, also used for the upload logging inside UploadToServerTask.
	 */
	private static final String TAG = "GambleResultCommitActivity";
	/**
	 * Sent to the server as the "answer" field; goToResultPage also compares against it to pass a
	 * win/lose flag on.
	 */
	private static final String BANKER_WIN = "1";
	private static final String BANKER_LOSE = "0";

	private View mFakeActionbarBackBtn;
	private ImageView mGambleWinBtn;
	private TextView mGambleWinNameView;
	private ImageView mGambleLoseBtn;
	private TextView mGambleLoseNameView;
	private CustomGridView mGambleEvidenceGridView;
	private Button mGambleCommitBtn;

	private View mChoosePhotoWayView;
	private GambleChoosePhotoWayFragment mChoosePhotoWayFragment;

	private ChooseEvidenceAdapter mGambleEvidenceAdapter = null;
	/**
	 * Side length in pixels of each square evidence cell, set once in initImageWH before the grid
	 * adapter is created.
	 */
	private int IMAGE_W_H = 0;
	private GambleInfo mGambleInfo = null;
	/**
	 * Stays null until the user taps win or lose; the commit button refuses to upload while it is
	 * null.
	 */
	private String mGambleResult = null;
	
	/**
	 * Created lazily on the first upload and reused by later uploads from this activity.
	 */
	private Dialog mUploadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can't be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gamble_result_commit);
		initImageWH();
		Intent intent = getIntent();
		// mGambleInfo stays null when the intent lacks the "gambleInfo" extra; the commit and
		// upload paths dereference it without checking.
		if (intent != null && intent.hasExtra("gambleInfo")) {
			mGambleInfo = (GambleInfo) intent.getSerializableExtra("gambleInfo");
		}
		init();
	}

	private void initImageWH() {
		DisplayMetrics metrics = Utils.getMetrics(this);
		// Three cells across after 60dp of total margins and spacing; for example, 1080px width at
		// density 3 gives (1080 - 180) / 3 = 300px.
		IMAGE_W_H = (int) ((metrics.widthPixels - 60 * metrics.density) / 3);
	}

	private void init() {
		initView();
	}

	private void initView() {
		mFakeActionbarBackBtn = findViewById(R.id.actionbar_click_rect);
		mGambleWinBtn = (ImageView) findViewById(R.id.gamble_result_choose_win);
		mGambleWinNameView = (TextView) findViewById(R.id.gamble_result_choose_win_name);
		mGambleLoseBtn = (ImageView) findViewById(R.id.gamble_result_choose_lose);
		mGambleLoseNameView = (TextView) findViewById(R.id.gamble_result_choose_lose_name);
		mGambleEvidenceGridView = (CustomGridView) findViewById(R.id.gamble_result_evidence_img);
		mGambleCommitBtn = (Button) findViewById(R.id.gamble_result_commit_btn);

		// 底部popupwindow相关
		mChoosePhotoWayView = findViewById(R.id.choose_photo_way_rect);
		mChoosePhotoWayFragment = (GambleChoosePhotoWayFragment) this.getSupportFragmentManager().findFragmentById(R.id.choose_photo_way_fragment);
		// Passes the fragment this activity and the bottom panel view, so the fragment can slide
		// the panel in and out and hand picked photos back through addPhotoToGridView.
		mChoosePhotoWayFragment.setParentInfo(this, mChoosePhotoWayView);

		initViewContent();
		setViewListener();
	}

	private void initViewContent() {
		mGambleEvidenceAdapter = new ChooseEvidenceAdapter(this);
		mGambleEvidenceGridView.setAdapter(mGambleEvidenceAdapter);
	}

	private void setViewListener() {
		mFakeActionbarBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mGambleWinBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The two handlers mirror each other: each selects its own option and resets the
				// other's image and text colour, so only one choice looks highlighted at a time.
				mGambleResult = BANKER_WIN;
				mGambleWinBtn.setImageResource(R.drawable.gamble_result_win_hover);
				mGambleWinNameView.setTextColor(getResources().getColor(R.color.gamble_reslut_choosed_color));
				mGambleLoseBtn.setImageResource(R.drawable.gamble_result_lose_normal);
				mGambleLoseNameView.setTextColor(getResources().getColor(R.color.gamble_result_unchoosed_color));
			}
		});
		mGambleLoseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGambleResult = BANKER_LOSE;
				mGambleWinBtn.setImageResource(R.drawable.gamble_result_win_normal);
				mGambleWinNameView.setTextColor(getResources().getColor(R.color.gamble_result_unchoosed_color));
				mGambleLoseBtn.setImageResource(R.drawable.gamble_result_lose_hover);
				mGambleLoseNameView.setTextColor(getResources().getColor(R.color.gamble_reslut_choosed_color));
			}
		});
		mGambleEvidenceGridView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		mGambleCommitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mGambleResult == null) {
					Toast.makeText(GambleResultCommitActivity.this, "还未选择赌局结果", Toast.LENGTH_SHORT).show();
				} else {
					Map<String,String> params = new HashMap<String, String>();
					// Reports an analytics event tagged with the gamble id before the upload
					// starts.
					params.put("gambleId", "" + mGambleInfo.getId());
					MobclickAgent.onEvent(GambleResultCommitActivity.this, "gamble_commit_result", params);
	
					postGambleResult();
				}
			}
		});
	}
	
	private void postGambleResult() {
		// Passes the adapter's photo paths without the trailing add-photo tile; an empty list
		// uploads the result with no images.
		new UploadToServerTask(""+mGambleInfo.getId(), mGambleInfo.getCreatorId(), mGambleEvidenceAdapter.getChoosedImageList(), mGambleResult, new UploadToServerCallback() {
			@Override
			public void onSuccess() {
				// Stores the answer on the info object before goToResultPage serialises it into
				// the next screen's intent.
				mGambleInfo.setAnswer(mGambleResult);
				goToResultPage();
				// 移除本地定时通知
				GambleLocalNotificationService.removeLocalNotification(mGambleInfo.getId());
			}
			
			@Override
			public void onFailed() {
			}
		}).execute(new Void[0]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void addPhotoToGridView(String path) {
		mGambleEvidenceAdapter.add(path);
	}

	@Override
	public ArrayList<String> getPhotosList() {
		return mGambleEvidenceAdapter.getChoosedImageList();
	}

	@Override
	public void onBackPressed() {
		// While the photo-source panel is open, back slides it away instead of leaving the screen.
		if (mChoosePhotoWayView.getVisibility() == View.VISIBLE) {
			mChoosePhotoWayFragment.setBottomOutAnim();
		} else {
			super.onBackPressed();
		}
	}
	
	private void goToResultPage() {
		boolean ret = false;
		// "result" is true only for BANKER_WIN; any other value, including BANKER_LOSE, yields
		// false.
		if(mGambleResult.equals(BANKER_WIN)) {
			ret = true;
		}
		Intent intent = new Intent(GambleResultCommitActivity.this, GambleFinalResultActivity.class);
		intent.putExtra("gamble_info", mGambleInfo);
		intent.putExtra("result", ret);
		startActivity(intent);
		// Finishing here removes the commit screen, so back from the result page doesn't return to
		// an already submitted form.
		finish();
	}

	/**
	 * Runs the upload off the UI thread: onPreExecute shows the dialog, doInBackground builds and
	 * posts the request, and onPostExecute hides the dialog and calls cb on the UI thread.
	 */
	private class UploadToServerTask extends AsyncTask<Void, Integer, Boolean> {

		private String betId = null;
		private String creatorId = null;
		private List<String> imgPathList = null;
		private String answer = null;

		private UploadToServerCallback cb = null;

		public UploadToServerTask(String betId, String creatorId, List<String> pathList, String answer, UploadToServerCallback cb) {
			this.betId = betId;
			this.creatorId = creatorId;
			this.imgPathList = pathList;
			this.answer = answer;
			this.cb = cb;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				// 图片
				for (String path : imgPathList) {
					// Every image is added under the same part name "imgs", so the server receives
					// them as repeated fields in list order.
					ContentBody contentPart = new ByteArrayBody(Utils.getJpegForUpload(path, 1024, 0), Utils.getJpegName(path));
					reqEntity.addPart("imgs", contentPart);
					Utils.LogDebug(TAG, "path ------------> " + path);
				}
				reqEntity.addPart("betid", new StringBody(betId));
				reqEntity.addPart("uid", new StringBody(creatorId));
				reqEntity.addPart("answer", new StringBody(answer));
				reqEntity.addPart("platform", new StringBody("android"));
				reqEntity.addPart("version", new StringBody(HuanjuwanAPI.HJWAPP_VERSION));

				// POST REQUEST TO SERVER
				String jsonStr = null;
				int failCount = 3;
				// The post-decrement allows exactly three attempts (the test sees 3, 2, then 1)
				// and stops at the first non-null response; the same entity is written again on
				// each retry.
				while (failCount-- > 0) {
					jsonStr = multipost("http://bets.example/bet/commitproof", reqEntity);
					if (jsonStr != null) {
						Utils.LogDebug(TAG, "upload image result ----------------> " + jsonStr.toString());
						break;
					}
				}

				if (jsonStr == null) {
					return result;
				}
				JSONObject json = new JSONObject(jsonStr);
				if (json.has("status") && json.getInt("status") == 200) {
					String resultData = json.getString("data");
					Utils.LogDebug(TAG, "upload result ----> " + resultData);
					result = true;
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error on commit gamble image!", ex);
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			if(mUploadingDialog == null) {
				mUploadingDialog = GambleResultCommitActivity.createLoadingDialog(GambleResultCommitActivity.this, getString(R.string.gamble_result_in_committing));
			}
			mUploadingDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed before either callback, so onSuccess may finish the activity
			// without leaving the dialog on screen.
			if(mUploadingDialog != null && mUploadingDialog.isShowing()) {
				mUploadingDialog.dismiss();
			}
			if (result) {
				if (cb != null) {
					cb.onSuccess();
				}
			} else {
				if (cb != null) {
					cb.onFailed();
					// The failure toast appears only when a callback was supplied.
					Toast.makeText(GambleResultCommitActivity.this, "赌局结果提交失败！", Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Returns the response body only for HTTP 200, and null for any other code or exception;
		 * the retry loop in doInBackground counts null as a failed attempt.
		 */
		private String multipost(String urlString, MultipartEntity reqEntity) {
			String resultString = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(20 * 1000); // milliseconds
				conn.setConnectTimeout(20 * 1000); // milliseconds
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// 设置维持长连接
				conn.setRequestProperty("Connection", "Keep-Alive");

				// Length and content type come from the entity, so the header carries the
				// multipart boundary the parts were written with.
				conn.addRequestProperty("Content-length", reqEntity.getContentLength() + "");
				conn.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

				OutputStream os = conn.getOutputStream();
				reqEntity.writeTo(conn.getOutputStream());
				os.close();
				conn.connect();

				if (conn.getResponseCode() == 200) {
					resultString = Utils.readStream(conn.getInputStream());
				}
			} catch (Exception ex) {
				Log.e(TAG, "multipart post error (" + urlString + ")", ex);
			} finally {
				// Also after an error part way, so no attempt leaves its stream and connection open.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return (resultString);
		}
	}

	public interface UploadToServerCallback {
		public void onSuccess();

		public void onFailed();
	}
	
	/**
	 * Backs the evidence grid from mChoosedImageList, whose last element is always the "add_photo"
	 * sentinel shown as the add tile; real paths are inserted before it.
	 */
	public class ChooseEvidenceAdapter extends BaseAdapter {

		/**
		 * Caches a cell's views in the view tag so recycled cells skip the lookups.
		 */
		public class Holder {
			public ImageView evidenceImageView;
			public View deleteView;
			public View rectView;
		}

		private static final int MAX_PICTURE = 9;
		private Context mContext = null;
		private List<String> mChoosedImageList = null;
		/**
		 * Reused on every getChoosedImageList call, so an earlier returned list is cleared and
		 * refilled by the next call.
		 */
		private ArrayList<String> mRealChoosedImageList = null;

		private final Object mLock = new Object();
		/**
		 * Mirrors ArrayAdapter: while false, edits skip notifying, and any notifyDataSetChanged
		 * call turns it back on.
		 */
		private boolean mNotifyOnChange = true;
		private LayoutInflater mInflater;

		public ChooseEvidenceAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mChoosedImageList = new ArrayList<String>();
			mChoosedImageList.add("add_photo");
		}

		public ArrayList<String> getChoosedImageList() {
			if (mRealChoosedImageList == null) {
				mRealChoosedImageList = new ArrayList<String>();
			}
			mRealChoosedImageList.clear();
			// Copies every element except the last, leaving out the sentinel; with only the
			// sentinel present the result is empty.
			for (int i = 0; i < mChoosedImageList.size() - 1; i++) {
				mRealChoosedImageList.add(mChoosedImageList.get(i));
			}
			return mRealChoosedImageList;
		}

		public void add(String path) {
			synchronized (mLock) {
				// Inserting at size - 1 keeps the sentinel last; with [a, add_photo], adding b
				// gives [a, b, add_photo].
				mChoosedImageList.add(mChoosedImageList.size() - 1, path);
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		public void add(String[] paths) {
			synchronized (mLock) {
				for (String path : paths) {
					int lastPos = mChoosedImageList.size() - 1;
					mChoosedImageList.add(lastPos, path);
				}
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		public void add(List<String> paths) {
			synchronized (mLock) {
				for (String path : paths) {
					int lastPos = mChoosedImageList.size() - 1;
					mChoosedImageList.add(lastPos, path);
				}
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		public void remove(int location) {
			synchronized (mLock) {
				// Out-of-range indexes are ignored, but the change notification still fires.
				if (location >= 0 && location < mChoosedImageList.size()) {
					mChoosedImageList.remove(location);
				}
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		public void remove(String object) {
			synchronized (mLock) {
				mChoosedImageList.remove(object);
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

		@Override
		public int getCount() {
			// With nine photos plus the sentinel the list holds 10, so reporting 9 hides the add
			// tile once the limit is reached.
			return 10 == mChoosedImageList.size() ? MAX_PICTURE : mChoosedImageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mChoosedImageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Holder holder = null;
			if (view == null) {
				view = mInflater.inflate(R.layout.griditem_gamble_image_evidence, null);
				holder = new Holder();
				holder.rectView = view.findViewById(R.id.gamble_evidence_rect);
				holder.deleteView = view.findViewById(R.id.gamble_evidence_delete_btn);
				holder.evidenceImageView = (ImageView) view.findViewById(R.id.gamble_evidence_img);
				// Sizing happens only when a cell is first inflated, because IMAGE_W_H never
				// changes afterwards.
				adapterDisplay(holder);
				view.setTag(holder);
			}else{
				holder = (Holder) view.getTag();
			}
			// Content and listeners are rebound on every call, because a recycled cell may now
			// stand for a different position.
			initViewContent(holder, position);
			setViewListener(holder, position);
			return view;
		}

		private void initViewContent(Holder holder, int position) {
			// The last position is the sentinel, so it shows the add-photo image and hides its
			// delete button.
			if (position == mChoosedImageList.size() - 1) {
				holder.evidenceImageView.setImageResource(R.drawable.gamble_evidence_photo);
				holder.deleteView.setVisibility(View.INVISIBLE);
			} else {
				// Each bind decodes a bitmap of at most 256x256 from the file path; nothing is
				// cached between binds.
				Bitmap bitmap = Utils.getCompressBitmapFromFile(mChoosedImageList.get(position), 256, 256);
				holder.evidenceImageView.setImageBitmap(bitmap);
				holder.deleteView.setVisibility(View.VISIBLE);
			}
		}

		private void setViewListener(Holder holder, final int position) {
			if (position == mChoosedImageList.size() - 1) {
				holder.evidenceImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Tapping the add tile slides the photo-source panel up from the bottom.
						mChoosePhotoWayFragment.setBottomInAnim();
					}
				});
			} else {
				holder.evidenceImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// 点击图片查看
						Intent intent = new Intent(mContext, GambleChoosedPhotoPreviewActivity.class);
						// The preview receives the photo list without the sentinel, so the index
						// of the tapped photo matches its place in that list.
						intent.putStringArrayListExtra("photos", getChoosedImageList());
						intent.putExtra("index", position);
						intent.putExtra("type", 0);
						startActivity(intent);
					}
				});
				holder.deleteView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes by the position captured when this cell was last bound, which
						// getView refreshes on every rebind.
						remove(position);
					}
				});
			}
		}

		private void adapterDisplay(Holder holder) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.rectView.getLayoutParams();
			params.width = IMAGE_W_H;
			params.height = IMAGE_W_H;
			holder.rectView.setLayoutParams(params);
		}
	}

	public static Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_login_loading, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// Not cancelable, so back and outside taps can't dismiss it while the upload is running;
		// onPostExecute dismisses it.
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return loadingDialog;
	}
}
