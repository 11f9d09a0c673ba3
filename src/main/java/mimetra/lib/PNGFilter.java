package mimetra.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filefilter class for opening PNG images
 */
public class PNGFilter extends FileFilter
{
    /**
     * Allows all dirs and png, PNG files
     * @param file
     * @return all dirs and png, PNG files
     */
    public boolean accept(File file)
    {
        String s = file.getAbsolutePath();
	// Only lowercase or fully uppercase extensions match, so "x.Png" is hidden; directories stay
	// listed for navigation.
	return (file.isDirectory() || s.endsWith(".png")|| s.endsWith(".PNG"));
    }

    /**
     * Get description of filefilter
     * @return short description
     */
    public String getDescription()
    {
	return "PNG Images";
    }
}
