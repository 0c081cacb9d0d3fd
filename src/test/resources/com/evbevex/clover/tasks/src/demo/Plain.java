/*
 * Returns twice the sign that Sample.sign gives for x: -2, 0 or 2.
 */
package demo;

public class Plain {
    public int twice(int x) {
        return Sample.sign(x) * 2;
    }
}
