/*
 * Lets the player continue as the current saved account, switch to or delete another stored
 * account, or pick a different login method. onCreateView shows the session's current name and
 * avatar and builds a popup list once the first layout pass has measured the views.
 * onActivityCreated fills that list from the per-account preferences and wires the buttons. The
 * list adapter is static and reaches the fragment only through the static fragmentHandler: it
 * posts 1000 when the last account is deleted and 1001 when the current account changes, and
 * handleMsg then routes to login selection or refreshes the header. Switching and deleting load
 * the chosen account into the shared session held by SpipeData.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.RouteBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.ConfirmDialog;
import com.ss.union.sdk.pay.PayRequestData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangeUserFragment extends BaseLoginFragment implements WeakHandler.IHandler {

    public static final String TAG = ChangeUserFragment.class.getSimpleName();
    private ImageView currentUserAvatar;

    private TextView nextButton;
    private TextView otherLoginButton;
    /**
     * Null until the first global layout pass creates it, so a row click before then only flips
     * the arrow.
     */
    PopupWindow popupWindow;
    View popupContentView;
    LayoutInflater layoutInflater;
    private TextView currentUserPhone;
    /**
     * Static so the static adapter can post to it. Each onCreate replaces it with a handler for
     * the newest instance.
     */
    private static WeakHandler fragmentHandler;
    private LinearLayout currentUserLayout;
    private LinearLayout loginPanel;
    private ListView userListView;
    private ImageView changeUserArrow;

    /**
     * One stored account, built from that account's own preferences file by loadStoredUsers.
     */
    static class UserInfo {
        String avatarUrl;
        String screenName;
        String openId;
        String accessToken;
        boolean douyinUser;

        public UserInfo(String avatarUrl, String screenName, String openId, String accessToken, boolean douyinUser) {
            this.avatarUrl = avatarUrl;
            this.screenName = screenName;
            this.openId = openId;
            this.accessToken = accessToken;
            this.douyinUser = douyinUser;
        }

        String getOpenId() {
            return openId;
        }

        String getScreenName() {
            return screenName;
        }

        String getAvatarUrl() {
            return avatarUrl;
        }

        boolean isDouyin() {
            return douyinUser;
        }

        /**
         * Equality compares the screen name and the uid_type flag, not openId, so two accounts
         * sharing both compare equal. Names from loadStoredUsers default to an empty string and
         * are never null.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof UserInfo) {
                UserInfo u2 = (UserInfo) obj;
                return this.getScreenName().equals(u2.screenName) && this.isDouyin() == u2.isDouyin();
            } else {
                return super.equals(obj);
            }
        }
    }

    /**
     * Sized from the layout pass: width of the current-user row, height from that row's top to the
     * login panel's height. Setting a background drawable lets outside touches dismiss the popup
     * on older platforms, and focusable makes it take back presses as well.
     */
    void createPopup(int width, int height) {

        popupWindow = new PopupWindow(popupContentView);

        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        Drawable d = new BitmapDrawable();
        popupWindow.setBackgroundDrawable(d);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // However the popup is dismissed, this restores the arrow that the row click
                // flipped up.
                changeUserArrow.setImageResource(ResourcesId.inst().getId("drawable", "down_arrow"));
            }
        });
        // The list needs no typing, so the popup does not ask for the soft keyboard.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }


    public ChangeUserFragment() {
    }

    @Override
    protected void onCaptchaSubmit(String captcha, int source) {

    }

    /**
     * The name is set only once the view exists. The avatar request loads the session's current
     * avatar URL, not the userAvatar argument, which only decides whether to load at all; an empty
     * one clears the avatar.
     */
    public void updateCurrentUser(String userName, String userAvatar) {
        if (currentUserPhone != null) {
            currentUserPhone.setText(userName);
        }
        if (!TextUtils.isEmpty(userAvatar)) {
            Glide.with(getActivity()).load(SpipeData.instance().getmAvatarUrl())
                    .apply(new RequestOptions().circleCrop())
                    .into(currentUserAvatar);
        } else if (currentUserAvatar != null) {
            currentUserAvatar.setImageDrawable(null);
        }
    }

    /**
     * Each openId in the session's ID set has its own preferences file under
     * "com.ss.spipe_setting". Missing keys default to an empty string and a type of 0. An empty ID
     * set returns an immutable empty list; with no rows, the adapter never removes from it.
     */
    public List<UserInfo> loadStoredUsers() {
        List<UserInfo> users = new ArrayList<>();
        List<String> openIds = new ArrayList<>(SpipeData.instance().getUserIDs());
        if (openIds.isEmpty()) {
            users = Collections.emptyList();
        } else {
            for (String openId : openIds) {
                SharedPreferences sp = SpipeData.instance().getSharedPreferences(SpipeData.instance().getContext(), openId, "com.ss.spipe_setting");
                String token = sp.getString("access_token", "");
                String screenName = sp.getString("screen_name", "");
                String avatarUrl = sp.getString("avatar_url", "");
                int uidType = sp.getInt("uid_type", 0);
                // The flag is true only when uid_type equals 14.
                users.add(new UserInfo(avatarUrl, screenName, openId, token, uidType == 14));
            }

        }
        return users;
    }

    /**
     * Accounts are read once here. Later deletions edit the adapter's list in place and do not
     * read again.
     */
    private void setupUserList() {
        if (getActivity() != null) {
            List<UserInfo> users = loadStoredUsers();
            UserListAdapter adapter = new UserListAdapter(getActivity(), users, getActivity().getLayoutInflater());
            userListView.setAdapter(adapter);
            userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    UserInfo userInfo = adapter.getUser(position);
                    if (userInfo != null && getActivity() != null) {
                        // Picking the account that is already current only closes the popup.
                        // Another account is loaded into the session by openId, and the header is
                        // refreshed from the list entry.
                        if (!SpipeData.instance().getMOpenID().equals(userInfo.openId)) {
                            String userName = userInfo.getScreenName();
                            String openId = userInfo.getOpenId();
                            Context context = getActivity().getApplicationContext();
                            SpipeData.instance().loadData(context, openId);
                            updateCurrentUser(userName, userInfo.getAvatarUrl());
                        }
                        dismissPopup();
                    }
                }
            });
        }
    }

    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected MobileActivity.PageConfig createPageConfig() {
        return getSecondaryConfig();
    }

    @Override
    public void handleMsg(Message message) {
        super.handleMsg(message);
        // 1000 means no stored account remains, so the player goes to login selection. 1001
        // carries the first remaining account after the current one was deleted, and its name and
        // avatar go to the header.
        if (message.what == 1000) {
            showFragment(RouteBuilder.create(MobileLoginSelectFragment.class).build());
            dismissPopup();
        } else if (message.what == 1001) {
            UserInfo user = (UserInfo) message.obj;
            if (user != null) {
                updateCurrentUser(user.screenName, user.getAvatarUrl());
            }
        }
    }

    /**
     * Static, so it holds no fragment reference; every update back to the screen goes through
     * fragmentHandler.
     */
    static class UserListAdapter extends BaseAdapter {
        /**
         * Weak reference to the most recently shown dialog, which both dialog buttons use to
         * dismiss it.
         */
        private WeakReference<ConfirmDialog> deleteDialog;
        private List<UserInfo> users;
        private LayoutInflater inflater;

        private Activity activity;

        UserListAdapter(Activity activity, List<UserInfo> users, LayoutInflater inflater) {
            this.users = users;
            this.inflater = inflater;
            this.activity = activity;
        }

        /**
         * The position comes from the row's bind in getView, and confirming deletes exactly that
         * index.
         */
        private void showDeleteConfirm(final int position) {
            if (activity != null) {
                ConfirmDialog confirmDialog = new ConfirmDialog(activity, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onDialogCancel(Activity activity) {
                        if (deleteDialog != null && deleteDialog.get() != null) {
                            deleteDialog.get().dismiss();
                        }
                    }

                    @Override
                    public void onContinue(Activity activity, PayRequestData payRequestData) {
                        deleteUser(position);
                        if (deleteDialog != null && deleteDialog.get() != null) {
                            deleteDialog.get().dismiss();
                        }
                    }
                });
                confirmDialog
                        .setContent(activity.getString(ResourcesId.inst().getId("string", "sdk_change_user_del_msg")))
                        .setCancelLabel(activity.getString(ResourcesId.inst().getId("string", "label_cancel")))
                        .setContinueLabel(activity.getString(ResourcesId.inst().getId("string", "label_ok")));
                deleteDialog = new WeakReference<>(confirmDialog);
                confirmDialog.show();
            }

        }


        /**
         * Example: users [A, B, C] with B current. Deleting position 1 removes B, ends its session
         * and writes login_users {A, C}. Because B was current, A is loaded, last_uid becomes A,
         * and 1001 is posted with A. Deleting C instead only rewrites the set. Deleting the only
         * account clears the file and posts 1000.
         */
        private void deleteUser(int position) {
            if (position >= 0) {
                UserInfo user = users.remove(position);
                // Read before invalidateSession, so the comparison below refers to the account
                // that was active before the deletion.
                String current_open_id = SpipeData.instance().getMOpenID();
                SpipeData.instance().invalidateSession(user.getOpenId());
                SharedPreferences sp = SpipeData.instance()
                        .getSharedPreferences(activity, "", "com.ss.spipe_user");
                if (users.size() == 0) {
                    // clear() drops every key in the "com.ss.spipe_user" file, including
                    // login_users and last_uid.
                    sp.edit().clear().apply();
                    Message message = Message.obtain();
                    message.what = 1000;
                    fragmentHandler.sendMessage(message);

                } else {
                    Set<String> openIds = new HashSet<>();
                    for (int i = 0; i < users.size(); i++) {
                        openIds.add(users.get(i).getOpenId());
                    }
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putStringSet("login_users", openIds);
                    if (user.getOpenId().equals(current_open_id)) {
                        UserInfo user1 = users.get(0);

                        String openId = user1.openId;
                        SpipeData.instance().loadData(activity, openId);
                        editor.putString("last_uid", openId);
                        //更新当前用户的头像和姓名
                        Message message = Message.obtain();
                        message.what = 1001;
                        message.obj = user1;
                        fragmentHandler.sendMessage(message);
                    }
                    // The new ID set and any new last_uid are written together in this one apply.
                    editor.apply();
                }
                // Rebinding the rows refreshes each delete listener's captured position to match
                // the shortened list.
                notifyDataSetChanged();
            }
        }

        public UserInfo getUser(int position) {
            return users.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return users != null ? users.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift after each deletion.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The four child views are looked up once per inflated row and kept in the tag for
            // recycled rows.
            if (convertView == null) {
                convertView = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_change_user_listview_item"), parent, false);
                holder = new ViewHolder();
                holder.avatarIv = (ImageView) convertView.findViewById(ResourcesId.inst().getId("id", "icon_account_iv"));
                holder.nameText = (TextView) convertView.findViewById(ResourcesId.inst().getId("id", "user_del_tv"));
                holder.deleteIv = (ImageView) convertView.findViewById(ResourcesId.inst().getId("id", "del_user_iv"));
                holder.deleteLayout = (RelativeLayout) convertView.findViewById(ResourcesId.inst().getId("id", "del_user_iv_rl"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            UserInfo userInfo = users.get(position);
            holder.nameText.setText(userInfo.screenName);
            // An empty URL clears the image, so a recycled row never keeps the previous account's
            // avatar.
            if (!TextUtils.isEmpty(userInfo.getAvatarUrl())) {
                Glide.with(activity).load(userInfo.getAvatarUrl())
                        .apply(new RequestOptions().circleCrop())
                        .into(holder.avatarIv);
            } else {
                holder.avatarIv.setImageDrawable(null);
            }
            holder.deleteIv.setImageResource(ResourcesId.inst().getId("drawable", "close"));
            // A new listener is set on every bind, so a recycled row deletes its current position
            // and not an old one.
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirm(position);
                }
            });
            return convertView;

        }

        private class ViewHolder {
            ImageView avatarIv;
            TextView nameText;
            RelativeLayout deleteLayout;
            ImageView deleteIv;
        }
    }

    private void setupLayout() {

        nextButton.setSelected(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The login type only decides which event is logged, and types other than 0, 1
                    // and 2 log none. The button then always opens auto-login for the session's
                    // current account.
                    switch (SpipeData.instance().getLoginType()) {
                        case 0://手机登录
                            eventLogger.reportEvent(getActivity(), "change_auto_login_window", "account_login_btn_click");
                            break;
                        case 1://游客登录
                            eventLogger.reportEvent(getActivity(), "change_auto_login_window", "guest_login_btn_click");
                            break;
                        case 2:
                            eventLogger.reportEvent(getActivity(), "change_auto_login_window", "douyin_login_btn_click");
                            break;
                    }
                    eventLogger.reportEvent(getActivity(), "call_login", "");
                    showFragment(RouteBuilder.create(AutoLoginFragment.class).build());
                }
            }
        });

        otherLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventLogger.reportEvent(getActivity(), "change_auto_login_window", "other_account_login_btn_click");
                showFragment(RouteBuilder.create(MobileLoginSelectFragment.class).build());
                // Closing the popup keeps it from staying over the next page.
                dismissPopup();
            }
        });

        currentUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUserArrow.setImageResource(ResourcesId.inst().getId("drawable", "up_arrow"));
                // The popup opens at the row's screen x, 1dp below its bottom edge. Example: a row
                // at y = 400 and 120 px tall, on a density of 2, puts the popup at 400 + 120 + 2 =
                // 522.
                if (popupWindow != null) {
                    int[] xy = new int[2];
                    v.getLocationOnScreen(xy);
                    int x = xy[0];
                    int y = xy[1];
                    popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, (int) (y + v.getHeight() + UIUtils.dip2Px(getActivity(), 1.0F)));
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated: ");

        // Both setup steps use views found in onCreateView, which has already run by this point.
        setupUserList();
        setupLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebinding the shared handler here routes messages from any adapter to this newest
        // instance.
        fragmentHandler = new WeakHandler(this);
        eventLogger.reportEvent(getActivity(), "change_auto_login_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutInflater = inflater;
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_change_user"), container, false);
        // Inflated without a parent because it becomes the popup's content rather than part of the
        // fragment's layout.
        popupContentView = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_change_user_listview"), null);
        currentUserAvatar = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "current_user_iv"));
        currentUserPhone = (TextView) view.findViewById(ResourcesId.inst().getId("id", "current_user_phone"));
        tipView = (TextView) view.findViewById(ResourcesId.inst().getId("id", "login_select_fragment_problem"));
        final String userName = SpipeData.instance().getScreenName();
        final String userAvatar = SpipeData.instance().getmAvatarUrl();
        // The header views were found just above, so both of updateCurrentUser's view references
        // are already set.
        updateCurrentUser(userName, userAvatar);
        nextButton = (TextView) view.findViewById(ResourcesId.inst().getId("id", "next_btn"));
        otherLoginButton = (TextView) view.findViewById(ResourcesId.inst().getId("id", "fg_login_other"));
        userListView = (ListView) popupContentView.findViewById(ResourcesId.inst().getId("id", "user_list_view"));
        changeUserArrow = (ImageView) view.findViewById(ResourcesId.inst().getId("id", "change_user_iv"));
        currentUserLayout = (LinearLayout) view.findViewById(ResourcesId.inst().getId("id", "current_user_rl"));
        loginPanel = (LinearLayout) view.findViewById(ResourcesId.inst().getId("id", "login_panel_ll"));
        // Waits for the first layout so the sizes are real. Example: row top 200 and panel height
        // 900 give a popup 700 px tall, as wide as the row.
        currentUserLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = currentUserLayout.getMeasuredWidth();
                int top = currentUserLayout.getTop();
                int bottom = loginPanel.getHeight();
                int height = bottom - top;
                Log.e(TAG, "onGlobalLayout: width =" + width + " height =" + height + " userll =" + top + " bottom =" + bottom);
                createPopup(width, height);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener is removed after its first run, so the popup is built once. The
                    // shorter method name exists only from Jelly Bean on, so older versions use
                    // the other one.
                    currentUserLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    currentUserLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        return view;
    }
}
