package com.galrirex.ibigdan.util;

/**
 * The app's background task base: Android's AsyncTask, run on its serial executor.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
