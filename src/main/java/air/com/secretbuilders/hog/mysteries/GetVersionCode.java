/*
 * Prints a fixed version string to standard output and exits.
 */
package air.com.secretbuilders.hog.mysteries;

public class GetVersionCode {
	
	public static void main(String[] param) {
		System.out.println("3.3.6");
	}

}
