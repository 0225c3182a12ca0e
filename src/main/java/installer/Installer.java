package installer;

import go.Seq;

/** <p>Fetch a version, verify its checksums, and extract it.</p> */
@SuppressWarnings({"RedundantCast"})
public abstract class Installer {
	static {
		// The native library must be loaded before _init runs, or calling the native method throws
		// UnsatisfiedLinkError.
		Seq.touch(); // for loading the native library
		_init();
	}

	// Every method here is static, so instances are never needed.
	private Installer() {} // uninstantiable

	// touch is called to initialize this package
	public static void touch() {}

	private static native void _init();

	public static final String Host = "https://channels-dvr.s3.amazonaws.com";

	/**
	 * downloadVersion downloads the given version and extracts it to the
	 * output dir.
	 *
	 * @param c is the VersionInfo to download
	 * @param path is the destination folder
	 * @throws Exception
	 */
	public static native void downloadVersion(VersionInfo c, String path) throws Exception;
	
	/**
	 * fetchLatest fetches information about the latest release of
	 * Channels.
	 */
	public static native VersionInfo fetchLatest() throws Exception;
	
	/**
	 * fetchPrerelease fetches information about the pre-release version of
	 * Channels.
	 */
	public static native VersionInfo fetchPrerelease() throws Exception;
	
	/**
	 * fetchVersion fetches information about a specific version.
	 *
	 * @param version is the version tag to download
	 * @param host is the build server to download the files from
	 */
	public static native VersionInfo fetchVersion(String version, String host) throws Exception;
	
	/**
	 * makeData creates folders necessary for an installation
	 *
	 * @param path is the folder to create
	 */
	public static native void makeData(String path);
	
	/**
	 * makeLatest marks a channels folder with the given version as the latest
	 * version.
	 *
	 * @param path is the folder to mark
	 * @param version is the version to mark as the latest version
	 *
	 */
	public static native void makeLatest(String path, String version) throws Exception;
	
	/**
	 * makeShortcuts creates shortcuts in a channels folder.
	 *
	 * @param path is the channels folder to create shortcuts in
	 *
	 */
	public static native void makeShortcuts(String path) throws Exception;
	
	/**
	 * setAutoRun toggles auto run.
	 *
	 * @param enabled is whether or not auto run is enabled
	 */
	public static native void setAutoRun(boolean enabled);
	
	/**
	 * setBuild sets the build information
	 *
	 * @param os is the operating system of the build to use
	 * @param arch is the architecture of the build to use
	 */
	public static native void setBuild(String os, String arch);
	
	/**
	 * setProgress sets the progress callback
	 *
	 * @param cb is the callback object
	 */
	public static native void setProgress(Progress cb);
	
	/**
	 * setUserAgent lets you set the user agent for the installer
	 *
	 * @param userAgent is the HTTP user agent string
	 */
	public static native void setUserAgent(String userAgent);
	
	/**
	 * verifyChecksums verifies the checksums of a Channels installation.
	 *
	 * @param dir is the folder containing the installation files
	 * @param version is the version whose files are verified
	 *
	 */
	public static native void verifyChecksums(String dir, String version) throws Exception;
	// Wraps a native-side Progress object, identified by refnum, so native code can hand it to
	// Java as a Progress.
	private static final class proxyProgress implements Seq.Proxy, Progress {
		private final int refnum;
	
		/**
		 * The reference count is raised before the refnum is returned, so the native object stays
		 * alive while the refnum is passed on.
		 */
		@Override public final int incRefnum() {
		    Seq.incGoRef(refnum, this);
		    return refnum;
		}
	
		/**
		 * Registers this wrapper against refnum so the native object is tracked for this wrapper's
		 * lifetime.
		 */
		proxyProgress(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
		/**
		 * Forwards each call to the native object behind refnum.
		 */
		@Override public native void onProgress(String what, long done, long total);
	}
	
}
