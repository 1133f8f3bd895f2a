package net.talveren.asdk.core.fragutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import net.talveren.asdk.core.loader.ExecutorServiceLoader;
import net.talveren.asdk.core.loader.ResultOrException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoadWaitRetainManagerTest {

    static class Work extends ExecutorServiceLoader<String> {
        private final boolean fail;

        Work(Context context, boolean fail) {
            super(context);
            this.fail = fail;
        }

        @Override
        protected ResultOrException<String, Exception> loadInBackground() {
            if (fail) {
                throw new IllegalStateException("broken");
            }
            return new ResultOrException<String, Exception>("done");
        }
    }

    @Test
    public void loaderDeliversResultOrExceptionAndKeepsTheResult() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> delivered = new ArrayList<>();
        LoaderManager.LoaderCallbacks<ResultOrException<String, Exception>> callbacks = new LoaderManager.LoaderCallbacks<ResultOrException<String, Exception>>() {
            @Override
            public Loader<ResultOrException<String, Exception>> onCreateLoader(int id, Bundle args) {
                return new Work(activity, id == 2);
            }

            @Override
            public void onLoadFinished(Loader<ResultOrException<String, Exception>> loader, ResultOrException<String, Exception> data) {
                delivered.add(String.valueOf(data));
            }

            @Override
            public void onLoaderReset(Loader<ResultOrException<String, Exception>> loader) {
            }
        };
        assertNull(new LoadWaitRetainManager<String>(1, activity, new DefaultProgressDialogFragmentFactory(), callbacks).load());
        assertNull(new LoadWaitRetainManager<String>(2, activity, new DefaultProgressDialogFragmentFactory(), callbacks).load());
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("load_wait_1") != null);
        TestSupport.await(() -> delivered.size() == 2, 5000);
        assertEquals(java.util.Set.of("ResultOrException{result=done}",
                "ResultOrException{exception=java.lang.IllegalStateException: broken}"), new java.util.HashSet<>(delivered));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("load_wait_1"));
        assertEquals("done", new LoadWaitRetainManager<String>(1, activity, new DefaultProgressDialogFragmentFactory(), callbacks).load().getResult());
    }
}
