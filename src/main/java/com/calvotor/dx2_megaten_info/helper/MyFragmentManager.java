/*
 * Static wrappers around the support FragmentManager of the activity passed in as the Context.
 * Each helper casts that context to FragmentActivity. The create methods build a fragment from its
 * class name and optional arguments. They let an optional delegate work on the transaction before
 * the add or replace, and tag the fragment with its class name. They then commit with state loss
 * allowed and run the pending transactions at once. showDialog removes any fragment already
 * holding the fixed dialog tag before showing the new dialog. popBackStack reports whether there
 * was an entry to pop.
 */
package com.calvotor.dx2_megaten_info.helper;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.calvotor.dx2_megaten_info.view.MyAlertDialogFragment;

public class MyFragmentManager {
    /**
     * Prefixes each message with this class's simple name before passing it to Util.log.
     */
    private static void log(String message) {
        String className = MyFragmentManager.class.getSimpleName();
        Util.log(className, message);
    }

    @MainThread
    public static <T extends Fragment> T findCurrentFragmentByIdAndClass(Context context, @IdRes int viewId, Class<T> tClass) {
        FragmentManager fragmentManager = getFragmentManager(context);
        Fragment fragment = fragmentManager.findFragmentById(viewId);
        // The class must match exactly, so a fragment that is a subclass of tClass gives null.
        if (fragment == null || fragment.getClass() != tClass) {
            return null;
        }
        // This cast cannot fail, because the exact class was compared above.
        return (T)fragment;
    }

    @MainThread
    public static <T extends Fragment> T createAndAddFragment(Context context, @IdRes int viewId, Class<T> tClass, Bundle args, FragmentTransactionDelegate delegate) {
        FragmentManager fragmentManager = getFragmentManager(context);
        // Fragment.instantiate creates the fragment by reflection from its class name, so the
        // class needs a public no-argument constructor.
        T fragment = (T)Fragment.instantiate(context, tClass.getName(), args);
        FragmentTransaction ta = fragmentManager.beginTransaction();
        // The delegate sees the transaction before the add is recorded, so anything it queues on
        // the same transaction comes first.
        if (delegate != null) {
            delegate.process(fragment, ta);
        }
        // Using the class name as the tag lets findFragmentByTag(tClass.getName()) find this
        // fragment later.
        ta.add(viewId, fragment, tClass.getName());
        // With state loss allowed, the commit does not throw after the activity has saved its
        // state, but that change can be missing when the state is restored.
        ta.commitAllowingStateLoss();
        // Runs the queued transaction now rather than on a later main-thread pass, so the fragment
        // is already added when it is returned. This is one reason the method must be called on
        // the main thread.
        fragmentManager.executePendingTransactions();
        return fragment;
    }

    @MainThread
    public static <T extends Fragment> T createAndAddFragment(Context context, @IdRes int viewId, Class<T> tClass, Bundle args) {
        return createAndAddFragment(context, viewId, tClass, args, null);
    }

    @MainThread
    public static <T extends Fragment> T createAndAddFragment(Context context, @IdRes int viewId, Class<T> tClass) {
        return createAndAddFragment(context, viewId, tClass, null);
    }

    @MainThread
    public static <T extends Fragment> T createAndReplaceFragment(Context context, @IdRes int viewId, Class<T> tClass, Bundle args, FragmentTransactionDelegate delegate) {
        FragmentManager fragmentManager = getFragmentManager(context);
        T fragment = (T)Fragment.instantiate(context, tClass.getName(), args);
        FragmentTransaction ta = fragmentManager.beginTransaction();
        if (delegate != null) {
            delegate.process(fragment, ta);
        }
        // Replace removes every fragment currently in the container viewId before adding the new
        // one.
        ta.replace(viewId, fragment, tClass.getName());
        ta.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        return fragment;
    }

    @MainThread
    public static <T extends Fragment> T createAndReplaceFragment(Context context, @IdRes int viewId, Class<T> tClass, Bundle args) {
        return createAndReplaceFragment(context, viewId, tClass, args, null);
    }

    @MainThread
    public static <T extends Fragment> T createAndReplaceFragment(Context context, @IdRes int viewId, Class<T> tClass) {
        return createAndReplaceFragment(context, viewId, tClass, null);
    }

    @MainThread
    private static FragmentManager getFragmentManager(Context context) {
        // Throws ClassCastException for any context that is not a FragmentActivity, such as the
        // application context.
        FragmentActivity act = (FragmentActivity)context;
        return act.getSupportFragmentManager();
    }

    /**
     * Fragmentをセットしているかどうかを返します。
     *
     * @param fragmentViewId FragmentをセットしたViewのID
     */
    @MainThread
    private static boolean isSetFragment(Context context, @IdRes int fragmentViewId) {
        FragmentManager fragmentManager = getFragmentManager(context);
        Fragment fragment = fragmentManager.findFragmentById(fragmentViewId);
        return fragment != null;
    }

    @MainThread
    public static void showDialog(Context context, MyAlertDialogFragment dialog) {
        FragmentManager fragmentManager = getFragmentManager(context);
        // Finds a dialog shown earlier by this method through the shared "dialog" tag.
        Fragment prev = fragmentManager.findFragmentByTag(TransactionTAG.DIALOG);
        if (prev != null) {
            log("showDialog: " + prev.toString());
            FragmentTransaction ta = fragmentManager.beginTransaction();
            ta.remove(prev);
            // The removal is committed before show queues its own transaction, so it runs first.
            ta.commitAllowingStateLoss();
        }
        dialog.show(fragmentManager, TransactionTAG.DIALOG);
    }

    @MainThread
    public static boolean popBackStack(Context context) {
        boolean isPoppedBackStack = false;
        FragmentManager fragmentManager = getFragmentManager(context);
        // Pops only when an entry exists. popBackStack is asynchronous, so true means a pop was
        // queued, not that it has finished.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            isPoppedBackStack = true;
        }
        return isPoppedBackStack;
    }

    private static class TransactionTAG {
        private static final String DIALOG = "dialog";
    }

    /**
     * Callback that create methods pass the new fragment and its open transaction to before they
     * add or replace it.
     */
    public interface FragmentTransactionDelegate<T extends Fragment> {
        public void process(T fragment, FragmentTransaction ta);
    }
}
