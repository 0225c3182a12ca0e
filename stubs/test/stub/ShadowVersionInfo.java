// Stand-in for the native side of installer.VersionInfo (the bound installer library, outside code):
// a Robolectric shadow that keeps the fields of each instance that the app and ShadowInstaller use.
package stub;

import installer.VersionInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VersionInfo.class)
public class ShadowVersionInfo {
	private String version;
	private String host;

	@Implementation
	protected String getVersion() {
		return version;
	}

	@Implementation
	protected void setVersion(String v) {
		version = v;
	}

	@Implementation
	protected String getHost() {
		return host;
	}

	@Implementation
	protected void setHost(String v) {
		host = v;
	}

	/** fetchLatest, the one source of instances, gives releases only. */
	@Implementation
	protected boolean getPrerelease() {
		return false;
	}
}
