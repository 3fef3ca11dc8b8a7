package evvero.mobile.core;

import android.os.AsyncTask;

/**
 * AsyncTask run on the thread pool, so that polling requests don't queue behind each other;
 * onPostExecute runs on the main looper whatever thread started the task.
 */
public abstract class SDAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeTask(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
