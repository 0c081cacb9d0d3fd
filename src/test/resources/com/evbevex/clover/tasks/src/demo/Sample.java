/*
 * Returns 1, -1 or 0 for positive, negative or zero x, using an if statement and a conditional
 * expression.
 */
package demo;

public class Sample {
    public static int sign(int x) {
        if (x > 0) {
            return 1;
        }
        return x < 0 ? -1 : 0;
    }
}
