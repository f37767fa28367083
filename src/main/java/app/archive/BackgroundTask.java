/*
 * Runs a subclass's run method on a new thread, setting running before the thread starts so that
 * isRunning and awaitFinish already see it.
 */
package app.archive;

public abstract class BackgroundTask implements Runnable
{
	protected boolean running;
	private Thread thread;

	public final void start()
	{
		this.running = true;

		// this will call run()
		this.thread = new Thread(this, "ExtThread/Task");
		this.thread.start();
	}

	public final boolean isRunning()
	{
		return running;
	}

	public final void awaitFinish() throws InterruptedException
	{
		if (this.running && thread != null)
			this.thread.join();
	}
}
