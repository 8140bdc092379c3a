package com.garnevia.lagublackpinkoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: lays out the screen, puts its own Toolbar in place of the action
 * bar, and shows Up only when there is another screen to go up to.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up: only when the app's screen list names another screen.
     */
    public static class ParentChecker {
        /**
         * The style names the app's navigation look; it does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
            String self = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";

            // True as soon as one listed name is not this screen's class; false only when the list
            // is empty or every name is this screen.
            for (String name : classes) {
                if (!self.equals(prefix + name)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in first, so the toolbar can be found in it.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            // A layout without R.id.toolbar leaves the action bar as the theme sets it.
            if (null != toolbar) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();

                if (null != actionBar) {
                    // Up appears only when the subclass says a parent screen is reachable.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * False skips the toolbar setup in onCreate.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called with the colours of the toolbar's swatch; -1 stands for none.
     */
    protected abstract void onToolbarSwatchReady(int foregroundColor, int backgroundColor);

    /**
     * Shows the title in the toolbar (the screen's action bar).
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when an ad slot that waited may load; the base has none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has filled the menu; show says whether the menu
     * is displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // With show false the menu is not displayed, whatever the base returns.
        return super.onCreateOptionsMenu(menu) && show;
    }
}
