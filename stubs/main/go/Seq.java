// Stand-in for go.Seq, the runtime of the generated `installer` bindings (outside code, not in this
// project). It loads no native library and counts no references: the native side of `installer` is
// itself a stand-in (stubs/test/stub), so only the members that the bindings call are here.
package go;

public final class Seq {
	private Seq() {}

	/** An object that stands for one on the native side, known there by its refnum. */
	public interface Proxy {
		int incRefnum();
	}

	public static void touch() {}

	public static void incGoRef(int refnum, Proxy obj) {}

	public static void trackGoRef(int refnum, Proxy obj) {}
}
