package tasks;

/**
 * A unit of work on its own thread. Subclasses put the work in one of the hooks that run() calls
 * (the files name it differently); callers start it with start(), startTask() or execute().
 */
public class BackgroundTask extends Thread
{
	@Override
	public void run()
	{
		execute();
		doInBackground();
		doWork();
		work();
		runInBackground();
		runTask();
		postOnUiThread();
	}

	public void startTask() { start(); }

	/**
	 * Called by a caller, starts the task; called by run() on the task's own thread, it is the work
	 * of the subclasses that override it.
	 */
	public void execute()
	{
		if (currentThread() != this) start();
	}

	public void doInBackground() { }

	public void doWork() { }

	public void work() { }

	public void runInBackground() { }

	public void runTask() { }

	public void postOnUiThread() { }
}
