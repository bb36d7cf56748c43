/*
 * Shows the user center screen: a header with the account's name and avatar, and three tabs whose
 * pages are child fragments in a ViewPager. onCreateView inflates the layout, then wires the
 * settings button, the tab headers and the login area, fills the header from UserManager, and
 * finally builds the pager. Tapping the header starts a login or logout activity for a result, and
 * onActivityResult updates the header to match. The avatar comes from a locally saved file, or
 * else from a Netroid image request tagged with TAG, so onStop can cancel whatever is still
 * pending. Tab clicks and swipes both go through the page-change listener, which keeps
 * mCurrentPosition, the tab highlight and an analytics event in step.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.views.CircleImageView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.request.ImageRequest;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class UserCenterFragment extends Fragment {
    /**
     * Used as the request tag for avatar downloads, so onStop can cancel every request this
     * fragment queued.
     */
    private static final String TAG = "UserCenterFragment";
    /**
     * Decode size, in pixels, passed to the avatar ImageRequest.
     */
    private static final int USER_ICON_WIDTH = 100;
    private static final int USER_ICON_HEIGHT = 100;

    /**
     * Request codes that onActivityResult uses to tell a login result from a logout result.
     */
    private static final int GET_USER_LOGIN = 1;
    private static final int GET_USER_LOGOUT = 2;
    /**
     * Must equal the number of TabHolders and pager pages, since setSelectedTab walks positions 0
     * to TAB_SIZE - 1 through getTabHolderByPosition.
     */
    private static final int TAB_SIZE = 3;

    private View mRootView;
    private TabHolder mTab1, mTab2, mTab3;
    private ViewPager mViewPager;
    private SquareAdapter mAdapter;
    /**
     * Kept on the fragment instance rather than the view, so a recreated view reopens the page
     * that was last shown.
     */
    private int mCurrentPosition = 0;
    private View mUserLoginRect;
    private CircleImageView mUserIcon;
    private TextView mUserName;
    /**
     * Decides whether a header tap opens login or logout; initUserInfo resets it from UserManager.
     */
    private boolean mUserIsLogin = false;

    private ImageView setting_btn = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holders are created here, before onCreateView, because initTab only fills in their
        // view fields.
        mTab1 = new TabHolder();
        mTab2 = new TabHolder();
        mTab3 = new TabHolder();
    }

    @Override
    public void onResume() {
        // Refreshes the header on every resume, so account changes made in other activities show
        // up here.
        initUserInfo();
        super.onResume();
    }

    @Override
    public void onStop() {
        // Cancels pending avatar downloads so their onSuccess does not write into views after the
        // fragment stops.
        Netroid.getInstance().getRequestQueue().cancelAll(TAG);
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Sets the support Fragment's private mChildFragmentManager to null after detach, so a
        // later attach gets a new child manager from getChildFragmentManager. A missing field or a
        // refused access becomes a RuntimeException; any other exception is ignored.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (Exception e) { //others
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initUserUI must run before initUserInfo, which writes to mUserName and
        // mUserIcon. The tab click listeners read mViewPager only when clicked, after
        // initTabViewPage has set it.
        mRootView = inflater.inflate(R.layout.fragment_user_center, container, false);
        initUI();
        initTab();
        initUserUI();
        // onResume calls initUserInfo again, so on first display the header is filled twice.
        initUserInfo();
        initTabViewPage(mRootView);
        return mRootView;
    }

    private void initUI() {
        setting_btn = (ImageView) mRootView.findViewById(R.id.setting_btn);
        setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initTab() {
        mTab1.tab = mRootView.findViewById(R.id.tab1);
        mTab2.tab = mRootView.findViewById(R.id.tab2);
        mTab3.tab = mRootView.findViewById(R.id.tab3);

        mTab1.text = (TextView) mRootView.findViewById(R.id.tab1_text);
        mTab2.text = (TextView) mRootView.findViewById(R.id.tab2_text);
        mTab3.text = (TextView) mRootView.findViewById(R.id.tab3_text);

        mTab1.image = (ImageView) mRootView.findViewById(R.id.tab1_image);
        mTab2.image = (ImageView) mRootView.findViewById(R.id.tab2_image);
        mTab3.image = (ImageView) mRootView.findViewById(R.id.tab3_image);

        mTab1.tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });
        mTab2.tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });
        mTab3.tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(2);
            }
        });
    }

    private void initUserUI() {
        mUserLoginRect = mRootView.findViewById(R.id.user_login_rect);
        mUserIcon = (CircleImageView) mRootView.findViewById(R.id.user_icon);
        mUserName = (TextView) mRootView.findViewById(R.id.user_name);

        mUserLoginRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current login flag picks which activity opens; each uses its own request
                // code.
                if (!mUserIsLogin) {
                    Intent intent = new Intent(mRootView.getContext(), UserLoginActivity.class);
                    startActivityForResult(intent, GET_USER_LOGIN);
                } else {
                    Intent intent = new Intent(mRootView.getContext(), UserLogoutActivity.class);
                    startActivityForResult(intent, GET_USER_LOGOUT);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK changes the header; a cancelled login or logout leaves it as it was.
        if (requestCode == GET_USER_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                // Downloads the avatar, which is also saved to the local file for later
                // initUserInfo calls.
                setUserIcon();
                mUserName.setText(UserManager.getInstance().getName());
                mUserIsLogin = true;
            }
        } else if (requestCode == GET_USER_LOGOUT) {
            if (resultCode == Activity.RESULT_OK) {
                mUserIsLogin = false;
                mUserName.setText(R.string.user_not_login);
                mUserIcon.setImageDrawable(getResources().getDrawable(R.drawable.avatar_default));
            }
        }
    }

    /**
     * Changes only the flag, not the name or avatar, and the next initUserInfo overwrites it from
     * UserManager.
     */
    public void setUserLoginState(boolean state) {
        mUserIsLogin = state;
    }

    private void initUserInfo() {
        mUserIsLogin = UserManager.getInstance().isAccountExist();
        if (mUserIsLogin) {
            mUserName.setText(UserManager.getInstance().getName());
            // The local file is tried first. When it gives null, the avatar is downloaded, and a
            // successful download saves it, so later resumes read it from the file.
            Bitmap userIcon = UserManager.getInstance().getIconFromLocalFile();
            if(userIcon != null) {
                mUserIcon.setImageBitmap(UserManager.getInstance().getIconFromLocalFile());
            } else {
                setUserIcon();
            }
        } else {
            mUserName.setText(R.string.user_not_login);
            mUserIcon.setImageDrawable(getResources().getDrawable(R.drawable.avatar_default));
        }
    }

    private void setUserIcon() {
        // Only onSuccess is overridden here, so the avatar changes only when a bitmap arrives.
        ImageRequest imgRequest =new ImageRequest(UserManager.getInstance().getUserIconUrl(), new Listener<Bitmap>(){
            @Override
            public void onSuccess(Bitmap bitmap) {
                mUserIcon.setImageBitmap(bitmap);
                UserManager.getInstance().saveIconToLocalFile(bitmap);
            }
        }, USER_ICON_WIDTH, USER_ICON_HEIGHT, Bitmap.Config.ARGB_8888);
        // This tag is what the cancelAll in onStop matches.
        imgRequest.setTag(TAG);
        Netroid.getInstance().getRequestQueue().add(imgRequest);
    }

    private void setSelectedTab(int position) {
        // For example, with position 1 the second tab gets the selected background and text color,
        // while tabs one and three get a transparent background and the normal color.
        for (int i = 0; i < TAB_SIZE; i ++) {
            TabHolder tabHolder = getTabHolderByPosition(i);
            if (i == position) {
                tabHolder.image.setBackgroundResource(R.drawable.user_tab_selected_color);
                tabHolder.text.setTextColor(getSelectedFontColor());
            } else {
                tabHolder.image.setBackgroundResource(R.color.transparent);
                tabHolder.text.setTextColor(getUnselectedFontColor());
            }
        }
    }

    private TabHolder getTabHolderByPosition(int position) {
        TabHolder tabHolder;
        switch (position) {
            case 0:
                tabHolder = mTab1;
                break;
            case 1:
                tabHolder = mTab2;
                break;
            case 2:
                tabHolder = mTab3;
                break;
            // Any position outside 0 to 2 maps to the first tab.
            default:
                tabHolder = mTab1;
        }
        return tabHolder;
    }

    private int getSelectedFontColor() {
        return getResources().getColor(R.color.user_tab_selected);
    }

    private int getUnselectedFontColor() {
        return getResources().getColor(R.color.user_tab_normal);
    }

    /**
     * Sends one analytics event id per page; positions other than 0 to 2 send nothing.
     */
    private void sendDataReport(int position) {
        switch (position) {
            case 0:
                MobclickAgent.onEvent(getActivity(), "user_center_my_bet_page");
                break;
            case 1:
                MobclickAgent.onEvent(getActivity(), "local_video_page");
                break;
            case 2:
                MobclickAgent.onEvent(getActivity(), "my_video_page");
                break;
            default:
                break;
        }
    }

    private void initTabViewPage(View rootView) {
        // The child fragment manager makes the pages nested fragments owned by this fragment.
        mAdapter = new SquareAdapter(getChildFragmentManager());

        // Positions must be added in increasing order, because ArrayList.add(index) throws when
        // index exceeds the current size.
        mAdapter.addFragment(0, new GambleMyFragment());
        mAdapter.addFragment(1, new UserLocalVideoFragment());
        mAdapter.addFragment(2, new UserSharedVideoFragment());

        mViewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mAdapter);
        // Restores both the highlight and the page from mCurrentPosition when the view is rebuilt.
        setSelectedTab(mCurrentPosition);

        mViewPager.setCurrentItem(mCurrentPosition);
        sendDataReport(mCurrentPosition);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tab clicks call setCurrentItem, which also reaches this method, so swipes and
                // clicks update the highlight and the report the same way.
                mCurrentPosition = position;
                setSelectedTab(position);
                mViewPager.setCurrentItem(position);
                sendDataReport(mCurrentPosition);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    /**
     * Serves the fragments from a list, so the page index equals the list index.
     */
    public class SquareAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        public SquareAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Inserting at pos shifts any later entries one place to the right.
         */
        public void addFragment(int pos, Fragment fragment) {
            fragments.add(pos, fragment);
        }

        public Fragment getFragment(int pos) {
            return fragments.get(pos);
        }
        @Override
        public Fragment getItem(int pos) {
            // An index past the end fails with a message naming the position.
            if (pos >= fragments.size()) {
                throw new IllegalStateException("No fragment at position " + pos);
            }
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            // Counts the fragments added, three in initTabViewPage.
            return fragments.size();
        }
    }

    /**
     * Groups the clickable area, label and indicator image of one tab header.
     */
    private class TabHolder {
        View tab;
        TextView text;
        ImageView image;
    }
}
