/*
 * Runs MainActivity under Robolectric against the local HTTP server started by TwitterServer.start
 * and checks the screen after each user action. Every test begins the same way: the server is up,
 * the shared DataCache is empty and a new activity is built. Results arrive from background work,
 * so checks go through Phone.waitFor, which advances the main looper until a condition holds or
 * about ten seconds pass. The helpers type a name and press search, wait for a toast, and compare
 * the enabled state and colour of the post and automate buttons.
 */
package com.evtato.marcl.lidstweetbot.ui_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtato.marcl.lidstweetbot.R;
import com.evtato.marcl.lidstweetbot.data_utils.DataCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubs.Phone;
import stubs.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opaque background colours of the post and automate buttons: grey while no one is logged in,
     * blue once a session exists.
     */
    private static final int GREY = 0xffd3d3d3, BLUE = 0xff00ace6;

    private TwitterServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // start only builds the server on its first call and returns the same one after that, so
        // accounts and posted tweets carry over from one test to the next.
        server = TwitterServer.start();
        // Cleared because DataCache is a singleton; an entry left by an earlier test would skip
        // the network and the progress dialog.
        DataCache.getInstance().getCache().clear();
        // setup takes the activity through create, start and resume, so its views and menu exist
        // before a test touches them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void search(String name) {
        ((TextView) view(R.id.search_edit_text)).setText(name);
        view(R.id.search_button).performClick();
    }

    private void searchAndWait(String name) throws InterruptedException {
        search(name);
        // The post button becoming visible marks a finished search; waiting for it keeps later
        // checks from racing the background fetch.
        assertTrue(Phone.waitFor(() -> view(R.id.post_curr_tweet).getVisibility() == View.VISIBLE));
    }

    private void assertToast(String text) throws InterruptedException {
        // ShadowToast reports only the newest toast, so an earlier toast with matching text does
        // not satisfy this check.
        assertTrue(Phone.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private void assertButtons(boolean enabled, int colour) {
        for (int id : new int[]{R.id.post_curr_tweet, R.id.automate_tweet}) {
            assertEquals(enabled, view(id).isEnabled());
            // Requires both buttons to have a plain colour background; any other drawable throws
            // ClassCastException here.
            assertEquals(colour, ((ColorDrawable) view(id).getBackground()).getColor());
        }
    }

    @Test
    public void startShowsSearchLogoAndLoginOnly() throws Exception {
        // Non-null only after the activity has installed its toolbar as the action bar; the info
        // item must also be on that toolbar's menu.
        assertNotNull(activity.getActionBar());
        assertNotNull(((android.widget.Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.info));
        for (int id : new int[]{R.id.search_edit_text, R.id.search_button, R.id.logo_image, R.id.login_button})
            assertEquals(View.VISIBLE, view(id).getVisibility());
        for (int id : new int[]{R.id.frame, R.id.post_curr_tweet, R.id.automate_tweet,
                R.id.logged_in_as_id, R.id.automate_info_container})
            assertEquals(View.GONE, view(id).getVisibility());
        // Waited for rather than checked at once, so the check still passes if the logo's picture
        // is set some time after start-up.
        assertTrue(Phone.waitFor(() -> ((ImageView) view(R.id.logo_image)).getDrawable() != null));
    }

    @Test
    public void searchShowsAccountAndSentenceOfItsWords() throws Exception {
        search("lidsfan");
        // Read straight after the click, so the progress dialog must be showing before the fetch
        // returns.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(Phone.waitFor(() -> view(R.id.post_curr_tweet).getVisibility() == View.VISIBLE));
        // The base class reuses one ProgressDialog, so this same object must be dismissed once the
        // results arrive.
        assertFalse(progress.isShowing());
        assertEquals("Lids Fan", text(R.id.name_view));
        // The leading space is part of the expected handle text.
        assertEquals(" @lidsfan", text(R.id.user_name));
        Set<String> words = new HashSet<>();
        // Tweets are split on any whitespace and the sentence on single spaces; every word in the
        // sentence must come from the account's timeline as the server holds it now.
        for (String tweet : server.account("lidsfan").tweets)
            words.addAll(Arrays.asList(tweet.split("\\s+")));
        String sentence = text(R.id.generated_text);
        assertTrue(sentence.length() <= 140);
        assertTrue(words.containsAll(Arrays.asList(sentence.split(" "))));
        assertNotNull(((ImageView) view(R.id.profile_pic)).getDrawable());
        assertNotNull(((ImageView) view(R.id.icons_image)).getDrawable());
        assertEquals(View.GONE, view(R.id.logo_image).getVisibility());
        // No one is logged in yet, so the buttons are shown but stay disabled and grey.
        assertButtons(false, GREY);
    }

    @Test
    public void searchErrorsShowTheirToastAndCloseTheDialog() throws Exception {
        // A name missing from accounts.json makes users/show answer 404, which becomes the
        // user-not-found message.
        search("nobody_here");
        assertToast("Error: User does not exist");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the server stopped, the connection fails and the internet message appears; finally
        // restarts the server on the same port so later tests still reach it.
        server.setReachable(false);
        try {
            search("lidsfan");
            assertToast("Error: Please check your internet connection and try again");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.setReachable(true);
        }
        // Neither failure may reveal the result frame.
        assertEquals(View.GONE, view(R.id.frame).getVisibility());
    }

    @Test
    public void secondSearchIsServedFromTheCache() throws Exception {
        // The letter case differs from the second search, which checks that cache lookups ignore
        // case.
        searchAndWait("Hat_Collector");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The request count so far; the cached search must add none.
        int requests = server.requests();
        ((TextView) view(R.id.name_view)).setText("");
        search("hat_collector");
        // Because one dialog object is reused, this also fails if a cache hit shows the dialog and
        // leaves it open.
        assertFalse(progress.isShowing());
        assertEquals("Hat Collector", text(R.id.name_view));
        // Gives a stray background request time to reach the server before the counts are
        // compared.
        Thread.sleep(200);
        assertEquals(requests, server.requests());
    }

    @Test
    public void loginEnablesPostAndAutomateAndCancelChangesNothing() throws Exception {
        searchAndWait("brimwatch");
        // With null, the sign-in is answered RESULT_CANCELED, and nothing on screen may change.
        Phone.login(activity, null);
        assertButtons(false, GREY);
        assertEquals(View.VISIBLE, view(R.id.login_button).getVisibility());
        assertEquals(View.GONE, view(R.id.logged_in_as_id).getVisibility());

        // Answering with the account's token, secret and screen name creates a session, which
        // hides the login button and enables both actions.
        Phone.login(activity, server.account("brimwatch"));
        assertEquals(View.GONE, view(R.id.login_button).getVisibility());
        assertEquals("Logged in as: brimwatch", text(R.id.logged_in_as_id));
        assertButtons(true, BLUE);
    }

    @Test
    public void postSendsTheShownTweet() throws Exception {
        searchAndWait("lidsfan");
        Phone.login(activity, server.account("lidsfan"));
        view(R.id.post_curr_tweet).performClick();
        assertToast("Success! TweetBot is posting this Tweet to your Twitter account!");
        // The server inserts posted tweets at the front of the list, so index 0 is the newest
        // post.
        assertEquals(text(R.id.generated_text), server.account("lidsfan").tweets.get(0));

        int closedPort;
        // Binding port 0 gives a free port; once the socket closes, nothing listens there and the
        // post request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The previous URL is put back in finally, because later tests share the one server and
        // must still post to it.
        String url = System.getProperty("postservice.url");
        System.setProperty("postservice.url", "http://127.0.0.1:" + closedPort + "/start");
        try {
            view(R.id.post_curr_tweet).performClick();
            assertToast("Failed! Please check your internet access and try again!");
        } finally {
            System.setProperty("postservice.url", url);
        }
    }

    @Test
    public void automateSendsTheChosenBatch() throws Exception {
        searchAndWait("capcorner");
        Phone.login(activity, server.account("capcorner"));
        View options = view(R.id.automate_info_container);
        // The automate button toggles the options panel: the first click shows it, the second
        // hides it, and the third shows it again for the choices below.
        view(R.id.automate_tweet).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        view(R.id.automate_tweet).performClick();
        assertEquals(View.GONE, options.getVisibility());
        view(R.id.automate_tweet).performClick();
        // Ten minutes and five tweets must reach the server as a batch of 5 tweets with a
        // frequency of 600 seconds.
        view(R.id.ten_min).performClick();
        view(R.id.five_tweets).performClick();
        view(R.id.confirm_automate).performClick();
        assertEquals(View.GONE, options.getVisibility());
        assertToast("Success! TweetBot will generate a new tweet every 10 minutes and post it to your account!");
        // The server keeps a batch only while tweets remain to be posted; after the first of five
        // is posted it is still there.
        TwitterServer.Batch batch = server.batch("capcorner");
        assertEquals(5, batch.tweets.size());
        assertEquals(600, batch.frequency);
        // A batch's first tweet is posted at once, so it is already the newest on the timeline.
        assertEquals(batch.tweets.get(0), server.account("capcorner").tweets.get(0));

        // While that batch is pending, the service answers busy for this account, and the app must
        // show the unfinished-request toast.
        view(R.id.post_curr_tweet).performClick();
        assertToast("Failed! TweetBot has not finished your last request!");
    }

    @Test
    public void infoItemOpensHowToUseDialog() throws Exception {
        // clickMenuItem goes through onOptionsItemSelected, which passes the info item to
        // handleInfoClick.
        shadowOf(activity).clickMenuItem(R.id.info);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.how_to_use), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.info_message), shadowOf(dialog).getMessage().toString());
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dialog_button), button.getText().toString());
        button.performClick();
        // The dismissal may be posted to the looper, so it is waited for.
        assertTrue(Phone.waitFor(() -> !dialog.isShowing()));
    }
}
