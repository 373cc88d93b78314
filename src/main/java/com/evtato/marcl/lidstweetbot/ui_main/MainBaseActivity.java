/*
 * Gives the main screen one reusable progress dialog and the toolbar's info menu. Subclasses show
 * and hide the dialog around their work and say what the info item does; a tap on that item goes
 * to handleInfoClick, and the superclass handles any other item.
 */
package com.evtato.marcl.lidstweetbot.ui_main;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.evtato.marcl.lidstweetbot.R;

/**
 * Base for the main screen: one progress dialog and the toolbar's info menu.
 */
public abstract class MainBaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    protected void showProgressDialog(String title, String message) {
        // The dialog is created on first use and reused after that, so a second call gives the
        // same dialog a new title instead of opening another one.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    protected void hideProgressDialog() {
        // Does nothing before the first showProgressDialog, because until then no dialog exists.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    protected abstract void handleInfoClick();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.info) {
            handleInfoClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
