/*
 * Loads a native library once per class and declares native methods whose implementations must
 * come from that library, so every constructor call precedes their use.
 */
package welroren.windows;

import java.io.IOException;

import welroren.secsignerext.bq;

public class WinTools
{
	/**
	 * Set only after a successful load, so a failed load is retried by the next constructor.
	 */
	private static boolean loaded = false;
	public native long regOpenKeyEx(long hKey, String subKey, long samDesired) throws IOException;
	public native void regCloseKey(long hKey) throws IOException;
	public native String regQueryValueEx(long hKey, String val) throws IOException;

	public WinTools(String libraryPath) throws IOException {
	    new bq();  // created only for its constructor's side effects
		if (!loaded) {
			try {
				System.load(libraryPath);
				loaded = true;
			}
			// Do not catch ThreadDeath
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable ex) {
				// Any other error, such as UnsatisfiedLinkError for a bad path, becomes an
				// IOException.
				throw new IOException("Cannot load DLL: " + ex.toString());
			}			
		}
	}
}
