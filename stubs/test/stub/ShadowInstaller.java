// Stand-in for the native side of the `installer` bindings (the bound installer library, outside
// code): Robolectric shadows of the native methods of installer.Installer that the app calls. They do
// the work with the JDK against the release host that the system property installer.host names
// (Installer.Host when unset), laid out as the stand-in release host serves it (ReleaseHost):
// <host>/latest holds the latest version, <host>/<version>/<os>-<arch>/ that build's files and
// their SHA-256 list, SHA256SUMS.
package stub;

import installer.Installer;
import installer.Progress;
import installer.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Installer.class)
public class ShadowInstaller {
	static final String SUMS = "SHA256SUMS";

	private static String userAgent;
	private static String build;
	private static Progress progress;

	@Implementation
	protected static void setUserAgent(String userAgent) {
		ShadowInstaller.userAgent = userAgent;
	}

	@Implementation
	protected static void setBuild(String os, String arch) {
		build = os + "-" + arch;
	}

	@Implementation
	protected static void setProgress(Progress cb) {
		progress = cb;
	}

	@Implementation
	protected static VersionInfo fetchLatest() throws Exception {
		String host = System.getProperty("installer.host", Installer.Host);
		VersionInfo v = new VersionInfo();
		try (InputStream in = open(host + "/latest").getInputStream()) {
			v.setVersion(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		}
		v.setHost(host);
		return v;
	}

	/** Fetches the SHA-256 list of the version's build, then each file that it names, runnable. */
	@Implementation
	protected static void downloadVersion(VersionInfo c, String path) throws Exception {
		String url = c.getHost() + "/" + c.getVersion() + "/" + build + "/";
		Path dir = Files.createDirectories(Paths.get(path, c.getVersion()));
		download(url + SUMS, dir.resolve(SUMS));
		for (String line : Files.readAllLines(dir.resolve(SUMS))) {
			Path file = dir.resolve(line.split("\\s+", 2)[1]);
			download(url + file.getFileName(), file);
			file.toFile().setExecutable(true);
		}
	}

	/** Every file of <dir>/<version>/ that its SHA256SUMS names must match. */
	@Implementation
	protected static void verifyChecksums(String dir, String version) throws Exception {
		Path root = Paths.get(dir, version);
		for (String line : Files.readAllLines(root.resolve(SUMS))) {
			String[] sum = line.split("\\s+", 2);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(root.resolve(sum[1])));
			if (!HexFormat.of().formatHex(digest).equalsIgnoreCase(sum[0])) {
				throw new Exception("checksum mismatch: " + sum[1]);
			}
		}
	}

	@Implementation
	protected static void makeLatest(String path, String version) throws Exception {
		Path latest = Paths.get(path, "latest");
		Files.deleteIfExists(latest);
		Files.createSymbolicLink(latest, Paths.get(version));
	}

	@Implementation
	protected static void makeData(String path) {
		new File(path, "data").mkdirs();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("User-Agent", userAgent);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(url + ": HTTP " + conn.getResponseCode());
		}
		return conn;
	}

	/** One step of the download: reports onProgress(what, done, total), done == total at its end. */
	private static void download(String url, Path to) throws IOException {
		HttpURLConnection conn = open(url);
		long total = conn.getContentLengthLong();
		String what = to.getFileName().toString();
		progress.onProgress("downloading " + url, 0, total);
		try (InputStream in = conn.getInputStream(); OutputStream out = Files.newOutputStream(to)) {
			byte[] buf = new byte[8192];
			long done = 0;
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
				done += n;
				if (done < total) {
					progress.onProgress(what, done, total);
				}
			}
			progress.onProgress(what, done, done);
		}
	}
}
