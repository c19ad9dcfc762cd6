/*
 * Builds the left slide-out navigation drawer shared by the app's screens and ties it to the
 * toolbar's drawer toggle. setup() finds the drawer and menu views, sizes the menu to the screen
 * and routes each menu entry's click to the subclass's onLeftMenuSelected(). mMenuEnabled holds
 * the caller's choice to allow the drawer, and every progress or scan overlay locks the drawer
 * until it is hidden, when that choice is applied again. Two broadcast receivers show the
 * unidentified-log sync progress as a percentage; they are created only by
 * initUnidentifiedLogProgress() and are unregistered in onDestroy().
 */
package com.syrabex.gorillatracks;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.KeyboardHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

public abstract class BaseLeftMenuActivity extends BaseToolbarActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mMenuEnabled = true;
    private View mLeftMenu;
    private TextView mUnIdentifiedSyncText;
    private BroadcastReceiver syncStartReceiver=null;
    private BroadcastReceiver syncProgressReceiver=null;

    /**
     * Menu entries that get the shared click listener in setup() and the selection highlight in
     * updateNavigation(); ids missing from the current layout are skipped in both places.
     */
    private final int[] mMenuIds = {
            R.id.menu_driving,
            R.id.menu_daily_logs,
            R.id.menu_inspections_dot,
            R.id.menu_inspections_dvir,
            R.id.menu_accident,
            R.id.menu_feedback,
            R.id.menu_rate,
            R.id.menu_share,
            R.id.menu_vehicle_info,
            R.id.menu_company_info,
            R.id.menu_workorders_new,
            R.id.menu_workorders_scheduled,
            R.id.menu_maintance,
            R.id.menu_my_vehicles,
            R.id.menu_history,
            R.id.menu_log_out,
            R.id.menu_signature,
            R.id.menu_settings,
            R.id.menu_mechanic,
            R.id.menu_driver,
            R.id.menu_policy,
            R.id.menu_fuel,
            R.id.menu_change_vehicle,
            R.id.menu_change_trailer,
            R.id.menu_documents,
            R.id.menu_eld_info,
            R.id.menu_unidentified_logs,
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens or closes the drawer only while the menu is enabled;
        // otherwise the key goes to the superclass.
        if(KeyEvent.KEYCODE_MENU == keyCode && mMenuEnabled){
            toggleMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void setup() {
        super.setup();
        findViewById(R.id.lyt_activity_content);
        mDrawerLayout = (DrawerLayout)findViewById(R.id.lyt_drawer);
        if (null != mDrawerLayout && null != getSupportActionBar()) {
            // The toggle is created only when the layout has a drawer and the activity has an
            // action bar, so later code checks mDrawerToggle for null.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.toggle_description_open, R.string.toggle_description_close) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // Raising the drawer and relayouting on each slide step keeps the menu drawn
                    // above the activity content while it moves.
                    mDrawerLayout.bringChildToFront(drawerView);
                    mDrawerLayout.requestLayout();
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerLayout.setDrawerShadow(R.drawable.menu_shadow, GravityCompat.START);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mLeftMenu = findViewById(R.id.view_left_menu);
        // The layout must contain R.id.view_left_menu, because the width is set on it without a
        // null check.
        updateLeftMenuWidth();

        for(int menuId : mMenuIds){
            View menuItem = findViewById(menuId);
            if(null != menuItem){
                menuItem.setOnClickListener(mOnMenuItemClicked);
            }
        }
    }

    public void setUpViewsForFlexUser(){
        if(new PreferencesHelper(this).getIsFlexUser()){
            View paperLog = mLeftMenu.findViewById(R.id.menu_inspections_dvir);
            paperLog.setVisibility(View.GONE);
        }
    }


    /**
     * Must run after setup(), because it reads from mLeftMenu; resetUnIdentifiedProgress() also
     * relies on this call having set the text view.
     */
    public void initUnidentifiedLogProgress(){
        mUnIdentifiedSyncText  = (TextView) mLeftMenu.findViewById(R.id.syncProgress);
        mUnIdentifiedSyncText.setText("");
        registerReceiversForUnIdentifiedProgress();
        setupUnidentifiedLogMenu();
    }

    public void setupUnidentifiedLogMenu() {
        View unidentifiedLogs = findViewById(R.id.menu_unidentified_logs);
        if (null != unidentifiedLogs) {
            if (new PreferencesHelper(this).getIsAOBRD()) {
                unidentifiedLogs.setVisibility(View.GONE);
            } else {
                unidentifiedLogs.setVisibility(View.VISIBLE);
            }
        }
    }

    public void resetUnIdentifiedProgress(){
        mUnIdentifiedSyncText.setText("");
    }

    private void registerReceiversForUnIdentifiedProgress() {

        syncStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new sync starts, so the counter restarts from zero.
                mUnIdentifiedSyncText.setText("0 %");
            }
        };
        syncProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    // A missing "progress" extra counts as 0, and values above 100 are capped, so
                    // an extra of 130 shows "100 %".
                    int current = intent.getIntExtra("progress", 0);
                    if(current>100){
                        current = 100;
                    }
                    Log.v("CONNECTION", "progerss - Eld App: " + current);
                    String percentage = current + " %";
                    mUnIdentifiedSyncText.setText(percentage);
                }
            }
        };

        EldService.registerRecieverForUnIdentifiedSyncStart(this, syncStartReceiver);
        EldService.registerProgressReceiver(this, syncProgressReceiver);
    }

    @Override
    public void updateNavigation() {
        super.updateNavigation();

        // Only the entry matching the subclass's current menu id is marked selected; all the
        // others are cleared.
        int menu_id = getCurrentMenuId();

        for(int menuId : mMenuIds){
            View menuItem = findViewById(menuId);
            if(null != menuItem) {
                menuItem.setSelected(menuId == menu_id);
            }
        }
    }

    protected abstract void onLeftMenuSelected(int menuId);

    private View.OnClickListener mOnMenuItemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onLeftMenuSelected(v.getId());
            // The drawer closes after the subclass has handled the selection.
            mDrawerLayout.closeDrawers();
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the drawer indicator is enabled, the toggle takes the home button and opens or
        // closes the drawer. When progress has turned the indicator off, home falls through to
        // onSoftBack().
        if (null != mDrawerToggle && mDrawerToggle.onOptionsItemSelected(item)) {
            KeyboardHelper.hideKeyboard(this);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onSoftBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(null != mDrawerToggle) {
            // Brings the toggle icon in line with the drawer's restored open or closed state once
            // the activity is created.
            mDrawerToggle.syncState();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mDrawerToggle) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        updateLeftMenuWidth();
    }

    /**
     * Width comes from the whole display in pixels. For example, a 1080 px portrait width gives
     * 1080 - 360 = 720, and a 1920 px landscape width gives 1920 - 480 = 1440.
     */
    private void updateLeftMenuWidth(){
        int swdp = Resources.getSystem().getDisplayMetrics().widthPixels;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLeftMenu.getLayoutParams().width = swdp - (swdp / 4);
        } else {
            mLeftMenu.getLayoutParams().width = swdp - (swdp / 3);
        }
        mLeftMenu.requestLayout();
    }

    @Override
    public void toggleMenu() {
        if(mDrawerLayout.isDrawerOpen(mLeftMenu)){
            mDrawerLayout.closeDrawer(mLeftMenu);
        }else{
            mDrawerLayout.openDrawer(mLeftMenu);
        }
    }

    @Override
    public void setMenuEnabled(boolean enabled) {
        mMenuEnabled = enabled;
        processMenuEnabling(mMenuEnabled);
    }

    /**
     * Locks the drawer closed and hides the indicator when disabling, and reverses both when
     * enabling. It leaves mMenuEnabled unchanged, so overlays can lock the drawer for a while
     * without losing the caller's setting.
     */
    private void processMenuEnabling(boolean enabled) {
        if(null != mDrawerLayout) {
            if (!enabled) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (null != mDrawerToggle) mDrawerToggle.setDrawerIndicatorEnabled(false);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                if (null != mDrawerToggle) mDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
    }


    public boolean isDrawerOpen(){
        return mDrawerLayout.isDrawerOpen(mLeftMenu);
    }


    @Override
    public void showProgress() {
        super.showProgress();
        processMenuEnabling(false);
    }

    @Override
    public void showProgress(int textId) {
        super.showProgress(textId);
        processMenuEnabling(false);
    }

    @Override
    public void showProgress(String text) {
        super.showProgress(text);
        processMenuEnabling(false);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // The drawer goes back to the state last chosen through setMenuEnabled(), not simply to
        // unlocked.
        processMenuEnabling(mMenuEnabled);
    }

    @Override
    protected void onDestroy() {

        // Both receivers are created together in registerReceiversForUnIdentifiedProgress(), so a
        // set progress receiver means the start receiver is set as well.
        if(syncProgressReceiver!=null){
            unregisterReceiver(syncProgressReceiver);
            unregisterReceiver(syncStartReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void showScanProgress(int textId) {
        super.showScanProgress(textId);
        processMenuEnabling(false);
    }

    @Override
    public void hideScanProgress() {
        super.hideScanProgress();
        processMenuEnabling(mMenuEnabled);
    }

    /**
     * Changes only the lock mode; it does not touch the indicator or mMenuEnabled, so the next
     * hideProgress() or hideScanProgress() applies mMenuEnabled again.
     */
    public void lockMenu(boolean lock) {
        if (null != mDrawerLayout) {
            int lockMode = lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
            mDrawerLayout.setDrawerLockMode(lockMode);
        }
    }

    public void sendFeedback() {
        GorillaUtil.sendFeedback(this);
    }

    public void rateApp() {
        GorillaUtil.redirectToPlayStore(this);
    }

    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    public void setUpViewsForDarkMode() {
        // Colours the drawer arrow icon white for the dark theme; it does nothing when no toggle
        // was created.
        if (null != mDrawerToggle) mDrawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.main_white));
    }

    public void setUpViewsForNormalMode() {
        if (null != mDrawerToggle) mDrawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.main_grey_primary));
    }
}
