package org.brivetia;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class AlbumArtView extends JComponent
{
    /** Smallest square the art is drawn into. */
    private static final int BASE_SIZE = 256;

    /** Largest square the art is drawn into. */
    private static final int MAX_SIZE = 512;

    /** Padding (px) kept around the drawable square inside the panel bounds. */
    private static final int PADDING = 10;

    private BufferedImage image;

    public AlbumArtView()
    {
        this.setOpaque(false);
        this.setBackground(Color.BLACK);
    }

    public void setImage(BufferedImage image)
    {
        this.image = image;
        repaint();
    }

    public BufferedImage getImage()
    {
        return this.image;
    }

    /**
     * Returns the side of the square the art should occupy given the current
     * parent window, clamped between {@link #BASE_SIZE} and {@link #MAX_SIZE}.
     * Falls back to {@link #BASE_SIZE} if there is no usable parent bound.
     */
    private int desiredContentSize()
    {
        Container p = this.getParent();
        if (p == null)
            return BASE_SIZE;

        // Leave room for padding on both sides; width is limited to half the parent.
        int availableH = p.getHeight() - (PADDING * 2);
        // Width is measured against half the parent, so a 900x700 parent gives min(680, 430) = 430
        // px.
        int availableW = (p.getWidth() / 2) - (PADDING * 2);
        int available = Math.min(availableH, availableW);

        // A parent not yet laid out (0x0) yields a negative value here; the base size is used
        // instead.
        if (available <= 0)
            return BASE_SIZE;

        // Clamps to 256..512, so an available 430 stays 430 and 700 becomes 512.
        return Math.min(MAX_SIZE, Math.max(BASE_SIZE, available));
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Padding is added back so the preferred size covers the square plus 10 px on each side,
        // e.g. 430 + 20 = 450.
        int s = this.desiredContentSize() + (PADDING * 2);
        return new Dimension(s, s);
    }

    @Override
    public Dimension getMinimumSize()
    {
        int s = BASE_SIZE + (PADDING * 2);
        return new Dimension(s, s);
    }

    @Override
    public Dimension getMaximumSize()
    {
        int s = MAX_SIZE + (PADDING * 2);
        return new Dimension(s, s);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (this.image == null)
            return;

        int w = this.getWidth();
        int h = this.getHeight();
        // Uses the shorter side so the square always fits; a 276x600 component gives 256.
        int inner = Math.min(w, h) - (PADDING * 2);
        if (inner <= 0)
            return;

        // Cap the drawn square to MAX_SIZE and center it in the component.
        int drawSize = Math.min(MAX_SIZE, inner);
        // Integer division can leave the extra pixel on the right or bottom when the slack is odd.
        int x = (w - drawSize) / 2;
        int y = (h - drawSize) / 2;

        // Works on a copy so the rendering hints do not leak into the shared Graphics used for
        // siblings.
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.drawImage(this.image, x, y, drawSize, drawSize, null);
        }
        finally
        {
            // Disposes only the copy; the caller's Graphics stays usable.
            g2.dispose();
        }
    }
}
