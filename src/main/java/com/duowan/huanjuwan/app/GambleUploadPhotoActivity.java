/*
 * Lets the user pick photos in a grid of up to nine tiles and upload them as one multipart POST
 * tied to a gamble's id and the current user's id. ChoosePhotoAdapter keeps the chosen paths
 * followed by one placeholder entry that renders as the add tile. Tapping that tile slides in the
 * choose-photo fragment, which hands new paths back through addPhotoToGridView. The commit button
 * starts UploadToServerTask, which shows a shared loading dialog, tries the POST up to three times
 * on a background thread, and reports back through a callback. On success the activity returns
 * RESULT_OK to its caller and closes.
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
import android.view.View.OnClickListener;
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
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.views.AddPhototFragmentActivity;
import com.duowan.huanjuwan.app.views.CustomGridView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class GambleUploadPhotoActivity extends AddPhototFragmentActivity
{

	private static final String TAG = "GambleUploadPhotoActivity";

	private View mFakeActionbarBackBtn;
	private CustomGridView mGamblePhotoGridView;

	private ChoosePhotoAdapter mGamblePhotoAdapter = null;

	private int IMAGE_W_H = 0;

	private Button mGambleCommitBtn;

	private GambleChoosePhotoWayFragment mChoosePhotoWayFragment;

	private View mChoosePhotoWayView;

	private GambleInfo mGambleInfo = null;
	
	private Dialog mUploadingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_upload_evidence);
		Intent intent = getIntent();
		// The gamble is optional in the intent; postGambleResult later reads its id from
		// mGambleInfo.
		if (intent != null && intent.hasExtra("gambleInfo")) {
			mGambleInfo = (GambleInfo) intent.getSerializableExtra("gambleInfo");
		}
		// The tile size is computed before the adapter is attached, so adapterDisplay can apply it
		// to the first tiles inflated.
		initImageWH();
		init();
		setListener();
	}

	private void initImageWH()
	{
		DisplayMetrics metrics = Utils.getMetrics(this);
		// Three tiles share the screen width after 20dp of margin per tile is taken off; for
		// example, 1080px wide at density 3 gives (1080 - 180) / 3 = 300px per side.
		IMAGE_W_H = (int) ((metrics.widthPixels - 20 * 3 * metrics.density) / 3.0f);
	}

	private void init()
	{
		mFakeActionbarBackBtn = findViewById(R.id.actionbar_click_rect);
		mGamblePhotoGridView = (CustomGridView) findViewById(R.id.gamble_truth_img);
		mGamblePhotoAdapter = new ChoosePhotoAdapter(this);
		mGamblePhotoGridView.setAdapter(mGamblePhotoAdapter);

		mGambleCommitBtn = (Button) findViewById(R.id.gamble_truth_commit_btn);
		
		mChoosePhotoWayView = findViewById(R.id.choose_photo_way_rect);
		mChoosePhotoWayFragment = (GambleChoosePhotoWayFragment) getSupportFragmentManager().findFragmentById(
				R.id.choose_photo_way_fragment);
		// The fragment gets this activity and the panel view so it can slide the panel in and out
		// over the grid.
		mChoosePhotoWayFragment.setParentInfo(this, mChoosePhotoWayView);
	}

	private void setListener()
	{
		mFakeActionbarBackBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		mGambleCommitBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The size excludes the add tile, so at least one real photo is needed before
				// anything is sent.
				if (mGamblePhotoAdapter.getChoosedImageList().size() == 0) {
					Toast.makeText(GambleUploadPhotoActivity.this, R.string.gamble_upload_punish_photo_hint, Toast.LENGTH_SHORT).show();
				} else {
					postGambleResult();
				}
			}
		});
	}

	/* send photo to server */
	private void postGambleResult()
	{
		// The gamble id is sent as a string, and only the real photo paths are uploaded, not the
		// add-tile placeholder.
		new UploadToServerTask("" + mGambleInfo.getId(), UserManager.getInstance().getId(),
				mGamblePhotoAdapter.getChoosedImageList(), new UploadToServerCallback()
				{
					@Override
					public void onSuccess()
					{
						goToResultPage();
					}

					@Override
					public void onFailed()
					{

					}
				}).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs the upload off the UI thread; the dialog and callback are handled in onPreExecute and
	 * onPostExecute on the UI thread.
	 */
	private class UploadToServerTask extends AsyncTask<Void, Integer, Boolean>
	{
		private List<String> imgPathList;

		private String betId;

		private String uid;

		private UploadToServerCallback cb;

		public UploadToServerTask(String betId, String uid, List<String> pathList, UploadToServerCallback cb)
		{
			this.betId = betId;
			this.uid = uid;
			this.imgPathList = pathList;
			this.cb = cb;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{

			boolean result = false;
			try {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				for (String path : imgPathList) {
					// Each photo becomes its own part under the same "imgs" field name, re-encoded
					// as JPEG by Utils before sending.
					ContentBody contentPart = new ByteArrayBody(Utils.getJpegForUpload(path, 1024, 0), Utils.getJpegName(path));
					reqEntity.addPart("imgs", contentPart);
					Utils.LogDebug(TAG, "path ------------> " + path);
				}

				reqEntity.addPart("betid", new StringBody(betId));
				reqEntity.addPart("uid", new StringBody(uid));
				reqEntity.addPart("platform", new StringBody("android"));
				reqEntity.addPart("version", new StringBody(HuanjuwanAPI.HJWAPP_VERSION));

				int retryTime = 3;
				String jsonStr = null;
				// A null from multipost means a failed attempt, so the same entity is posted
				// again, at most three times in all; the first non-null body stops the loop.
				while (retryTime > 0) {
					jsonStr = multipost("http://api.example/bet/commitpunish", reqEntity);
					if (null != jsonStr) {
						Utils.LogDebug(TAG, "upload image result ----------------> " + jsonStr.toString());
						break;
					} else {
						retryTime--;
					}
				}
				
				if (null == jsonStr) {
					return result;
				}

				JSONObject json = new JSONObject(jsonStr);
				// A response counts as success only when its JSON has status 200; a body without
				// it, or unparsable JSON caught below, gives false.
				if (json.has("status") && json.getInt("status") == 200) {
					String resultData = json.getString("data");
					Utils.LogDebug(TAG, "upload result ----> " + resultData);
					result = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error on commit gamble image!", e);
			}
			return result;
		}

		@Override
		protected void onPreExecute()
		{
			// The dialog is built once and reused by later uploads from this activity; it is not
			// cancelable, so the user waits for the task to finish.
			if (mUploadingDialog == null) {
				mUploadingDialog = GambleUploadPhotoActivity.createLoadingDialog(GambleUploadPhotoActivity.this, getString(R.string.gamble_result_in_committing));
			}
			mUploadingDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Dismissed before the callback, so goToResultPage finishes the activity with no
			// dialog left showing.
			mUploadingDialog.dismiss();
			if (result) {
				if (null != cb) {
					cb.onSuccess();
				}
			} else {
				if (null != cb) {
					cb.onFailed();
				Toast.makeText(GambleUploadPhotoActivity.this, "照片上传失败！", Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Returns the response body only for HTTP 200; any other status or any exception gives
		 * null, which the retry loop treats as a failure.
		 */
		private String multipost(String urlString, MultipartEntity reqEntity)
		{
			String resultString = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				// Both connect and read wait at most 20 seconds, so three failed attempts can take
				// about two minutes.
				conn.setReadTimeout(20 * 1000);
				conn.setConnectTimeout(20 * 1000);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.addRequestProperty("Content-length", reqEntity.getContentLength() + "");
				// The content type comes from the entity so that the multipart boundary in the
				// header matches the body being written.
				conn.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

				OutputStream os = conn.getOutputStream();
				reqEntity.writeTo(conn.getOutputStream());
				os.close();
				conn.connect();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					resultString = Utils.readStream(conn.getInputStream());
				}

			} catch (Exception e) {
				Log.e(TAG, "multipart post error " + "(" + urlString + ")", e);
			} finally {
				// Also after an error part way, so no attempt leaves its stream and connection open.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return resultString;
		}
	};

	@Override
	public void addPhotoToGridView(String path)
	{
		// The path is inserted before the add tile, so the placeholder stays last.
		mGamblePhotoAdapter.add(path);
	}

	@Override
	public ArrayList<String> getPhotosList()
	{
		return mGamblePhotoAdapter.getChoosedImageList();
	}

	@Override
	public void onBackPressed()
	{
		// While the choose-photo panel is showing, back slides it out instead of leaving the
		// screen.
		if (mChoosePhotoWayView.getVisibility() == View.VISIBLE) {
			mChoosePhotoWayFragment.setBottomOutAnim();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Backs the photo grid; mChoosedImageList always ends with the "add_photo" placeholder, so a
	 * list of size n holds n - 1 real paths.
	 */
	public class ChoosePhotoAdapter extends BaseAdapter
	{

		private List<String> mChoosedImageList = null;

		private Context mContext;

		private LayoutInflater mInflater;

		private static final int MAX_PICTURE = 9;
		
		private ArrayList<String> mRealChoosedImageList = null;

		public ChoosePhotoAdapter(Context context)
		{
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mChoosedImageList = new ArrayList<String>();
			mChoosedImageList.add("add_photo");
		}
		
		/**
		 * Copies every entry except the trailing placeholder into one reused list; each call
		 * clears and refills that same instance, so callers see later changes.
		 */
		public ArrayList<String> getChoosedImageList()
		{
			if (null == mRealChoosedImageList) {
				mRealChoosedImageList = new ArrayList<String>();
			}
			mRealChoosedImageList.clear();
			for (int i = 0; i < mChoosedImageList.size() - 1; ++ i) {
				mRealChoosedImageList.add(mChoosedImageList.get(i));
			}
			return mRealChoosedImageList;
		}

		private final Object mLock = new Object();
		private boolean mNotifyOnChange = true;

		public void add(String path)
		{
			synchronized (mLock) {
				// Inserting at size - 1 keeps the placeholder last; for example, ["a",
				// "add_photo"] becomes ["a", "b", "add_photo"].
				mChoosedImageList.add(mChoosedImageList.size() - 1, path);
			}
			if (mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}

		public void add(String[] paths)
		{
			synchronized (mLock) {
				for (String path : paths) {
					mChoosedImageList.add(mChoosedImageList.size() - 1, path);
				}
			}
			if (mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}

		public void add(List<String> paths)
		{
			synchronized (mLock) {
				for (String path : paths) {
					mChoosedImageList.add(mChoosedImageList.size() - 1, path);
				}
			}
			if (mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}

		public void remove(int location)
		{
			synchronized (mLock) {
				// Out-of-range positions are ignored, but the adapter still notifies.
				if (location >= 0 && location < mChoosedImageList.size()) {
					mChoosedImageList.remove(location);
				}
			}
			if (mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}

		public void remove(String object)
		{
			synchronized (mLock) {
				mChoosedImageList.remove(object);
			}
			if (mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			// Turning notification off through setNotifyOnChange lasts only until the next
			// explicit notifyDataSetChanged, which switches it back on.
			mNotifyOnChange = true;
		}

		public void setNotifyOnChange(boolean notifyOnChange)
		{
			mNotifyOnChange = notifyOnChange;
		}

		@Override
		public int getCount()
		{
			// With nine photos the list holds ten entries, so the count drops to nine and the
			// placeholder at index 9 is never drawn, which hides the add tile; below that, the add
			// tile is shown as the last tile.
			return mChoosedImageList.size() == MAX_PICTURE + 1 ? MAX_PICTURE : mChoosedImageList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mChoosedImageList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			Holder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.griditem_gamble_image_evidence, null);
				holder = new Holder();
				holder.rectView = convertView.findViewById(R.id.gamble_evidence_rect);
				holder.deleteView = convertView.findViewById(R.id.gamble_evidence_delete_btn);
				holder.evidenceImageView = (ImageView) convertView.findViewById(R.id.gamble_evidence_img);
				adapterDisplay(holder);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			initViewContent(holder, position);
			setViewListener(holder, position);
			return convertView;
		}

@SuppressWarnings("deprecation")
        private void initViewContent(Holder holder, int position)
		{
			// The last entry is the placeholder: it shows the add icon and hides the delete
			// button.
			if (position == mChoosedImageList.size() - 1) {
				holder.evidenceImageView.setImageResource(R.drawable.gamble_evidence_photo);
				holder.deleteView.setVisibility(View.INVISIBLE);
			} else {
				// The photo is decoded from its file each time the tile is bound, within 256 by
				// 256 bounds.
				Bitmap bitmap = Utils.getCompressBitmapFromFile(mChoosedImageList.get(position), 256, 256);
				holder.evidenceImageView.setImageBitmap(bitmap);
				holder.deleteView.setVisibility(View.VISIBLE);
			}
		}

		private void setViewListener(Holder holder, final int position)
		{
			if (position == mChoosedImageList.size() - 1) {
				holder.evidenceImageView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mChoosePhotoWayFragment.setBottomInAnim();
					}
				});
			} else {
				holder.evidenceImageView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(mContext, GambleChoosedPhotoPreviewActivity.class);
						// The preview receives the real paths and the tapped index; type 0 is
						// passed as given.
						intent.putStringArrayListExtra("photos", getChoosedImageList());
						intent.putExtra("index", position);
						intent.putExtra("type", 0);
						startActivity(intent);
					}
				});

				holder.deleteView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Removes by the position captured when the tile was bound, after which
						// the grid rebinds with new positions.
						remove(position);
					}
				});
			}
		}

		private void adapterDisplay(Holder holder)
		{
			// The cast assumes the tile's root sits inside a LinearLayout in the item layout; both
			// sides are set to the computed tile size.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.rectView.getLayoutParams();

			params.width = IMAGE_W_H;
			params.height = IMAGE_W_H;

			holder.rectView.setLayoutParams(params);
		}

		public class Holder
		{
			public View rectView;
			public View deleteView;
			public ImageView evidenceImageView;
		}

	}

	private void goToResultPage()
	{
		// Tells the caller the punishment photos were committed before closing this screen.
		setResult(RESULT_OK);
		finish();
	}
	
	public interface UploadToServerCallback
	{
		public void onSuccess();
		public void onFailed();
	}
	
	/**
	 * Builds a non-cancelable dialog with a looping animation and the given message; it is
	 * returned unshown, so the caller must call show().
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {  

        LayoutInflater inflater = LayoutInflater.from(context);  
        View v = inflater.inflate(R.layout.dialog_login_loading, null);// 得到加载view  
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局  
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);  
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字  
        // 加载动画  
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(  
                context, R.anim.loading_animation);  
        // 使用ImageView显示动画  
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);  
        tipTextView.setText(msg);// 设置加载信息  
  
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog  
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消  
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(  
                LinearLayout.LayoutParams.MATCH_PARENT,  
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局  
        return loadingDialog;  
  
    }  
}
