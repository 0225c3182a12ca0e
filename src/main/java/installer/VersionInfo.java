/*
 * Java-side proxy for a version record held by the native Go library, where each instance keeps a
 * reference number registered with Seq, and every field read or write crosses into native code.
 * Equality, hashing and printing are all built from the three native getters.
 */
package installer;

import go.Seq;

import java.util.Arrays;

/**
 * VersionInfo describes a version of Channels
 */
@SuppressWarnings({"RedundantCast"})
public final class VersionInfo implements Seq.Proxy {
	static {
		// Touching Installer runs its static initializer, which loads the native library and calls
		// _init before any native method here can run.
		Installer.touch();
	}

	@Override public final int incRefnum() {
	    Seq.incGoRef(refnum, this);
	    return refnum;
	}

	private final int refnum;

	// Wraps an already existing native object by its reference number; trackGoRef ties this proxy
	// to it.
	VersionInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	/** Creates a new instance of VersionInfo using the null constructor. */
	public VersionInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	private static native int __New();
	
	/**
	 * download this version from host
	 */
	public final native String getHost();
	public final native void setHost(String v);
	
	/**
	 * is this a prerelease version?
	 */
	public final native boolean getPrerelease();
	public final native void setPrerelease(boolean v);
	
	public final native String getVersion();
	public final native void setVersion(String v);
	
	// Compares current native field values, not reference numbers, so two proxies match when
	// Version, Host and Prerelease agree; a null string matches only null.
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof VersionInfo)) {
			return false;
		}
		VersionInfo that = (VersionInfo)o;
		java.lang.String thisVersion = this.getVersion();
		java.lang.String thatVersion = that.getVersion();
		if (thisVersion == null) {
			if (thatVersion != null)
				return false;
		} else if (!thisVersion.equals(thatVersion))
			return false;
		java.lang.String thisHost = this.getHost();
		java.lang.String thatHost = that.getHost();
		if (thisHost == null) {
			if (thatHost != null)
				return false;
		} else if (!thisHost.equals(thatHost))
			return false;
		return this.getPrerelease() == that.getPrerelease();
	}
	
	@Override public int hashCode() {
		// Hashes the same three fields equals compares, keeping equal objects' hashes equal.
		return Arrays.hashCode(new Object[] {getVersion(), getHost(), getPrerelease()});
	}
	
	// Each field is followed by a comma, giving for example
	// VersionInfo{Version:1.0,Host:h,Prerelease:false,}.
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("VersionInfo").append("{");
		b.append("Version:").append(getVersion()).append(",");
		b.append("Host:").append(getHost()).append(",");
		b.append("Prerelease:").append(getPrerelease()).append(",");
		return b.append("}").toString();
	}
}
