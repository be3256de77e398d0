/*
 * Checks the Native routines against results known in advance. Key derivation is compared with the
 * JDK's PBKDF2 with HMAC-SHA1, and the blur is tested on images whose output can be worked out by
 * hand.
 */
package lt.dranoro;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {

	@Test
	public void pbkdf2MatchesJavaxCrypto() throws Exception {
		// A non-ASCII password checks that both sides encode characters the same way. The key
		// length is given in bits: 20 bytes times 8.
		byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec("pässword".toCharArray(), "salt".getBytes("UTF-8"), 1000, 20 * 8)).getEncoded();
		assertArrayEquals(expected, Native.pbkdf2("pässword", "salt", 1000, 20));
	}

	@Test
	public void blurSpreadsALineOverTheRadiusAndKeepsOneColour() {
		Bitmap src = Bitmap.createBitmap(9, 3, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLACK);
		for (int y = 0; y < 3; y++) {
			src.setPixel(4, y, Color.rgb(250, 250, 250));
		}
		Bitmap dst = Bitmap.createBitmap(9, 3, Bitmap.Config.ARGB_8888);
		Native.applyBlur(src, dst, 2);
		for (int x = 0; x < 9; x++) {
			// Radius 2 averages five columns. The single bright column of 250 spreads as 250 / 5 =
			// 50 over columns 2 to 6, and the other columns stay 0.
			int expected = Math.abs(x - 4) <= 2 ? 50 : 0;
			assertEquals("x=" + x, Color.argb(255, expected, expected, expected), dst.getPixel(x, 1));
		}

		// An image of one colour must come out unchanged, here at radius 3.
		src.eraseColor(Color.rgb(10, 20, 30));
		Native.applyBlur(src, dst, 3);
		for (int x = 0; x < 9; x++) {
			assertEquals(Color.rgb(10, 20, 30), dst.getPixel(x, 0));
		}
	}
}
