/*
 * Hosts StoreFragment in the container view, under a toolbar that serves as the action bar. The
 * home item acts like a back press. The fragment is added only on first creation. After a
 * recreation the FragmentManager restores it, and the storeFragment field then stays null.
 */
package net.soltarel.littlefairy.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.fragments.FragmentListener;
import app.fragments.StoreFragment;
import app.fragments.BaseActivity;

import net.soltarel.elraton.R;

public class StoreActivity extends BaseActivity implements FragmentListener {

    private StoreFragment storeFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop);

        Toolbar toolbar = findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The Bundle is null only on first creation; adding the fragment again on recreation would
        // stack a second copy on top of the restored one.
        if (savedInstanceState == null) {
            storeFragment = StoreFragment.newInstance();

            // Place the fragment in the 'container' view
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, storeFragment)
                .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Tapping the action bar's home item leaves the store exactly as the back button
                // would.
                onBackPressed();
                return true;
        }

        // Items that are not handled here go to the superclass, which can pass them on to
        // fragments.
        return super.onOptionsItemSelected(item);
    }

}
