/* Stand-in for JAI 1.1.3's javax.media.jai.Interpolation: which interpolation "scale" uses. */
package javax.media.jai;

public class Interpolation {

    public static final int INTERP_NEAREST = 0;
    public static final int INTERP_BILINEAR = 1;

    final int m_type;

    private Interpolation(int type) {
        m_type = type;
    }

    public static Interpolation getInstance(int type) {
        return new Interpolation(type);
    }
}
