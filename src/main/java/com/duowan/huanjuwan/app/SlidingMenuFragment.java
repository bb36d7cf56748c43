/*
 * Builds the navigation drawer's four-entry menu and reports picks to the hosting activity. The
 * activity must implement OnSelectedListener, which onAttach captures. selectItem is the full path
 * for a pick: it updates the adapter highlight and the list's checked row, closes the drawer, then
 * calls the listener. The selected position survives recreation through the saved-instance Bundle.
 * The host must call setUp with the DrawerLayout after the fragment's view exists, because the
 * toggle, drawer layout and container view are only assigned there. Two footer views log an
 * analytics event and open the About and Feedback screens.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.views.OnSelectedListener;
import com.umeng.analytics.MobclickAgent;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class SlidingMenuFragment extends Fragment {

    private static final String           TAG                             = "SlidingMenuFragment";

    /**
     * Remember the position of the selected item.
     */
    private static final String           STATE_SELECTED_POSITION         = "selected_navigation_drawer_position";

    /**
     * Icons for each entry when not selected, indexed by position. This array, SLIDE_MENU_HOVER
     * and SLIDE_MENU_TITLE must each hold at least SLIDE_MENU_CNT entries, because getView indexes
     * them by position with no bounds check.
     */
    private static final int[]            SLIDE_MENU_NORMAL               = {
            R.drawable.slide_menu_home_normal,
            R.drawable.slide_menu_game_normal,
            R.drawable.slide_menu_vedio_normal,
            R.drawable.slide_menu_custom_normal };

    private static final int[]            SLIDE_MENU_HOVER                = {
            R.drawable.slide_menu_home_hover,
            R.drawable.slide_menu_game_hover,
            R.drawable.slide_menu_vedio_hover,
            R.drawable.slide_menu_custom_hover };

    /**
     * Title string resources, in the same position order as the two icon arrays.
     */
    private static final int[]            SLIDE_MENU_TITLE                = {
            R.string.slide_home_title,
            R.string.slide_game_title,
            R.string.slide_square_title,
            R.string.slide_my_title,
             };

    /**
     * Fixed row count returned by the adapter; changing it needs matching entries in the three
     * arrays above.
     */
    private static final int              SLIDE_MENU_CNT                  = 4;

    private ActionBarDrawerToggle         mDrawerToggle;

    private DrawerLayout                  mDrawerLayout;
    private ListView                      mDrawerListView;
    private View                          mFragmentContainerView;

    private SlideMenuAdapter              mAdapter;
    private OnSelectedListener            mSelectedListener               = null;

    /**
     * Last position passed to selectItem, default 0 (the first entry). It is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private int                           mCurrentSelectedPosition        = 0;
    private boolean                       mFromSavedInstanceState;

    public SlidingMenuFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast fails fast when the hosting activity lacks the callback, and the exception is
        // rethrown with a message naming the required interface.
        try {
            mSelectedListener = (OnSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement OnSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved position is applied here, before onCreateView has built the
        // adapter or list and before setUp has set the drawer. This call therefore only records
        // the position and notifies the listener. onCreateView later calls selectItem again with
        // the same position, so the listener hears it a second time.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState
                    .getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
            selectItem(mCurrentSelectedPosition);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment receive onOptionsItemSelected, so the drawer toggle can react to the
        // app icon.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_slidingmenu, container, false);

        mDrawerListView = (ListView) rootView.findViewById(R.id.menu_listview);

        // A new adapter starts with entry 0 highlighted. The selectItem call below reapplies
        // mCurrentSelectedPosition to it after each view rebuild.
        mAdapter = new SlideMenuAdapter(getActivity(), R.layout.listitem_leftside_slide);
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                selectItem(position);
            }
        });

        selectItem(mCurrentSelectedPosition);

        // The footer views sit outside the list, so tapping them never changes the selection or
        // closes the drawer.
        View aboutTV = rootView.findViewById(R.id.about_textview_rect);
        View feedbackTV = rootView.findViewById(R.id.feedback_textview_rect);

        aboutTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "HUANJUWAN_about");
                Intent intent = new Intent();
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });

        feedbackTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "HUANJUWAN_feedback");
                Intent intent = new Intent();
                intent.setClass(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, since mDrawerLayout is only assigned there.
        return mDrawerLayout != null
                && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     *
     * @param fragmentId
     *            The android:id of this fragment in its activity's layout.
     * @param drawerLayout
     *            The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks up the fragment's container in the activity's view tree, so the activity layout
        // must already be inflated. This view is what isDrawerOpen and closeDrawer target.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer
        // opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(),
                mDrawerLayout, R.drawable.ic_drawer,
                R.string.navigation_drawer_open,R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can finish animating after the fragment is removed, when getActivity
                // may be null, so the menu refresh is skipped.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); // calls
                                                              // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); // calls
                                                              // onPrepareOptionsMenu()
            }
        };


        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * The adapter and list are updated first, then the drawer closes, and the listener is called
     * last. Each step is skipped while its target is still null, which is the case when this runs
     * from onCreate or before setUp. Tapping the row that is already selected still closes the
     * drawer and notifies the listener.
     */
    private void selectItem(int position) {
        if (mAdapter != null) {
            mAdapter.setSelected(position);
        }
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mSelectedListener != null) {
            mSelectedListener.onSelected(position);
        }
    }


    /**
     * Only moves the adapter highlight to entry 0. mCurrentSelectedPosition, the checked row and
     * the listener are left unchanged, so a later save or view rebuild restores the old position.
     * mAdapter is null until onCreateView has run.
     */
    public void selectHome(){
    	mAdapter.selectHomeMenu();
    }

    /**
     * Works like selectHome for any position: only the drawn highlight changes, with no drawer
     * close and no listener call.
     */
    public void selectEntry(int item) {
        mAdapter.setSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops calling into an activity the fragment has left.
        mSelectedListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Needs setUp to have created mDrawerToggle first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The toggle consumes the app-icon item to open or close the drawer, and other items fall
     * through to default handling. Like onConfigurationChanged, this needs setUp to have run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fixed-size adapter that draws each entry's title and icon and keeps its own highlighted
     * position, separate from the fragment's saved one. Each change to that position calls
     * notifyDataSetChanged so the visible rows are redrawn.
     */
    class SlideMenuAdapter extends BaseAdapter {

        private Context       mContext;
        private LayoutInflater mInflater;
        private int mResource;
        private int mCurrSelectedPos = 0;

        public SlideMenuAdapter(Context context, int resource){
            init(context, resource);
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public int getCount() {
            return SLIDE_MENU_CNT;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles row views through a holder stored in the view's tag, so findViewById runs only
         * when a row is first inflated. Example: with mCurrSelectedPos 2, row 2 gets the selected
         * text color and the hover icon, while rows 0, 1 and 3 get the default color and normal
         * icons.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            VideoCommentHolder holder;
            if(view == null){
                view = mInflater.inflate(mResource, parent, false);

                holder = new VideoCommentHolder();
                holder.menuTitle = (TextView) view.findViewById(R.id.title);
                holder.menuIcon = (ImageView) view.findViewById(R.id.img);

                view.setTag(holder);
            }else{
                holder = (VideoCommentHolder) view.getTag();
            }

            holder.menuTitle.setText(SLIDE_MENU_TITLE[position]);
            if (mCurrSelectedPos == position) {
                holder.menuTitle.setTextColor(getResources().getColor(R.color.slide_menu_selected_text_color));
                holder.menuIcon.setImageResource(SLIDE_MENU_HOVER[mCurrSelectedPos]);
            } else {
                holder.menuTitle.setTextColor(getResources().getColor(R.color.slide_menu_default_text_color));
                holder.menuIcon.setImageResource(SLIDE_MENU_NORMAL[position]);
            }

            return view;
        }

        public void setSelected(int position) {
            mCurrSelectedPos = position;
            notifyDataSetChanged();
        }

        public void selectHomeMenu(){
        	mCurrSelectedPos =0;
        	notifyDataSetChanged();
        }

        private void init(Context context, int resource) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mResource = resource;
        }

        class VideoCommentHolder {
            public TextView menuTitle;
            public ImageView menuIcon;
            public VideoCommentHolder(){}
        }
    }
}
