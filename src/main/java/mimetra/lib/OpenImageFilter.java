package mimetra.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filefilter class for opening all images the program reads and writes
 */
public class OpenImageFilter extends FileFilter
{
    private FileFilter[] filters = {new JPGFilter(), new PNGFilter(), new BMPFilter()};

    /**
     * Allows all dirs and the files of JPGFilter, PNGFilter and BMPFilter
     * @param file
     * @return all dirs and jpg, jpeg, png, bmp files in lower or upper case
     */
    public boolean accept(File file)
    {
        for (FileFilter filter : filters)
        {
            if (filter.accept(file))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get description of filefilter
     * @return short description
     */
    public String getDescription()
    {
	return "JPEG, PNG and Bitmap Images";
    }
}
