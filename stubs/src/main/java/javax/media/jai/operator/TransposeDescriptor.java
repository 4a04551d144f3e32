/* Stand-in for JAI 1.1.3's javax.media.jai.operator.TransposeDescriptor: the kinds of "transpose". */
package javax.media.jai.operator;

public class TransposeDescriptor {

    /**
     * Integers here; JAI's constants are TransposeType objects.
     */
    public static final Integer FLIP_VERTICAL = 0;
    public static final Integer FLIP_HORIZONTAL = 1;
    public static final Integer ROTATE_90 = 4;
    public static final Integer ROTATE_270 = 6;
}
