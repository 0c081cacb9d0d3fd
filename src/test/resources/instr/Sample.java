/*
 * Sample input with two constructors, an if/else-if chain, a loop, a conditional expression and
 * comment directives around one method and one call. main exercises only some of its paths.
 */
package sample;

/** A class with methods, branches, a loop and directives. */
public class Sample {
    private int total;

    public Sample() {
        this(0);
    }

    public Sample(int start) {
        total = start;
    }

    public int sign(int x) {
        if (x > 0) {
            return 1;
        } else if (x < 0)
            return -1;
        // Reached only when x is 0, which main never passes.
        return 0;
    }

    public int sum(int n) {
        int s = total;
        for (int i = 0; i < n; i++) {
            s += i;
        }
        // From main, sum(5) starts from total 0 and gives s = 0+1+2+3+4 = 10. Since 10 > 5, it
        // returns 10.
        return s > 5 ? s : -s;
    }

    ///CLOVER:OFF
    public int ignored(int x) {
        return x > 1 ? x : 1;
    }
    ///CLOVER:ON

    public static void main(String[] args) {
        Sample s = new Sample();
        s.sign(5);
        s.sign(-5);
        s.sum(5);
        ///CLOVER:FLUSH
        new Sample(1).ignored(3);
    }
}
