/*
 * Gives every screen the same start-up sequence. onCreate sets the subclass layout, then shows or
 * hides the support action bar. onPostCreate reports the bar's colours and queues onDelayedAdLoad
 * behind creation. Up is handled by finishing. Subclasses supply the layout and the flags read
 * here, and ParentChecker lets an isParentReachable implementation test its parent list against
 * the app's declared activities.
 */
package com.ixtatec.btslights;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content view and the action bar; once
 * the subclass has built its views, onToolbarSwatchReady gets the bar's colours and
 * onDelayedAdLoad runs after the first layout.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether Up has somewhere to go: a parent is reachable when one of the activity's
     * parent class names (relative to the package) names another activity declared in this app.
     */
    public static class ParentChecker {
        /**
         * Returns true at the first parent that resolves to a declared activity. An activity
         * outside this hierarchy, a null list, or a list naming only itself or undeclared classes
         * gives false.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            String own = activity.getClass().getName();
            for (String parent : parents) {
                String className = activity.getPackageName() + "." + parent;
                // A parent naming this very class is skipped, since Up to itself would go nowhere.
                if (className.equals(own)) {
                    continue;
                }
                try {
                    // Only the lookup's success matters; the returned ActivityInfo is not kept.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app, so not a parent Up can reach.
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The action bar's background and foreground colours; -1 for one that is not known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /**
     * Sets the subclass's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar, so a bar installed while the layout is set is the one
        // configured below; with no bar at all the flags are not applied.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only under the same test onOptionsItemSelected uses before
                // acting on home.
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated there exist. The bar's
     * background is the theme's colorPrimary; its foreground comes from the toolbar_theme the
     * subclass reads itself, so it is passed as -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), -1);
        }
        // Posted to the decor view's queue, so the ad load runs after onPostCreate has returned
        // rather than inside it; a screen already finishing by then skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Called once the screen has been laid out; subclasses load their ad here.
     */
    public void onDelayedAdLoad() {}

    /**
     * Does nothing when the screen has no action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        }
    }

    /**
     * Finishes the subclass's menu. withBaseItems asks for the base screen's own items; this base
     * has none, so the menu stays as the subclass built it and is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        // Returns the framework's default answer for the menu, which lets it be shown as the
        // subclass filled it.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up finishes this screen, returning to the parent below it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes to the framework's handling when no parent is reachable, as do all other
        // items; finishing returns to whatever screen started this one.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
