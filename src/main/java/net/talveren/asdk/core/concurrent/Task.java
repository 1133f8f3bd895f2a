package net.talveren.asdk.core.concurrent;

/**
 * Work with a main-thread start and end around a background part.
 */
public abstract class Task<Params, Progress, Result> {

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }
}
