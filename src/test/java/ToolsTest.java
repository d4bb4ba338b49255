/*
 * Checks the command-line entry points and helpers. It covers CVSS scoring of version 1 and
 * version 2 vectors, the password hash that User.main prints, the MIME header and base64 body from
 * ImageEncoder, and the ENC(...) values that TestDecrypt prints. The run helper captures standard
 * output so that the main methods can be checked by their printed text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvivex.policies.cvss.CVSS;
import com.galvivex.portal.ImageEncoder;
import com.galvivex.portal.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.Test;

public class ToolsTest {

	/**
	 * Output goes to a buffer while the runnable executes, and the finally block restores the
	 * previous stream even if the runnable throws. The buffer is decoded with the platform
	 * charset.
	 */
	static String run(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	static void assertScores(String vector, double base, double temporal, double env) throws Exception {
		CVSS c = CVSS.getFromVector(vector);
		assertEquals(vector, base, c.getBaseScore(), 0.0);
		assertEquals(vector, temporal, c.getTemporalScore(), 0.0);
		assertEquals(vector, env, c.getEnvironmentalScore(), 0.0);
	}

	@Test
	public void cvssScores() throws Exception {
		assertScores("AV:N/AC:L/Au:N/C:P/I:P/A:P", 7.5, 7.5, 7.5);
		assertScores("AV:L/AC:H/Au:M/C:N/I:P/A:N", 0.8, 0.8, 0.8);
		// The temporal score is 10 × 0.95 (E:F) × 0.87 (RL:OF) × 1.0 (RC:C) = 8.265, which rounds
		// to 8.3.
		assertScores("AV:N/AC:L/Au:N/C:C/I:C/A:C/E:F/RL:OF/RC:C", 10.0, 8.3, 8.3);
		// NVD's example: adjusted impact 10, CDP High adds half the remaining room
		assertScores("AV:N/AC:L/Au:N/C:C/I:C/A:C/E:F/RL:OF/RC:C/CDP:H/TD:H/CR:M/IR:M/AR:H", 10.0, 8.3, 9.2);
		// With low requirements the adjusted base is 5.6, and the low target distribution
		// multiplies it by 0.25, giving 1.4.
		assertScores("AV:N/AC:L/Au:N/C:P/I:P/A:P/CDP:N/TD:L/CR:L/IR:L/AR:L", 7.5, 7.5, 1.4);
		assertEquals(2, CVSS.getFromVector("AV:N/AC:L/Au:N/C:P/I:P/A:P").getVersion());
		// A vector using Au:NR and a B field is read as version 1 and still scores on the same
		// scale.
		CVSS v1 = CVSS.getFromVector("AV:R/AC:L/Au:NR/C:C/I:C/A:C/B:N");
		assertEquals(1, v1.getVersion());
		assertScores("AV:R/AC:L/Au:NR/C:C/I:C/A:C/B:N", 10.0, 10.0, 10.0);
		assertScores("AV:L/AC:H/Au:R/C:P/I:N/A:N/B:C", 1.2, 1.2, 1.2);
		assertScores("AV:R/AC:L/Au:NR/C:C/I:C/A:C/B:N/E:F/RL:OF/RC:C/CDP:H/TD:H", 10.0, 8.3, 9.2);
		String vector = "AV:N/AC:M/Au:S/C:P/I:N/A:C/E:POC/RL:TF/RC:UR";
		// With version 2 given, the vector string must come back exactly as written, temporal
		// fields included.
		assertEquals(vector, CVSS.getFromVector(vector, 2).getVectorString());
		// Text without key:value pairs, an unknown AV value and an unknown E value must each
		// throw.
		for (String bad : new String[] { "garbage", "AV:X/AC:L/Au:N/C:P/I:P/A:P", "AV:N/AC:L/Au:N/C:P/I:P/A:P/E:ZZ" }) {
			try {
				CVSS.getFromVector(bad);
				fail(bad);
			} catch (Exception expected) {
			}
		}
		String out = run(() -> CVSS.main(new String[] { "AV:N/AC:L/Au:N/C:P/I:P/A:P" }));
		assertTrue(out, out.contains("Base Score: 7.5") && out.contains("Environmental Score: 7.5"));
	}

	@Test
	public void userPrintsThePasswordHash() throws Exception {
		String out = run(() -> User.main(new String[] { "alice", "s3cret" })).trim();
		StringBuilder hex = new StringBuilder();
		// The expected output is the uppercase hex MD5 of the user name, two colons and the
		// password: 16 bytes, so 32 characters.
		for (byte b : MessageDigest.getInstance("MD5").digest("alice::s3cret".getBytes())) hex.append(String.format("%02X", b));
		assertEquals(hex.toString(), out);
	}

	@Test
	public void imageEncoderOutputDecodesBack() throws Exception {
		// Seeding Random with 7 makes the 3000 bytes the same on every run; 3000 bytes encode to
		// 4000 base64 characters.
		byte[] img = new byte[3000];
		new java.util.Random(7).nextBytes(img);
		String enc = ImageEncoder.encodeImage(new ByteArrayInputStream(img), "http://localhost/x.png", ImageEncoder.IMAGE_TYPE_PNG);
		assertTrue(enc.startsWith("Content-Type: image/png\nContent-Transfer-Encoding: base64\nContent-Location: http://localhost/x.png\n\n"));
		String body = enc.substring(enc.indexOf("\n\n") + 2);
		// The MIME decoder accepts line breaks inside the body, so the check does not depend on
		// how the encoder wraps lines.
		assertArrayEquals(img, Base64.getMimeDecoder().decode(body));
	}

	@Test
	public void testDecryptValuesDecryptThroughJasypt() throws Exception {
		String out = run(() -> {
			try {
				TestDecrypt.main(new String[] { "-i", "-u", "nccm", "-p", "pa55" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Each group takes the text between ENC( and the last ) on its line, because "." does not
		// cross a newline while \s+ does.
		Matcher m = Pattern.compile("UserName :- ENC\\((.*)\\)\\s+Password :- ENC\\((.*)\\)").matcher(out);
		assertTrue(out, m.find());
		// Both captured values decrypt only if the encryptor uses the same password, iteration
		// count and algorithm that TestDecrypt used.
		StandardPBEStringEncryptor enc = new StandardPBEStringEncryptor();
		enc.setPassword("CHANGE_ME_PASSWORD");
		enc.setKeyObtentionIterations(5000);
		enc.setAlgorithm("PBEWITHMD5ANDDES");
		assertEquals("nccm", enc.decrypt(m.group(1)));
		assertEquals("pa55", enc.decrypt(m.group(2)));
	}
}
