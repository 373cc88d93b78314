// Stand-in for the phone and its user: hosts the app under Robolectric, launches MainActivity
// against the TwitterServer stand-in and performs the steps given in the system property "steps",
// separated by ';':
//   type ID TEXT   put TEXT into the text field ID
//   tap ID         click the view ID (an open dialog's views first, e.g. button1)
//   menu ID        select the toolbar's menu item ID
//   login [NAME]   tap login_button and answer the sign-in as NAME, from stubs/accounts.json
//                  (no NAME answers cancelled)
// After each step it lets the app settle and prints what the screen shows; at the end it writes
// a picture of the screen to target/phone.png.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtato.marcl.lidstweetbot.ui_main.MainActivity;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    @Test
    public void run() throws Exception {
        TwitterServer server = TwitterServer.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        System.out.println("== start\n" + screen(activity));
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+", 3);
            switch (words[0]) {
                case "":
                    continue;
                case "type":
                    ((TextView) find(activity, words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "tap":
                    find(activity, words[1]).performClick();
                    break;
                case "menu":
                    shadowOf(activity).clickMenuItem(id(activity, words[1]));
                    break;
                case "login":
                    login(activity, words.length > 1 ? server.account(words[1]) : null);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            settle(activity);
            System.out.println("== " + step.trim() + "\n" + screen(activity));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/phone.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/phone.png");
    }

    /** Taps the login button and answers the sign-in as the account, or cancels it when null. */
    public static void login(Activity activity, TwitterServer.Account account) {
        find(activity, "login_button").performClick();
        // No sign-in screen appears: the request started by the button is answered directly,
        // either as the account or as cancelled.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (account == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(TwitterLoginButton.EXTRA_TOKEN, account.token)
                .putExtra(TwitterLoginButton.EXTRA_SECRET, account.secret)
                .putExtra(TwitterLoginButton.EXTRA_SCREEN_NAME, account.screenName));
    }

    /**
     * Runs the main looper, with the clock moving, while background work goes on, until the
     * condition holds; false when it still doesn't after about ten seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the app's clock 100 ms but sleeps only 50 ms of real time, so scheduled
        // work runs about twice as fast as on a phone: 200 rounds give 20 s of app time in about
        // 10 s.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits until the screen has looked the same for a second. */
    private static void settle(Activity activity) throws InterruptedException {
        String[] last = {null};
        int[] same = {0};
        waitFor(() -> {
            String now = screen(activity);
            same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
            last[0] = now;
            return same[0] == 20;
        });
    }

    public static View find(Activity activity, String name) {
        int id = id(activity, name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        view = view != null ? view : activity.findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("No view " + name + " on the screen");
        return view;
    }

    private static int id(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog:\n");
            describe(dialog.getWindow().getDecorView(), out, "    ");
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            out.append("  latest toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        if (!view.isShown())
            return;
        String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && (view.getId() != View.NO_ID || ((TextView) view).length() > 0)) {
            out.append(indent).append(name).append(": \"").append(((TextView) view).getText()).append('"');
            if (view instanceof CompoundButton)
                out.append(((CompoundButton) view).isChecked() ? " (checked)" : "");
            if (view instanceof Button)
                out.append(view.isEnabled() ? " (enabled)" : " (disabled)");
            out.append('\n');
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            out.append(indent).append(name).append(((ImageView) view).getDrawable() != null
                    ? ": picture\n" : ": no picture\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out, indent);
        }
    }
}
