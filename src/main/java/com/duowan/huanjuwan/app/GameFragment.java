/*
 * Shows the local games as a list with a footer row, filling each row from GameManager's info for
 * that row's game id. The adapter reads the id list once when it is built, so later changes in
 * GameManager appear only after the adapter is recreated. Tapping a row sends an "open_game"
 * analytics event carrying the game id, then starts the intent GameManager provides for that game
 * with a default scene id.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.LocalGameInfo;
import com.duowan.huanjuwan.app.models.GameManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class GameFragment extends Fragment {

	private static final String TAG = "GameFragment";
	private ListView mList;
	private GamesAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_game, container, false);
		mList = (ListView)rootView.findViewById(R.id.listview);
		initList();
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Clears the support library's child fragment manager after detach.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			// A missing field or refused access stops the app with a RuntimeException; any other
			// exception is ignored.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			// catch nothing
		}
	}
	
	private void initList() {
		// Guards against a layout without the list view, in which case no adapter is set.
		if (null == mList) {
			return;
		}
		
		// The footer is added before setAdapter, as ListView requires on older Android versions.
		mList.addFooterView(getLocalGameFooter());
		mAdapter = new GamesAdapter(getActivity());
		mList.setAdapter(mAdapter);
	}

	class GamesAdapter extends BaseAdapter {
		private Context mContext;
		private GameManager gameManager;
		private LayoutInflater mInflater;

		private List<String> mItems;

		public GamesAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
			gameManager = GameManager.getInstance();
			// Rows are indexed by game id; each id's details are looked up again from GameManager
			// whenever a row is bound.
			mItems = gameManager.getAllLocalGameIdList();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public String getItem(int i) {
			return mItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			final View gameView;
			final ViewHolder holder;


			// Rows are recycled through the holder, so views are found once per inflated row and
			// only their content and listener are reset.
			if (view == null) {
				holder = new ViewHolder();
				gameView = mInflater.inflate(R.layout.listitem_local_game, null);

				initOneItemView(holder, gameView);

				gameView.setTag(holder);
			} else {
				gameView = view;
				holder = (ViewHolder) gameView.getTag();
			}

			final String gameId = getItem(i);
			// The icon, title, description and audience text all come from this per-id info
			// object.
			final LocalGameInfo info = gameManager.getLocalGameInfo(gameId);
			setOneItemContent(holder, info);
			setOneItemListener(holder, gameId);

			return gameView;
		}

		class ViewHolder {
			View gameRect;
			ImageView gameIcon;
			TextView gameTitle;
			TextView gameDescription;
			TextView gameSuitfor;
		}

		private void initOneItemView(ViewHolder holder,
				View rootView) {
			holder.gameRect = rootView.findViewById(R.id.game_rect);
			holder.gameIcon = (ImageView) rootView.findViewById(R.id.game_icon);
			holder.gameTitle = (TextView) rootView.findViewById(R.id.game_title);
			holder.gameDescription = (TextView) rootView.findViewById(R.id.game_description);
			holder.gameSuitfor = (TextView) rootView.findViewById(R.id.game_suitfor);
		}
		
		private void setOneItemContent(ViewHolder holder, LocalGameInfo info) {
			holder.gameIcon.setImageResource(info.getIconRes());
			holder.gameTitle.setText(info.getGameName());
			holder.gameDescription.setText(info.getDescription());
			holder.gameSuitfor.setText(info.getSuitFor());
		}
		
		private void setOneItemListener(ViewHolder holder, final String gameId) {
			holder.gameRect.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//Umeng:上报
					HashMap<String, String> map = new HashMap<>();
					map.put("gameID", gameId);
					MobclickAgent.onEvent(getActivity(), "open_game",
							map);
					// A fresh intent is built on every tap, so the scene extra does not carry over
					// between launches.
					Intent intent = gameManager.getLocalGameIntent(gameId);
					intent.putExtra("sceneID", 0);//the default SceneID
					startActivity(intent);
				}
			});
		}
	}
	
	private View getLocalGameFooter() {
		return LayoutInflater.from(getActivity()).inflate(R.layout.listitem_local_game_footer, null);
	}

}
