/*
 * Checks the three single-extension filters and the combined open filter against a real folder, an
 * unrelated name, a mixed-case name and each image extension in lower and upper case.
 */
package mimetra.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;

public class FiltersTest
{
    @Test
    public void filtersAcceptFoldersAndTheirExtensionsInLowerOrUpperCase()
    {
        File folder = new File(System.getProperty("java.io.tmpdir"));
        FileFilter[] filters = {new JPGFilter(), new PNGFilter(), new BMPFilter(), new OpenImageFilter()};
        for (FileFilter filter : filters)
        {
            assertTrue(filter.accept(folder));
            assertFalse(filter.accept(new File("a.gif")));
            assertFalse(filter.accept(new File("a.Png")));
        }
        // Names come in pairs per extension, so i / 2 is 0 or 1 for the JPEG spellings, 2 for PNG
        // and 3 for BMP; index 5, a.PNG, gives 5 / 2 == 2, so only the PNG filter and the combined
        // one accept it.
        String[] names = {"a.jpg", "a.JPG", "a.jpeg", "a.JPEG", "a.png", "a.PNG", "a.bmp", "a.BMP"};
        for (int i = 0; i < names.length; i++)
        {
            File file = new File(names[i]);
            assertTrue(filters[3].accept(file), names[i]);
            assertEquals(i < 4, filters[0].accept(file), names[i]);
            assertEquals(i / 2 == 2, filters[1].accept(file), names[i]);
            assertEquals(i / 2 == 3, filters[2].accept(file), names[i]);
        }
        assertEquals("JPEG Images", filters[0].getDescription());
    }
}
