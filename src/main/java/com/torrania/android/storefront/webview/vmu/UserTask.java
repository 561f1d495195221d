package com.torrania.android.storefront.webview.vmu;

import android.os.AsyncTask;

/**
 * A task that runs in the background and hands its result to the UI thread:
 * the framework's AsyncTask under the name that the activity uses.
 */
public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
