/* Stand-in for JAI 1.1.3's com.sun.media.jai.codec.PNGDecodeParam: whether the alpha channel is dropped. */
package com.sun.media.jai.codec;

public class PNGDecodeParam {

    boolean m_suppressAlpha = false;

    public void setSuppressAlpha(boolean suppressAlpha) {
        m_suppressAlpha = suppressAlpha;
    }
}
