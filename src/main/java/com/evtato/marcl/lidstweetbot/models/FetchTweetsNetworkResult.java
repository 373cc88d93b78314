/*
 * Carries the outcome of fetching a user's tweets: display name, user name, image URL, the fetched
 * statuses, and a status flag or an error. A new result starts as FAILURE with an empty status
 * list, so the caller must mark it SUCCESS explicitly. setError stores the failure along with a
 * status code, and getError turns that code into a message for the user.
 */
package com.evtato.marcl.lidstweetbot.models;

import java.util.ArrayList;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;

public class FetchTweetsNetworkResult {

    private String name;
    private String userName;
    private ArrayList<Status> listOfStatus;
    /**
     * Stays 0 until setError runs; -1 marks a failure that is not a TwitterException, and any
     * other value is the code the TwitterException reported.
     */
    private int statusCode;
    private Exception error;
    private String imageURL;
    private resultStatus resultCallStatus;

    public FetchTweetsNetworkResult() {
        resultCallStatus = resultStatus.FAILURE;
        error = null;
        listOfStatus = new ArrayList<Status>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNameAt() {
        return " @" + userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Appends to the current list instead of replacing it, so two calls add both batches together.
     */
    public void setListOfStatus(ResponseList<Status> statuses) {
        for (Status status : statuses) {
            listOfStatus.add(status);
        }
    }

    /**
     * Stores the caller's list itself instead of copying it, so later changes from either side
     * show up in both.
     */
    public void setListOfStatus(ArrayList<Status> statuses) {
        listOfStatus = statuses;
    }

    public ArrayList<Status> getListOfStatus() {
        return listOfStatus;
    }

    public resultStatus getResultStatus() {
        return resultCallStatus;
    }

    public void setResultCallStatus(resultStatus status) {
        resultCallStatus = status;
    }

    /**
     * Maps the stored code to a message; 420 and 429 share the same busy message, and a code that
     * was never set (0) or is not listed gets the generic message.
     */
    public String getError() {

        String errorMessage= "";
        switch (statusCode) {
            case -1: {
                errorMessage = "Error: Please check your internet connection and try again"; break;
            }
            case 400: {
                errorMessage = "Error: Bad Request"; break;
            }
            case 401: {
                errorMessage = "Error: Missing or incorrect authentication credentials"; break;
            }
            case 403: {
                errorMessage = "Error: Forbidden Access"; break;
            }
            case 404: {
                errorMessage = "Error: User does not exist"; break;
            }
            case 406: {
                errorMessage = "Error: Invalid Format"; break;
            }
            case 410: {
                errorMessage = "Error: Invalid endpoint"; break;
            }
            case 420:
            case 429: {
                errorMessage = "Error: Servers busy. Please try again later"; break;
            }
            case 500: {
                errorMessage = "Error: Internal Server Error"; break;
            }
            case 502: {
                errorMessage = "Error: Bad Gateway (Twitter may be down)"; break;
            }
            case 503: {
                errorMessage = "Error: Servers overloaded"; break;
            }
            case 504: {
                errorMessage = "Error: Gateway Timeout"; break;
            }
            default: {
                errorMessage = "Error! Please try again later"; break;
            }
        }
        return errorMessage;
    }

    /**
     * Java picks this overload when the argument's static type is TwitterException, so the
     * reported code decides the message; for example, 404 gives the user-does-not-exist text.
     */
    public void setError(TwitterException e) {

        error = e;
        statusCode = e.getStatusCode();
    }

    /**
     * Any other exception, including a TwitterException whose static type is Exception, sets code
     * -1, which gives the check-your-connection message.
     */
    public void setError(Exception e) {

        error = e;
        statusCode = -1;
    }

    public enum resultStatus {
        SUCCESS, FAILURE
    }
}
