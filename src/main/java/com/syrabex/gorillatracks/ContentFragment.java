/*
 * Forwards navigation, progress, menu, back and background requests to the activity it is attached
 * to, which must implement ContentFragmentHolder. It also keeps Rx work alive across stop and
 * start. addSubscription caches each observable and records a Holder in mCurrentSubscriptions.
 * onStop disposes the still-waiting ones and moves them to mPendingSubscriptions. onStart
 * subscribes them again, so cached results still reach the caller's observer, and it reapplies the
 * title and toolbar colours each time the fragment starts.
 */
package com.syrabex.gorillatracks;

import android.app.Activity;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.utils.KeyboardHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ContentFragment extends Fragment implements ContentFragmentHolder {

    /**
     * Holders whose observable has not yet delivered an item or error. Copy-on-write lists iterate
     * over a snapshot, so entries can be added or removed while a loop over them runs.
     */
    private List<Holder> mCurrentSubscriptions = new CopyOnWriteArrayList<>();
    /**
     * Holders disposed by onStop that wait for onStart to resubscribe them.
     */
    private List<Holder> mPendingSubscriptions = new CopyOnWriteArrayList<>();
    /**
     * Set in onAttach; before that, the null-checked delegating methods below do nothing.
     */
    private ContentFragmentHolder mContentFragmentHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement ContentFragmentHolder makes attach throw
        // RuntimeException. Otherwise the holder updates navigation and background and hides
        // progress. The title is set only when getTitle is not 0, so 0 keeps the activity's
        // current title.
        if (activity instanceof ContentFragmentHolder) {
            mContentFragmentHolder = (ContentFragmentHolder) activity;
            mContentFragmentHolder.updateNavigation();
            mContentFragmentHolder.setBackground(getBackResource());
            mContentFragmentHolder.hideProgress();
            if (getTitle() != 0) {
                activity.setTitle(getTitle());

            }
            KeyboardHelper.hideKeyboard(activity);
        } else {
            throw new RuntimeException("Activity " + activity.getClass().getName() + " should implement ContentFragmentHolder interface");
        }
    }

    /**
     * Subclasses override this to change the drawable that onAttach passes to setBackground.
     */
    public int getBackResource() {
        return R.drawable.main_bg;
    }

    public int getMenuId() {
        return -1;
    }

    @Override
    public final void startFragment(ContentFragment fragment) {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.startFragment(fragment);
        }
    }

    @Override
    public void startFragmentWithStacking(ContentFragment fragment) {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.startFragmentWithStacking(fragment);
        }
    }

    @Override
    public void removeFragmentFromBackStack(ContentFragment fragmentToRemove) {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.removeFragmentFromBackStack(fragmentToRemove);
        }
    }

    @Override
    public void toggleMenu() {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.toggleMenu();
        }
    }

    @Override
    public final void updateNavigation() {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.updateNavigation();
        }
    }

    @Override
    public void showProgress() {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.showProgress();
        }
    }

    @Override
    public void showProgress(int resId) {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.showProgress(resId);
        }
    }

    @Override
    public void showProgress(String textMessage) {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.showProgress(textMessage);
        }
    }

    @Override
    public void hideProgress() {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.hideProgress();
        }
    }

    /**
     * Work is subscribed on a new thread and delivered on the main thread. cache() makes a single
     * upstream run whose results are replayed to later subscribers, so onStart can resubscribe
     * without repeating the work. The holder leaves mCurrentSubscriptions at the first item or an
     * error, so onStop does not park work that has already delivered.
     */
    public <T> void addSubscription(Observable<T> observable, ResourceObserver<? super T> action) {
        final Holder<T> holder = new Holder<>();
        holder.mObservable = observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mCurrentSubscriptions.remove(holder);
                    }
                })
                .doOnNext(new Consumer<T>() {
                    @Override
                    public void accept(T t) throws Exception {
                        mCurrentSubscriptions.remove(holder);
                    }
                })
                .cache();
        holder.mAction = action;
        subscribeToObservable(holder);
        mCurrentSubscriptions.add(holder);
    }

    /**
     * Ignores every item, error and completion signal.
     */
    private Observer<Object> mConsume = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Object o) {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Runs an observable only for its side effects. Both the work and the callbacks stay off the
     * main thread, and mConsume drops every result and error.
     */
    protected void runSubscription(Observable<?> observable) {
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(mConsume);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each holder parked by onStop is resubscribed: the cached observable replays what arrived
        // while stopped, or keeps waiting if the work is still running. The pending list is then
        // cleared so no holder is resubscribed twice.
        for (Holder holder : mPendingSubscriptions) {
            resubscribeToObservable(holder);
            mCurrentSubscriptions.add(holder);
        }
        mPendingSubscriptions.clear();
        if(getActivity() != null && getTitle() != 0)
           getActivity().setTitle(getTitle());

        // Reset the toolbar to a white background with dark title text.
        if(getActivity().findViewById(R.id.lyt_toolbar) != null){
            getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.parseColor("#FFFFFF"));
            ((Toolbar) getActivity().findViewById(R.id.lyt_toolbar)).setTitleTextColor(Color.parseColor("#101010"));

        }

        // Inside a BaseLeftMenuActivity, the activity is switched back to normal mode whenever
        // this fragment starts.
        if(getActivity() instanceof BaseLeftMenuActivity)
            ((BaseLeftMenuActivity) getActivity()).setUpViewsForNormalMode();

    }

    private <T> void subscribeToObservable(Holder<T> holder) {
        // subscribeWith returns its argument, so mDisposable is the caller's own ResourceObserver,
        // and disposing it in onStop disposes that observer.
        holder.mDisposable = holder.mObservable.subscribeWith(holder.mAction);
    }

    /**
     * The caller's observer was disposed in onStop, so a fresh ResourceObserver is subscribed and
     * forwards each signal to it by direct call. On error or completion, the wrapper disposes
     * itself before forwarding.
     */
    private <T> void resubscribeToObservable(Holder<T> holder) {
        final ResourceObserver<? super T> action = holder.mAction;
        holder.mDisposable = holder.mObservable.subscribeWith(new ResourceObserver<T>() {
            @Override
            public void onNext(T t) {
                action.onNext(t);
            }

            @Override
            public void onError(Throwable e) {
                dispose();
                action.onError(e);
            }

            @Override
            public void onComplete() {
                dispose();
                action.onComplete();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only holders whose subscription is still live are parked for onStart; the rest are
        // dropped when the list is cleared.
        for (Holder holder : mCurrentSubscriptions) {
            if (!holder.mDisposable.isDisposed()) {
                holder.mDisposable.dispose();
                mPendingSubscriptions.add(holder);
            }
        }
        mCurrentSubscriptions.clear();
    }

    /**
     * By default this hides the keyboard when attached, ignores the argument and returns false.
     */
    public boolean onBackPress(boolean mainScreenToBack) {
        if (getActivity() != null) {
            hideKeyboard();
        }
        return false;
    }

    @Override
    public void setMenuEnabled(boolean enabled) {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.setMenuEnabled(enabled);
        }
    }

    public boolean canExitImmediate() {
        return false;
    }

    public abstract int getTitle();

    public boolean showToolbar() {
        return true;
    }

    /**
     * Does nothing when detached; otherwise it hides the keyboard before the holder handles back.
     */
    @Override
    public void back() {
        if (getActivity() != null) {
            KeyboardHelper.hideKeyboard(getActivity());
            mContentFragmentHolder.back();
        }
    }

    /**
     * Goes through the support action bar, so the activity must be an AppCompatActivity that has
     * one.
     */
    public void changeTitle(int titleId) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(titleId));
    }

    @Override
    public void setBackground(int resId) {
        if (mContentFragmentHolder != null) {
            mContentFragmentHolder.setBackground(resId);
        }
    }

    /**
     * Ties a cached observable to the caller's observer and the current subscription; each
     * resubscribe replaces mDisposable.
     */
    private static final class Holder<T> {
        Observable<T> mObservable;
        ResourceObserver<? super T> mAction;
        Disposable mDisposable;
    }

    private void hideKeyboard() {
        KeyboardHelper.hideKeyboard(getActivity());
    }

    /**
     * Errors are handed on only when attached to a BaseAuthActivity; otherwise both overloads
     * return false without handling.
     */
    protected boolean handleError(Throwable throwable) {
        if (getActivity() != null && getActivity() instanceof BaseAuthActivity) {
            return ((BaseAuthActivity) getActivity()).handleError(throwable);
        }
        return false;
    }

    protected boolean handleError(Throwable throwable, Runnable runnable) {
        if (getActivity() != null && getActivity() instanceof BaseAuthActivity) {
            return ((BaseAuthActivity) getActivity()).handleError(throwable, runnable);
        }
        return false;
    }
}
