package installer;

/**
 * Progress is a callback for installer progress
 */
public interface Progress {
	/**
	 * Reports progress for the step named by what, as done out of total.
	 */
	public abstract void onProgress(String what, long done, long total);
}
