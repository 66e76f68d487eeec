/*
 * Captures what GetVersionCode's main prints to standard output and checks that the trimmed text
 * equals the version string.
 */
package air.com.secretbuilders.hog.mysteries;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest {

	@Test
	public void printsTheVersionCode() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main still leaves System.out as it was.
			System.setOut(out);
		}
		assertEquals("3.3.6", printed.toString().trim());
	}
}
