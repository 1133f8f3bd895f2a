/*
 * Starts or reattaches a loader under a fixed id while a progress dialog covers the screen. load
 * first checks whether a loader with that id already holds a kept result, as after a configuration
 * change. If it does, load dismisses the dialog and returns that result directly. Otherwise it
 * adds the dialog once under an id-based tag, starts or reconnects the loader through wrapped
 * callbacks, and returns null. The wrapped onLoadFinished dismisses the dialog before passing the
 * data on. The caller must therefore handle both a direct result and a later callback.
 */
package net.talveren.asdk.core.fragutil;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import net.talveren.asdk.core.loader.ExecutorServiceLoader;
import net.talveren.asdk.core.loader.ResultOrException;

/**
 * Runs a retained loader behind a progress dialog. load() returns a result that is already
 * there, or null and hands the result to the callbacks later.
 */
public class LoadWaitRetainManager<T> {
    private final int mLoaderId;
    private final FragmentActivity mActivity;
    private final DefaultProgressDialogFragmentFactory mFactory;
    private final LoaderManager.LoaderCallbacks<ResultOrException<T, Exception>> mCallbacks;

    public LoadWaitRetainManager(int loaderId, FragmentActivity activity, DefaultProgressDialogFragmentFactory factory,
            LoaderManager.LoaderCallbacks<ResultOrException<T, Exception>> callbacks) {
        mLoaderId = loaderId;
        mActivity = activity;
        mFactory = factory;
        mCallbacks = callbacks;
    }

    /**
     * Tag derived from the loader id; for id 3 it is "load_wait_3". Managers with different ids do
     * not share a dialog.
     */
    private String progressTag() {
        return "load_wait_" + mLoaderId;
    }

    @SuppressWarnings("unchecked")
    public ResultOrException<T, Exception> load() {
        LoaderManager lm = LoaderManager.getInstance(mActivity);
        // Only an ExecutorServiceLoader is asked for a kept result; any other loader under this id
        // goes on to initLoader.
        Loader<?> existing = lm.getLoader(mLoaderId);
        if (existing instanceof ExecutorServiceLoader) {
            ResultOrException<T, Exception> kept = ((ExecutorServiceLoader<T>) existing).getKeptResult();
            if (kept != null) {
                dismissProgress();
                return kept;
            }
        }
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // The dialog is added only if none carries this tag, so repeated load calls or a
        // re-created activity do not stack dialogs.
        if (fm.findFragmentByTag(progressTag()) == null) {
            // commitAllowingStateLoss lets the dialog be added even after the activity state has
            // been saved.
            fm.beginTransaction().add(mFactory.create(), progressTag()).commitAllowingStateLoss();
        }
        // initLoader reuses a loader already registered under this id and only calls
        // onCreateLoader when none exists.
        lm.initLoader(mLoaderId, null, new LoaderManager.LoaderCallbacks<ResultOrException<T, Exception>>() {
            @Override
            public Loader<ResultOrException<T, Exception>> onCreateLoader(int id, Bundle args) {
                return mCallbacks.onCreateLoader(id, args);
            }

            @Override
            public void onLoadFinished(Loader<ResultOrException<T, Exception>> loader, ResultOrException<T, Exception> data) {
                // The dialog is dismissed before the caller's callback runs, so the callback sees
                // the screen without it.
                dismissProgress();
                mCallbacks.onLoadFinished(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<ResultOrException<T, Exception>> loader) {
                mCallbacks.onLoaderReset(loader);
            }
        });
        // Null means the result will come through onLoadFinished.
        return null;
    }

    private void dismissProgress() {
        Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(progressTag());
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismissAllowingStateLoss();
        }
    }
}
