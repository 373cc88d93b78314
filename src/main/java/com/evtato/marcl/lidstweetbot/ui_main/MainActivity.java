/*
 * Drives a screen that looks up a Twitter account, builds a Markov chain from its recent tweets
 * and shows one generated tweet. It also lets a logged-in user send that tweet, or a batch of
 * newly generated ones, to a posting service. A search either reuses a cached
 * FetchTweetsNetworkResult or runs performNetworkCall on an IO thread and hands the result to
 * setTweetText on the main thread. The login callback stores the session credentials in postData
 * and sets isLoggedIn, which refreshAutomateButtonStatus and onClick both check. onClick builds a
 * JSON payload, and HttpPostAsyncTask posts it and maps the reply to a status code that becomes a
 * toast.
 */
package com.evtato.marcl.lidstweetbot.ui_main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evtato.marcl.lidstweetbot.R;
import com.evtato.marcl.lidstweetbot.builder_utils.CustomTwitterBuilder;
import com.evtato.marcl.lidstweetbot.data_utils.DataCache;
import com.evtato.marcl.lidstweetbot.markov.CustomMarkovChain;
import com.evtato.marcl.lidstweetbot.models.FetchTweetsNetworkResult;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Paging;

/**
 * Main activity for this project
 */
public class MainActivity extends MainBaseActivity implements View.OnClickListener {
    EditText searchEditText;
    Button searchButton;
    Toolbar toolbar;
    ImageView profileImage;
    TextView nameText, userName;
    CardView frame;
    TwitterLoginButton loginButton;
    TextView loggedInAsText;
    TextView generatedText;
    /**
     * Built once in initViews; every subscription runs the callable again, so each search makes a
     * fresh network call with the text in the box at that moment.
     */
    Observable<FetchTweetsNetworkResult> mTweetCallObservable;
    /**
     * Null until the first search result is shown, and replaced by a new chain for each result;
     * onClick refuses to post while it is null.
     */
    CustomMarkovChain markovChain;
    /**
     * Filled only by the login success callback, with the keys "token", "secret" and "username";
     * onClick copies these into every outgoing payload.
     */
    Map<String, String> postData;
    Button postCurrTweet;
    Button automateTweet;
    ImageView iconsImage;
    ImageView logoImage;
    /**
     * Set to true on login success and never reset here; it decides whether the post and automate
     * buttons are enabled and listened to.
     */
    boolean isLoggedIn = false;
    LinearLayout automateInfoContainer;
    RadioGroup automateFrequencyTweets;
    RadioGroup automateNumTweets;
    Button confirmAutomate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Twitter Kit must be initialised before the layout is inflated, because the layout holds
        // the TwitterLoginButton.
        Twitter.initialize(this);
        setContentView(R.layout.activity_main);
        initViews();
        // The toolbar field is only assigned inside initViews, so this call must come after it.
        setSupportActionBar(toolbar);
    }

    /**
     * Initialize all of the views found in the activity_main.xml layout file
     */
    private void initViews() {
        searchEditText = (EditText) findViewById(R.id.search_edit_text);
        searchButton = (Button) findViewById(R.id.search_button);
        profileImage = (ImageView) findViewById(R.id.profile_pic);
        generatedText = (TextView) findViewById(R.id.generated_text);
        nameText = (TextView) findViewById(R.id.name_view);
        userName = (TextView) findViewById(R.id.user_name);
        frame = (CardView) findViewById(R.id.frame);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        iconsImage = (ImageView) findViewById(R.id.icons_image);
        logoImage = (ImageView) findViewById(R.id.logo_image);
        postCurrTweet = (Button) findViewById(R.id.post_curr_tweet);
        automateTweet = (Button) findViewById(R.id.automate_tweet);
        Picasso.with(this).load(R.drawable.rsz_final_icon).into(logoImage);
        loggedInAsText = (TextView) findViewById(R.id.logged_in_as_id);
        automateInfoContainer = (LinearLayout) findViewById(R.id.automate_info_container);
        automateFrequencyTweets = (RadioGroup) findViewById(R.id.frequency_of_tweets);
        automateNumTweets = (RadioGroup) findViewById(R.id.number_of_tweets);
        confirmAutomate = (Button) findViewById(R.id.confirm_automate);
        loginButton = (TwitterLoginButton) findViewById(R.id.login_button);
        // On success the credentials are read from the session manager's active session rather
        // than from the result argument, then the login button is swapped for the "Logged in as"
        // label.
        loginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
                TwitterSession session = TwitterCore.getInstance().getSessionManager()
                        .getActiveSession();
                TwitterAuthToken authToken = session.getAuthToken();
                String token = authToken.token;
                String secret = authToken.secret;
                postData = new HashMap<>();
                postData.put("token", token);
                postData.put("secret", secret);
                postData.put("username", session.getUserName());
                isLoggedIn = true;
                loginButton.setVisibility(View.GONE);
                loggedInAsText.setVisibility(View.VISIBLE);
                loggedInAsText.setText("Logged in as: " + session.getUserName());
                // Enables the post and automate buttons; they stay hidden until a profile image
                // has loaded, because only showAutomateButtons makes them visible.
                refreshAutomateButtonStatus();
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });

        // fromCallable defers the work, so nothing runs until the search button subscribes; the
        // callable passes the raw box text, not the cleaned cache key.
        mTweetCallObservable = Observable.fromCallable(new Callable<FetchTweetsNetworkResult>() {
            @Override
            public FetchTweetsNetworkResult call() throws Exception {
                return performNetworkCall(searchEditText.getText().toString());
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cache key keeps only ASCII letters and digits, lowercased, so "@Some_User"
                // and "someuser" share the same entry.
                String userName = searchEditText.getText().toString().replaceAll("[^A-Za-z0-9]", "").toLowerCase();
                if (DataCache.getInstance().getCache().containsKey(userName)) {
                    // A cache hit skips the network and the progress dialog entirely and redraws
                    // the views from the stored result.
                    setTweetText(DataCache.getInstance().getCache().get(userName));
                } else {
                    // The fetch runs on the IO scheduler and the observer callbacks run on the
                    // main thread, so the views can be touched in onNext.
                    mTweetCallObservable.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<FetchTweetsNetworkResult>() {
                                @Override
                                public void onSubscribe(@NonNull Disposable d) {
                                    // The dialog shows as soon as the subscription starts; both
                                    // onError and onComplete hide it, so it closes whether the
                                    // call ends normally or throws.
                                    showProgressDialog("One moment", "Generating Tweets...");
                                }

                                @Override
                                public void onNext(@NonNull FetchTweetsNetworkResult fetchTweetsNetworkResult) {
                                    if (fetchTweetsNetworkResult.getResultStatus() == FetchTweetsNetworkResult.resultStatus.SUCCESS) {
                                        // Results are cached under the normalised key used in
                                        // the lookup above.
                                        DataCache.getInstance().cache(userName, fetchTweetsNetworkResult);
                                        setTweetText(fetchTweetsNetworkResult);
                                    } else {
                                        // A failed result is not cached, so the next search for
                                        // the same name tries the network again.
                                        Toast.makeText(MainActivity.this, fetchTweetsNetworkResult.getError(), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(@NonNull Throwable e) {
                                    hideProgressDialog();
                                }

                                @Override
                                public void onComplete() {
                                    hideProgressDialog();
                                }
                            });
                }
            }
        });
    }

    /**
     * Performs that network call to retrieve the information of the user specified in the edit text box
     *
     * @return A FetchTweetsNetworkResult object if it is successful, else it returns an FetchTweetsNetworkResult
     * with error being set.
     */
    private FetchTweetsNetworkResult performNetworkCall(String userNameAt) {
        // Every path returns this object; the status is set to SUCCESS only after every call in
        // the try block has completed.
        FetchTweetsNetworkResult result = new FetchTweetsNetworkResult();
        try {
            twitter4j.Twitter twitter = CustomTwitterBuilder.getSingleTonInstance().getTwitter();
            // The image URL and display name come from showUser lookups on the name as typed; a
            // missing account throws and lands in the catch below.
            result.setImageURL(twitter.showUser(userNameAt).getOriginalProfileImageURL());
            result.setName(twitter.showUser(userNameAt).getName());
            result.setUserName(userNameAt);
            ArrayList<twitter4j.Status> statuses = new ArrayList<>();
            // Pages 1 to 9 are requested at 100 statuses each, so at most 900 statuses are
            // collected.
            int page = 1;
            while (page < 10) {
                int size = statuses.size();
                Paging paging = new Paging(page++, 100);
                statuses.addAll(twitter.getUserTimeline(userNameAt, paging));
                // Stops as soon as a page adds nothing; for example pages giving 100, 40 and then
                // 0 statuses end the loop after page 3 with 140 statuses.
                if (statuses.size() == size) {
                    break;
                }
            }
            result.setListOfStatus(statuses);
            result.setResultCallStatus(FetchTweetsNetworkResult.resultStatus.SUCCESS);
            return result;
        } catch (twitter4j.TwitterException te) {
            result.setError(te);
            result.setResultCallStatus(FetchTweetsNetworkResult.resultStatus.FAILURE);
        } catch (Exception e) {
            result.setResultCallStatus(FetchTweetsNetworkResult.resultStatus.FAILURE);
            result.setError(e);
        }
        return result;
    }

    /**
     * Set the views to the information retrieved from the successful network call
     *
     * @param fetchTweetsNetworkResult An object that contains all the information to be set in the views
     */
    private void setTweetText(FetchTweetsNetworkResult fetchTweetsNetworkResult) {
        frame.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.GONE);
        // A fresh chain is built from every fetched status, so text from an earlier search never
        // mixes into this one.
        markovChain = new CustomMarkovChain();
        for (twitter4j.Status status : fetchTweetsNetworkResult.getListOfStatus()) {
            markovChain.addSentence(status.getText());
        }
        // The icons image and the automate buttons appear only when the profile picture loads; on
        // a load error they stay as they were.
        Picasso.with(this).load(fetchTweetsNetworkResult.getImageURL()).into(profileImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // The left padding equals the profile image width, so the icons are drawn to the
                // right of the picture.
                iconsImage.setPadding(profileImage.getWidth(), 0, 0, 0);
                Picasso.with(MainActivity.this).load(R.drawable.twitter_icons).into(iconsImage);
                showAutomateButtons();
            }

            @Override
            public void onError() {
            }
        });
        // The generated sentence is what the post-current-tweet button later sends, read back from
        // this view.
        generatedText.setText(markovChain.generateSentence());
        nameText.setText(fetchTweetsNetworkResult.getName());
        userName.setText(fetchTweetsNetworkResult.getUserNameAt());
    }

    /**
     * Called only from the profile image load callback, so the buttons first appear after a result
     * is shown.
     */
    private void showAutomateButtons() {
        postCurrTweet.setVisibility(View.VISIBLE);
        automateTweet.setVisibility(View.VISIBLE);
        refreshAutomateButtonStatus();
    }

    /**
     * Listeners are attached only on the logged-in branch; while logged out the buttons are
     * disabled, given a fixed colour and the automate options are hidden.
     */
    private void refreshAutomateButtonStatus() {
        if(!isLoggedIn) {
            postCurrTweet.setEnabled(false);
            automateTweet.setEnabled(false);
            postCurrTweet.setBackgroundColor(Color.parseColor("#d3d3d3"));
            automateTweet.setBackgroundColor(Color.parseColor("#d3d3d3"));
            automateInfoContainer.setVisibility(View.GONE);
        } else {
            postCurrTweet.setEnabled(true);
            automateTweet.setEnabled(true);
            postCurrTweet.setBackgroundColor(Color.parseColor("#00ace6"));
            automateTweet.setBackgroundColor(Color.parseColor("#00ace6"));
            // The activity itself is the listener for all three buttons, and onClick tells them
            // apart by view id.
            postCurrTweet.setOnClickListener(this);
            automateTweet.setOnClickListener(this);
            confirmAutomate.setOnClickListener(this);
        }
    }

    @Override
    protected void handleInfoClick() {
        // Shows the how-to-use text in a dialog whose single positive button just closes it.
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle(getString(R.string.how_to_use));
        alertDialog.setMessage(getString(R.string.info_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Once the user logs in, login button will pass the data back to the main activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on to the login button is what makes its success or failure callback
        // run after the Twitter login screen returns.
        loginButton.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle click events for post current tweet and automate tweets
     */
    @Override
    public void onClick(View view) {
        // Every button goes through this check: posting needs stored token and secret, a completed
        // login and a chain built from a search.
        if (postData == null || !postData.containsKey("secret") || !postData.containsKey("token") || !isLoggedIn || markovChain == null) {
            Toast.makeText(MainActivity.this, "Failed to authenticate as user! Please log in and try again.", Toast.LENGTH_LONG).show();
        } else {
            if (view.getId() == R.id.confirm_automate) {
                JSONObject obj = new JSONObject();
                JSONArray toPost = new JSONArray();
                // The count is looked up again on each pass; for example with ten_tweets checked
                // the loop adds 10 generated sentences, and with nothing checked the lookup gives
                // 0 and the array stays empty.
                for (int i = 0; i < getNumberFromRadio(automateNumTweets.getCheckedRadioButtonId()); i++) {
                    toPost.put(markovChain.generateSentence());
                }
                try {
                    obj.put("token", postData.get("token"));
                    obj.put("secret", postData.get("secret"));
                    obj.put("tweets", toPost);
                    obj.put("username", postData.get("username"));
                    // Frequency is sent in seconds, for example 1800 for the thirty-minute option.
                    obj.put("frequency", getNumberFromRadio(automateFrequencyTweets.getCheckedRadioButtonId()));
                } catch (JSONException e) {
                    // A failed put is only logged, and the task still runs with whatever fields
                    // were added.
                    e.printStackTrace();
                }
                HttpPostAsyncTask task = new HttpPostAsyncTask(obj);
                automateInfoContainer.setVisibility(View.GONE);
                // The target URL is read from the system property "postservice.url", with a
                // built-in default when it is not set.
                task.execute(new String[]{System.getProperty("postservice.url", "https://postservice.example/start")});
            } else if (view.getId() == R.id.post_curr_tweet) {
                JSONObject obj = new JSONObject();
                JSONArray toPost = new JSONArray();
                // Sends the sentence currently on screen rather than a new one, with a fixed
                // frequency of 1.
                toPost.put(generatedText.getText().toString());
                try {
                    obj.put("token", postData.get("token"));
                    obj.put("secret", postData.get("secret"));
                    obj.put("tweets", toPost);
                    obj.put("username", postData.get("username"));
                    obj.put("frequency", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpPostAsyncTask task = new HttpPostAsyncTask(obj);
                task.execute(new String[]{System.getProperty("postservice.url", "https://postservice.example/start")});
            } else if (view.getId() == R.id.automate_tweet) {
                // The automate button only toggles the options panel; sending happens when confirm
                // is pressed.
                if (automateInfoContainer.getVisibility() == View.VISIBLE) {
                    automateInfoContainer.setVisibility(View.GONE);
                } else {
                    automateInfoContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Determine what the user selected for posting schedule
     *
     * @return The delay in seconds
     */
    private int getNumberFromRadio(int id) {
        // Handles both radio groups: frequency ids map to seconds, count ids to a number of
        // tweets, and any other id, including -1 when nothing is checked, gives 0.
        switch(id) {
            case R.id.five_min:
                return 5 * 60;
            case R.id.ten_min:
                return 10 * 60;

            case R.id.thirty_min:
                return 30 * 60;

            case R.id.hour:
                return 60 * 60;

            case R.id.five_tweets:
                return 5;

            case R.id.ten_tweets:
                return 10;

            case R.id.twenty_five_tweets:
                return 25;

            case R.id.fifty_tweets:
                return 50;

            case R.id.hundred_tweets:
                return 100;

            default:
                return 0;
        }
    }

    /**
     * Inner, not static, class so onPostExecute can show toasts on the activity and read the
     * frequency radio group.
     */
    public class HttpPostAsyncTask extends AsyncTask<String, Void, Integer> {
        JSONObject postData;

        /**
         * A null argument leaves the field null, which makes doInBackground send the request
         * without a body.
         */
        public HttpPostAsyncTask(JSONObject postData) {
            if (postData != null) {
                this.postData = postData;
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Authorization", "someAuthString");

                if (postData != null) {
                    // The body must be written and the writer closed before getResponseCode, which
                    // sends the request and waits for the reply.
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.write(postData.toString());
                    writer.close();
                }

                int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // parse stream
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder responseOutput = new StringBuilder();
                    String line = "";
                    while((line = br.readLine()) != null ) {
                        responseOutput.append(line);
                    }
                    br.close();
                    // Only the exact body "success", with line breaks removed by the read loop,
                    // counts as accepted.
                    if (responseOutput.toString().equals("success")) {
                        // A tweets array longer than one marks an automated batch; for example
                        // five tweets give 4 and the single current tweet gives 0. A missing
                        // tweets key throws and gives 3.
                        if(this.postData.getJSONArray("tweets") != null && this.postData.getJSONArray("tweets").length() > 1) {
                            return 4;
                        } else {
                            return 0;
                        }
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            } catch (Exception e) {
                return 3;
            } finally {
                // Runs on every return and exception path, so the connection is always released.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);
            // Maps each code from doInBackground to a toast; a code outside 0 to 4 shows nothing.
            if (i == null) {
                Toast.makeText(MainActivity.this, "Failed! An unknown error has occurred!", Toast.LENGTH_LONG).show();
            } else if (i == 0) {
                Toast.makeText(MainActivity.this, "Success! TweetBot is posting this Tweet to your Twitter account!", Toast.LENGTH_LONG).show();
            } else if (i == 1) {
                Toast.makeText(MainActivity.this, "Failed! TweetBot has not finished your last request!", Toast.LENGTH_LONG).show();
            } else if (i == 2) {
                Toast.makeText(MainActivity.this, "Failed! TweetBot has ran into a server error! Please try again later.", Toast.LENGTH_LONG).show();
            } else if (i == 3) {
                Toast.makeText(MainActivity.this, "Failed! Please check your internet access and try again!", Toast.LENGTH_LONG).show();
            } else if (i == 4) {
                // The frequency is read from the radio group when the reply arrives, converted
                // from seconds to whole minutes, for example 3600 / 60 = 60.
                Toast.makeText(MainActivity.this, "Success! TweetBot will generate a new tweet every " + String.valueOf(getNumberFromRadio(automateFrequencyTweets.getCheckedRadioButtonId()) / 60) + " minutes and post it to your account!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
