package com.evronor.hiphop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: lays out the screen through the setContentView() hook, puts the
 * layout's toolbar in as the action bar, and goes Up to the first parent named by
 * getParentClassNamesArray() when the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app runs a theme of the given family; Up is offered only under "material".
     */
    public static class ThemeHelper {

        public boolean isReachable(Activity activity, String themeName) {
            TypedValue value = new TypedValue();
            return "material".equals(themeName)
                    && activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable() && getParentClassNamesArray().length > 0) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        // Ads are loaded once the first layout pass is done.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Called with the colours of a toolbar swatch, when the screen has one to offer. */
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    }

    /** The moment to load the screen's ads, after its first layout. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Finishes a screen's options menu, which the screen has inflated with inflater. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                try {
                    Intent up = new Intent(this, Class.forName(className));
                    up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(up);
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // The next name is tried.
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
