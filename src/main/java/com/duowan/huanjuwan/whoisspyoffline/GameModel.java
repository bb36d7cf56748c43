package com.duowan.huanjuwan.whoisspyoffline;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One round of offline who-is-spy dealing: picks the spy seats and a word pair, hands out the
 * words seat by seat and keeps each seat's photo.
 */
public class GameModel {
	private static final String TAG = "GameModel";
	// Plain-text asset, one "civilian word,spy word" pair per line; lines starting with # are skipped
	private static final String WORDS_FILE = "whoisspy_words.txt";

	private static GameModel sInstance;

	private Context mContext;
	private List<String[]> mWordPairs;
	private Random mRandom = new Random();

	private int mTotal = 0;
	private boolean[] mSpySeats = new boolean[0];
	private String mCivyWord;
	private String mSpyWord;
	// seat whose word and photo come next
	private int mCurrent = 0;

	private GameModel(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GameModel getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GameModel(context);
		}
		return sInstance;
	}

	/**
	 * Starts a round of total players, spy of them spies at random seats, with a random word pair.
	 */
	public void Init(int total, int spy) {
		clearPhotos();
		mTotal = total;
		mCurrent = 0;
		mSpySeats = new boolean[total];
		List<Integer> seats = new ArrayList<Integer>();
		for (int i = 0; i < total; i++) {
			seats.add(i);
		}
		Collections.shuffle(seats, mRandom);
		for (int i = 0; i < spy && i < total; i++) {
			mSpySeats[seats.get(i)] = true;
		}

		List<String[]> pairs = getWordPairs();
		if (pairs.isEmpty()) {
			mCivyWord = null;
			mSpyWord = null;
		} else {
			String[] pair = pairs.get(mRandom.nextInt(pairs.size()));
			mCivyWord = pair[0];
			mSpyWord = pair[1];
		}
	}

	/**
	 * The word of the current seat: the spy word for a spy, the civilian word otherwise. Null once
	 * every seat is dealt.
	 */
	public String getWordAndIdentity() {
		if (mCurrent >= mTotal) {
			return null;
		}
		return mSpySeats[mCurrent] ? mSpyWord : mCivyWord;
	}

	/**
	 * Keeps the current seat's photo as a JPEG file and moves to the next seat. A null bitmap means
	 * the seat has no photo. Returns false when every seat is dealt or the file can't be written.
	 */
	public boolean SaveImg(Bitmap bitmap) {
		if (mCurrent >= mTotal) {
			return false;
		}
		if (bitmap != null) {
			File dir = getPhotoDir();
			dir.mkdirs();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(new File(dir, "player_" + (mCurrent + 1) + ".jpg"));
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					return false;
				}
			} catch (IOException e) {
				Log.e(TAG, "Error on saving photo", e);
				return false;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		mCurrent++;
		return true;
	}

	/**
	 * Ends the round before every seat is dealt: the photos so far are dropped.
	 */
	public void ExitTakePicture() {
		clearPhotos();
		mTotal = 0;
		mCurrent = 0;
		mSpySeats = new boolean[0];
	}

	private File getPhotoDir() {
		return new File(mContext.getFilesDir(), "whoisspy");
	}

	private void clearPhotos() {
		File[] files = getPhotoDir().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private List<String[]> getWordPairs() {
		if (mWordPairs != null) {
			return mWordPairs;
		}
		List<String[]> pairs = new ArrayList<String[]>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(WORDS_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] pair = line.split(",");
				if (pair.length == 2) {
					pairs.add(new String[] { pair[0].trim(), pair[1].trim() });
				}
			}
			mWordPairs = pairs;
		} catch (IOException e) {
			Log.e(TAG, "Error on reading " + WORDS_FILE, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return pairs;
	}
}
