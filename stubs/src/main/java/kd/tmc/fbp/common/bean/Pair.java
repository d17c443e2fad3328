// Stand-in for the base library (kd.tmc.fbp): an immutable pair of two values.
package kd.tmc.fbp.common.bean;

public class Pair<A, B> {
    private final A left;
    private final B right;

    private Pair(A left, B right) {
        this.left = left;
        this.right = right;
    }

    public static <A, B> Pair<A, B> of(A left, B right) {
        return new Pair<>(left, right);
    }

    public A getLeft() {
        return left;
    }

    public B getRight() {
        return right;
    }
}
