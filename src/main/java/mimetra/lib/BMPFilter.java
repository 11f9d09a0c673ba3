package mimetra.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filefilter class for opening bitmaps
 */
public class BMPFilter extends FileFilter
{
    /**
     * Allows all dirs and bmp, BMP files
     * @param file
     * @return all dirs and bmp, BMP files
     */
    public boolean accept(File file)
    {
        // Only lowercase or fully uppercase extensions match, so "x.Bmp" is hidden; directories
        // stay listed for navigation.
        String s = file.getAbsolutePath();
	return (file.isDirectory() || s.endsWith(".bmp")|| s.endsWith(".BMP"));
    }

    /**
     * Get description of filefilter
     * @return short description
     */
    public String getDescription()
    {
	return "Bitmap Images";
    }
}
