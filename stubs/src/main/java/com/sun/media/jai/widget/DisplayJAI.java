/*
 * Stand-in for JAI 1.1.3's com.sun.media.jai.widget.DisplayJAI: a Swing panel that paints an image
 * at its insets plus the image's min X/Y.
 */
package com.sun.media.jai.widget;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

/**
 * Only a no-argument constructor; JAI's DisplayJAI can also take a RenderedImage.
 */
public class DisplayJAI extends JPanel {

    private static final long serialVersionUID = 1L;

    private RenderedImage m_source;

    public void set(RenderedImage image) {
        m_source = image;
        repaint();
    }

    public RenderedImage getSource() {
        return m_source;
    }

    @Override
    public synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (m_source != null) {
            Insets insets = getInsets();
            ((Graphics2D) g).drawRenderedImage(m_source, AffineTransform.getTranslateInstance(insets.left, insets.top));
        }
    }
}
