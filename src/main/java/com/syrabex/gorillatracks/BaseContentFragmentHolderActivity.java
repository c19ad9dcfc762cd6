package com.syrabex.gorillatracks;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.app.fleetlocate.R;

/**
 * Hosts ContentFragments in R.id.lyt_fragment_holder. startFragment shows a fragment as the only
 * screen, startFragmentWithStacking puts it on top of the current one so Back returns there.
 * Back is offered to the current fragment first; when it is not consumed the back stack is
 * popped, and with an empty stack the activity exits, immediately or after confirmExit.
 */
public abstract class BaseContentFragmentHolderActivity extends AppCompatActivity implements ContentFragmentHolder {

    /**
     * The fragment most recently started, kept until it is attached, because transactions run
     * later and ContentFragment.onAttach already asks for the current fragment. Until it is added,
     * the fragment in the holder stays the current one.
     */
    private ContentFragment mStartedFragment;

    private final Runnable mExit = new Runnable() {
        @Override
        public void run() {
            immediateFinish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A pop shows an earlier fragment again without attaching it anew.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateNavigation();
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment == mStartedFragment) {
            mStartedFragment = null;
        }
    }

    public ContentFragment getCurrentFragment() {
        if (mStartedFragment != null && mStartedFragment.isAdded()) {
            return mStartedFragment;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lyt_fragment_holder);
        return fragment instanceof ContentFragment ? (ContentFragment) fragment : null;
    }

    /**
     * The menu item of the current fragment, or -1 when there is none.
     */
    protected int getCurrentMenuId() {
        ContentFragment fragment = getCurrentFragment();
        return fragment != null ? fragment.getMenuId() : -1;
    }

    @Override
    public void startFragment(ContentFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mStartedFragment = fragment;
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.lyt_fragment_holder, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void startFragmentWithStacking(ContentFragment fragment) {
        mStartedFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lyt_fragment_holder, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * The current fragment is popped when it was stacked, so the one beneath shows again; any
     * other fragment is just removed.
     */
    @Override
    public void removeFragmentFromBackStack(ContentFragment fragmentToRemove) {
        if (fragmentToRemove == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean isCurrent = fragmentToRemove == getCurrentFragment();
        if (fragmentToRemove == mStartedFragment) {
            mStartedFragment = null;
        }
        if (isCurrent && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            fragmentManager.beginTransaction().remove(fragmentToRemove).commitAllowingStateLoss();
        }
    }

    @Override
    public void back() {
        goBackInActivity();
    }

    /**
     * Back that the current fragment did not consume: pops the back stack, or exits when it is
     * empty.
     */
    protected void goBackInActivity() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else if (canExitImmediate()) {
            immediateFinish();
        } else {
            confirmExit(mExit);
        }
    }

    /**
     * The hardware Back key; the current fragment gets onBackPress(true).
     */
    @Override
    public void onBackPressed() {
        ContentFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.onBackPress(true)) {
            return;
        }
        goBackInActivity();
    }

    /**
     * The toolbar's home button; the current fragment gets onBackPress(false).
     */
    protected void onSoftBack() {
        ContentFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.onBackPress(false)) {
            return;
        }
        goBackInActivity();
    }

    protected boolean canExitImmediate() {
        return true;
    }

    /**
     * Called instead of exiting when canExitImmediate is false; exit finishes the activity.
     */
    protected void confirmExit(Runnable exit) {
        exit.run();
    }

    /**
     * Runs right before the activity finishes on exit.
     */
    protected void onExit() {
    }

    public void immediateFinish() {
        onExit();
        finish();
    }

    @Override
    public void setBackground(int resId) {
        View holder = findViewById(R.id.lyt_fragment_holder);
        if (holder != null) {
            holder.setBackgroundResource(resId);
        }
    }
}
