package mimetra.lib;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Panel that shows an image scaled over the whole panel
 */
public class ImagePanel extends JPanel
{
    private BufferedImage image;        //currently shown image

    /**
     * Set image to show and repaint the panel
     * @param input -- image to show
     */
    public void buffImage(BufferedImage input)
    {
        image = input;
        repaint();
    }

    /**
     * Paint the image scaled to the size of the panel
     * @param g -- graphics of the panel
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (image != null)
        {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        }
    }
}
