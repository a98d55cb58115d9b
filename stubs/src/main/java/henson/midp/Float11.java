/*
 * Stand-in for a third-party CLDC 1.0 floating-point library that the tree lacks. Only the
 * functions the suite calls; each hands on to java.lang.Math.
 */
package henson.midp;

public class Float11 {
	public static double asin(double x) {
		return Math.asin(x);
	}

	public static double atan(double x) {
		return Math.atan(x);
	}

	public static double exp(double x) {
		return Math.exp(x);
	}

	public static double log(double x) {
		return Math.log(x);
	}
}
