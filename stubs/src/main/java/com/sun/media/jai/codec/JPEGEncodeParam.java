/* Stand-in for JAI 1.1.3's com.sun.media.jai.codec.JPEGEncodeParam: the JPEG quality, 0..1. */
package com.sun.media.jai.codec;

public class JPEGEncodeParam {

    float m_quality = 0.75f;

    public void setQuality(float quality) {
        m_quality = quality;
    }
}
