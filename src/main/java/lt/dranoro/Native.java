package lt.dranoro;

import android.graphics.Bitmap;

public class Native {

	static {
		// Loads the dranoro native library when the class is first used. Both native methods below
		// depend on it.
		System.loadLibrary("dranoro");
	}

	public static native byte[] pbkdf2(String s, String salt, int count, int keyLength);

	public static native void applyBlur(Bitmap src, Bitmap dst, int radius);
}
