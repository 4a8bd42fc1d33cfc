package com.galrivio.salmanutaybiquran;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView(), the
 * toolbar of that layout (R.id.toolbar) becomes the action bar, and onToolbarSwatchReady is called
 * once with the theme's toolbar and control colours after the subclass has created its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int controlColor = -1;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarTheme));
        }
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), controlColor);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Called by the subclasses' onCreateOptionsMenu after they inflated their own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ads that were put off at start are loaded here; the subclasses load theirs on top.
     */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Decides whether a screen has a parent to go up to: for a detail screen, the first class
     * named in its getParentClassNamesArray, other than the screen itself, that is an activity of
     * this app. The top screens have none.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity) || !((AndromoActivity) activity).isDetailActivity()) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String name : names) {
                // The array names classes of this package by their simple names.
                name = (name != null && name.indexOf('.') < 0) ? activity.getPackageName() + "." + name : name;
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return null;
        }
    }
}
