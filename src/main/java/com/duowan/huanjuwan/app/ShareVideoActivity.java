/*
 * Lets the user keep a recorded video or publish it. onCreate reads the recording's details from
 * the intent, shows the cover and question, and wires the back, save and upload buttons. An upload
 * first needs an account: without one the user is sent to UserLoginActivity, and the upload is
 * retried when it returns RESULT_OK. UploadTask then sends the file to storage while a horizontal
 * dialog shows progress, posts the metadata, and on success returns RESULT_OK and closes. The
 * upload dialog field is shared by the task and onDestroy.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.bs2client.Bs2Client;
import com.duowan.huanjuwan.app.bs2client.Bucket;
import com.duowan.huanjuwan.app.bs2client.ProcessListener;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.LocalVideoManager;
import com.duowan.huanjuwan.app.models.UserManager;

import java.io.File;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 分享视频: keeps a recording in the local videos, or uploads it with its cover and words.
 * Extras: videoPath, question_id (-1 or 0 = none), sceneID (0 = none), question_name,
 * image_data (JPEG cover, may be null); video_id when the video is already a local one.
 * RESULT_OK after an upload, so the caller can drop its local copy.
 *
 * Upload: the video goes to storage through Bs2Client; then a multipart POST to UPLOAD_VIDEO
 * with uid, url (the stored video), img (the cover JPEG), words, public ("1"/"0"), tikuId,
 * sceneId, platform and version. The server answers {"status":200,"data":{the video}}.
 */
public class ShareVideoActivity extends Activity {
	private static final String TAG = "ShareVideoActivity";
	/**
	 * The request code for the login screen; onActivityResult matches it to pick the upload up
	 * again.
	 */
	private static final int REQUEST_LOGIN = 1;

	// storage bucket of the uploaded videos
	private static final String BS2_BUCKET = "hjwvideo";
	private static final String BS2_ACCESS_KEY = "YOUR_BS2_ACCESS_KEY";
	private static final String BS2_SECRET_KEY = "YOUR_BS2_SECRET_KEY";

	private String mVideoPath;
	private int mQuestionId;
	private int mSceneId;
	private String mQuestionName;
	private byte[] mImageData;

	private EditText mWordsEdit;
	private CheckBox mPublicCheck;
	private ProgressDialog mUploadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_video);

		Intent intent = getIntent();
		mVideoPath = intent.getStringExtra("videoPath");
		// Falls back to -1 when the extra is absent; this value is sent to the server as tikuId.
		mQuestionId = intent.getIntExtra("question_id", -1);
		mSceneId = intent.getIntExtra("sceneID", 0);
		mQuestionName = intent.getStringExtra("question_name");
		// May be null; the cover then keeps its default image and the multipart img part is left
		// out.
		mImageData = intent.getByteArrayExtra("image_data");

		if (mImageData != null) {
			ImageView cover = (ImageView) findViewById(R.id.share_video_cover);
			cover.setImageBitmap(BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length));
		}
		TextView question = (TextView) findViewById(R.id.share_video_question);
		question.setText(mQuestionName);
		mWordsEdit = (EditText) findViewById(R.id.share_video_words);
		mPublicCheck = (CheckBox) findViewById(R.id.share_video_public);

		findViewById(R.id.share_video_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.share_video_upload_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A signed-in user uploads at once; anyone else goes to the login screen first.
				if (UserManager.getInstance().isAccountExist()) {
					upload();
				} else {
					startActivityForResult(new Intent(ShareVideoActivity.this, UserLoginActivity.class), REQUEST_LOGIN);
				}
			}
		});

		View saveButton = findViewById(R.id.share_video_save_btn);
		if (intent.hasExtra("video_id")) {
			// already in the local videos
			saveButton.setVisibility(View.GONE);
		} else {
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the path, cover, question and scene in the local video list, then
					// finishes without setting a result.
					LocalVideoManager.getInstance().saveLocalVideo(mVideoPath, mImageData, mQuestionId, mQuestionName, mSceneId);
					Toast.makeText(ShareVideoActivity.this, R.string.share_video_saved, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed login returns another result code, so nothing is uploaded and the
		// user stays on this screen.
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
			upload();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the upload dialog if the activity goes away while it is still showing.
		if (mUploadDialog != null && mUploadDialog.isShowing()) {
			mUploadDialog.dismiss();
		}
		super.onDestroy();
	}

	private void upload() {
		if (Utils.noNetworkToast(this)) {
			return;
		}
		// The words and the public flag are read here on the UI thread and handed to the task, so
		// the background thread never touches the views.
		new UploadTask(UserManager.getInstance().getId(), mWordsEdit.getText().toString(),
				mPublicCheck.isChecked()).execute();
	}

	/**
	 * Runs the two-step upload off the UI thread. Progress values are percentages from 0 to 100,
	 * matching the dialog's max, and the Boolean tells onPostExecute whether both steps succeeded.
	 */
	private class UploadTask extends AsyncTask<Void, Integer, Boolean> {
		private final String mUid;
		private final String mWords;
		private final boolean mPublic;

		UploadTask(String uid, String words, boolean isPublic) {
			mUid = uid;
			mWords = words;
			mPublic = isPublic;
		}

		@Override
		protected void onPreExecute() {
			// A new dialog is made for each run. It cannot be cancelled, so the back key does not
			// hide it while the transfer is still going.
			mUploadDialog = new ProgressDialog(ShareVideoActivity.this);
			mUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mUploadDialog.setMessage(getString(R.string.share_video_uploading));
			mUploadDialog.setMax(100);
			mUploadDialog.setCancelable(false);
			mUploadDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				File video = new File(mVideoPath);
				Bs2Client client = new Bs2Client(new Bucket(BS2_BUCKET, BS2_ACCESS_KEY, BS2_SECRET_KEY));
				// The storage key is "video/" + uid + "/" + file name; for uid 10001 and
				// /sdcard/x/a.mp4 it is "video/10001/a.mp4".
				String videoUrl = client.uploadLargeFileData(mVideoPath, "video/" + mUid + "/" + video.getName(),
						"video/mp4", new ProcessListener() {
					@Override
					public void transferred(long totalSize, long transferredBytes) {
						// Multiplies before dividing, in long arithmetic, so the percentage is not
						// lost to rounding: 5,000,000 of 20,000,000 bytes gives 500,000,000 /
						// 20,000,000 = 25. publishProgress passes the value to onProgressUpdate on
						// the UI thread.
						publishProgress((int) (transferredBytes * 100 / totalSize));
					}
				});
				// A null URL means storage gave no address for the file, so no metadata is posted.
				if (videoUrl == null) {
					return false;
				}

				// Each text part is sent as UTF-8 plain text, so non-ASCII words arrive intact.
				ContentType text = ContentType.create("text/plain", Consts.UTF_8);
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody(HuanjuwanAPI.PARAM_UID, mUid, text);
				builder.addTextBody(HuanjuwanAPI.PARAM_URL, videoUrl, text);
				if (mImageData != null) {
					// The cover's file name follows the video's, so a.mp4 becomes a.jpeg.
					builder.addBinaryBody(HuanjuwanAPI.PARAM_IMG, mImageData, ContentType.create("image/jpeg"),
							video.getName().replace(".mp4", ".jpeg"));
				}
				builder.addTextBody(HuanjuwanAPI.PARAM_WORDS, mWords, text);
				builder.addTextBody(HuanjuwanAPI.PARAM_IS_PUBLIC, mPublic ? HuanjuwanAPI.IS_PUBLIC : HuanjuwanAPI.NOT_PUBLIC, text);
				builder.addTextBody(HuanjuwanAPI.PARAM_QUESTION_ID, String.valueOf(mQuestionId), text);
				builder.addTextBody(HuanjuwanAPI.PARAM_SCENEID, String.valueOf(mSceneId), text);
				builder.addTextBody("platform", "android", text);
				builder.addTextBody("version", HuanjuwanAPI.HJWAPP_VERSION, text);

				HttpPost post = new HttpPost(HuanjuwanAPI.UPLOAD_VIDEO);
				post.setEntity(builder.build());
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse response = httpClient.execute(post);
					String body = EntityUtils.toString(response.getEntity(), "UTF-8");
					Utils.LogDebug(TAG, "upload video result " + body);
					// Both the HTTP status and the "status" field of the JSON body must be 200.
					// optInt gives 0 when the field is missing, which counts as a failure.
					return response.getStatusLine().getStatusCode() == 200
							&& new JSONObject(body).optInt("status") == 200;
				} finally {
					// Runs in finally, so the client's connections are released whether the
					// request succeeds or fails, and also when the body cannot be parsed.
					httpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				// Bs2Client throws a RuntimeException when storage refuses a part
				Log.e(TAG, "Error on upload video", e);
				// A failure in either step ends as false. The failure toast is shown and the
				// screen stays open for another try.
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the percentage computed in transferred.
			mUploadDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mUploadDialog.dismiss();
			if (result) {
				Toast.makeText(ShareVideoActivity.this, R.string.share_video_upload_success, Toast.LENGTH_SHORT).show();
				// RESULT_OK is set only after both the storage upload and the server post have
				// succeeded.
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(ShareVideoActivity.this, R.string.share_video_upload_failure, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
