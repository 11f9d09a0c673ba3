package mimetra.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filefilter class for opening JPEG images
 */
public class JPGFilter extends FileFilter
{
    /**
     * Allows all dirs and jpg, JPG, jpeg, JPEG files
     * @param file
     * @return all dirs and jpg, JPG, jpeg, JPEG files
     */
    public boolean accept(File file)
    {
        String s = file.getAbsolutePath();
	return (file.isDirectory() || s.endsWith(".jpg")|| s.endsWith(".JPG")
                || s.endsWith(".jpeg")|| s.endsWith(".JPEG"));
    }

    /**
     * Get description of filefilter
     * @return short description
     */
    public String getDescription()
    {
	return "JPEG Images";
    }
}
