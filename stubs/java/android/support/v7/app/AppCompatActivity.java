// Stand-in for the Android support library's AppCompatActivity (not served by the registries
// reachable here): a plain Activity whose support action bar is the framework one.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /**
     * Unlike AppCompat, the toolbar becomes the framework action bar, and no getSupportActionBar
     * is offered.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
