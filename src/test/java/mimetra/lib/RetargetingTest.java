/*
 * Tests the grey and edge images that Retargeting builds from small one- or two-colour images,
 * passing null as its second constructor argument.
 */
package mimetra.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class RetargetingTest
{
    /**
     * Fills every pixel with the one colour; TYPE_INT_RGB keeps only its low 24 bits, so pixels
     * read back opaque.
     */
    private static BufferedImage flat(int width, int height, int rgb)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

    @Test
    public void lumaWeighsRedGreenAndBlue()
    {
        int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff};
        int[] lumas = {76, 149, 29, 255};
        for (int i = 0; i < colors.length; i++)
        {
            int grey = new Retargeting(flat(3, 3, colors[i]), null).getLuma().getRGB(1, 1);
            // Each luma must be a grey with the same value in all three channels, e.g. 76 *
            // 0x010101 = 0x4c4c4c, read back with full alpha.
            assertEquals(0xff000000 | lumas[i] * 0x010101, grey);
        }
    }

    @Test
    public void flatImageHasNoEnergyInsideAndItsLumaOnTheBorder()
    {
        BufferedImage edges = new Retargeting(flat(20, 10, 0xffffff), null).FindEdges();
        for (int y = 0; y < 10; y++)
        {
            for (int x = 0; x < 20; x++)
            {
                boolean border = y == 0 || y == 9 || (x == 0 && y == 1) || (x == 19 && y == 8);
                assertEquals(border ? 0xffffffff : 0xff000000, edges.getRGB(x, y), x + "," + y);
            }
        }
    }

    @Test
    public void sobelReadsTheBlurredLumaSoAStepGivesEnergyThreeColumnsAway()
    {
        BufferedImage image = flat(20, 10, 0xffffff);
        // The zero-filled array paints columns 0 to 9 black and leaves 10 to 19 white, so the step
        // lies between columns 9 and 10, three columns right of the checked column 7.
        image.setRGB(0, 0, 10, 10, new int[100], 0, 10);
        BufferedImage edges = new Retargeting(image, null).FindEdges();
        assertEquals(0xff000000 | 76 * 0x010101, edges.getRGB(7, 4));
    }
}
