package mimetra.lib;

import java.awt.image.BufferedImage;

import mimetra.ui.MimeTra;

/**
 * This class implements image resizing algorithm
 */
public class Retargeting
{
    private int width, height;          //size of source image
    private BufferedImage source;       //currently being resized image
    private int[] rgb;                  //RGB representation of source image
    private BufferedImage sourceY;      //brightness representation of source image
    private int[] luma;                 //luma brightness rep of image -- for math
    private BufferedImage sourceE;      //edges representation of source image
    private int[] edges;                //Sobel energy image, luma rep -- for math
    /**
     * Redges and Rrgb shrink by one column per removed seam, always packed row-major with the
     * current width as stride.
     */
    private int[] Redges;               //delete seams reduced edges image -- for math
    private int[] Rrgb;                 //delete seams reduced RGB image -- for math
    private int[] sums;                 //cumulative seam energy matrix
    /**
     * Each entry is -1, 0 or 1: the column offset from a pixel to its chosen neighbour in the row
     * above.
     */
    private short[] path;               //seam direction for each pixel
    private int count;                  //reduce by N seams
    private int step;                   //count of current reduction
    private BufferedImage seams;        //image with seams visualization
    private BufferedImage result;       //final resized image
    private MimeTra parentForm;     //parent form with GUI

    /**
     * Constructor method -- creates internal graphic data
     * @param input -- source image for processing
     * @param parent -- parent form with GUI
     */
    public Retargeting(BufferedImage input, MimeTra parent)
    {
        source = input;
        width = source.getWidth();
        height = source.getHeight();
        parentForm = parent;
        
        //convert RGB image to luma
        luma = new int[width* height];
        sourceY = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        rgb = source.getRGB(0, 0, width,height,null,0,width);   //get RGB from source image
        int[] work = new int[width* height];
        int Z;
        for (int i = 0; i < width* height; i++)
        {
            // These luma weights sum to 1, so Z stays within 0..255; alpha is ignored. Pure red
            // gives 0.299*255 = 76.
            Z = (int)(0.299*((rgb[i]>>16)&0xff)+0.587*((rgb[i]>> 8)&0xff)+
                  0.114*( rgb[i]     &0xff));
            luma[i] = Z;
            work[i] = 0xff000000 | Z<<16 | Z<<8 | Z;
        }
        sourceY.setRGB(0, 0, width, height, work, 0, width);    // set converted image from rgb to luma.
    }

    /**
     * Get converted luma image
     * @return luma image
     */
    public BufferedImage getLuma()
    {
        return sourceY;
    }

    /**
     * Get calculated edges
     * @return edges image
     */
    public BufferedImage getEdges()
    {
        return sourceE;
    }

    /**
     * Get resized image
     * @return result
     */
    public BufferedImage getResult()
    {
        return result;
    }

    /**
     * Algorithm searches for edges in source image and transform it to energy
     * @return image with visualization of calculated edges
     */
    public BufferedImage FindEdges()
    {
        edges = new int[width* height];
        Redges = new int[width* height];
        sourceE = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
        // The copy keeps raw luma in the two outer rows, which the blur loop below never writes.
        System.arraycopy(luma, 0, edges, 0, width* height);
        // The kernel weights sum to 159, so a flat area keeps its value: all 100 gives 15900/159 =
        // 100.
        for(int i=2*width+2; i<width*(height-2)-2; i++)
        {
            //Gauss kernel 5x5
            edges[i] = (2*luma[i-2*width-2] +4*luma[i-2*width-1] +5*luma[i-2*width] +4*luma[i-2*width+1] +2*luma[i-2*width+2] +
                        4*luma[i-width-2]   +9*luma[i-width-1]   +12*luma[i-width]  +9*luma[i-width+1]   +4*luma[i-width+2]  +
                        5*luma[i-2]         +12*luma[i-1]        +15*luma[i]        +12*luma[i+1]        +5*luma[i+2]        +
                        4*luma[i+width-2]   +9*luma[i+width-1]   +12*luma[i+width]  +9*luma[i+width+1]   +4*luma[i+width+2]  +
                        2*luma[i+2*width-2] +4*luma[i+2*width-1] +5*luma[i+2*width] +4*luma[i+2*width+1] +2*luma[i+2*width+2])/159;
        }

        //calculate energy of border pixels
        int x, y, Z;
        double X2, Y2;
        int[] dest = new int[width* height];
        for (int j = 0; j < width; j++)     //location for top 1-st line of image
        {
            // With X2 equal to Y2 this gives Z equal to the blurred value, so border energy is the
            // smoothed luma itself.
            X2 = Math.pow(edges[j],2);
            Y2 = Math.pow(edges[j],2);
            Z  = (int)Math.sqrt((X2+Y2)/2);
            dest[j] = 0xff000000 | Z<<16 | Z<<8 | Z;    //convert calculated luma to rgb
            edges[j] = Z;
        }

        for (int j = width* (height-1); j < width*height; j++)  //location for bottom 1-st line of image
        {
            X2 = Math.pow(edges[j],2);
            Y2 = Math.pow(edges[j],2);
            Z  = (int)Math.sqrt((X2+Y2)/2);
            dest[j] = 0xff000000 | Z<<16 | Z<<8 | Z;    //convert calculated luma to rgb
            edges[j] = Z;
        }
        for (int j = 1; j < height-1; j++)      //left 1-st col
        {
            X2 = Math.pow(edges[j* width],2);
            Y2 = Math.pow(edges[j* width],2);
            Z  = (int)Math.sqrt((X2+Y2)/2);
            dest[j* width] = 0xff000000 | Z<<16 | Z<<8 | Z;    //convert calculated luma to rgb
            edges[j* width] = Z;
        }
        for (int j = 1; j < height-1; j++)      //right col
        {
            X2 = Math.pow(edges[(j+1)* width-1],2);
            Y2 = Math.pow(edges[(j+1)* width-1],2);
            Z  = (int)Math.sqrt((X2+Y2)/2);
            dest[(j+1)* width-1] = 0xff000000 | Z<<16 | Z<<8 | Z;    //convert calculated luma to rgb
            edges[(j+1)* width-1] = Z;
        }

        //the rest of image is calculating with Sobel operators
        int[] blurred = edges.clone();      //smoothed luma, read while edges takes the energy
        for(int i=width+1; i<width*(height-1)-1; i++)
        {
            x = -blurred[i-width-1] + blurred[i-width+1]
                - 2*blurred[i-1] + 2*blurred[i+1]
                - blurred[i+width-1] + blurred[i+width+1];
            y = blurred[i-width-1] + 2*blurred[i-width] + blurred[i-width+1]
                - blurred[i+width-1] - 2*blurred[i+width] - blurred[i+width+1];
            Z = (int)Math.sqrt((Math.pow(x,2) + Math.pow(y,2))/2);
            edges[i] = Z;
            Z = Math.min(Z, 255);               //the view holds 8 bits a channel
            dest[i] = 0xff000000 | Z<<16 | Z<<8 | Z;
        }
        sourceE.setRGB(0, 0, width, height, dest, 0, width);    // set calculated edges for display
        return sourceE;
    }

    /**
     * Set count of reduced seams
     * @param N -- count of reduced seams
     */
    public void setCount(int N)
    {
        // There is no range check here; run needs 0 <= count < width, or BufferedImage and array
        // creation throw.
        count=N;
    }

    /**
     * Run retargeting algorithm, create new thread for it
     */
    public void Run()
    {
        // FindEdges and setCount must come before this, because the thread reads edges, sourceE
        // and count.
        Task task = new Task(); // new thread for the algorithm
        task.start();
    }

    /**
     * Thread class for run retargeting algorithm
     */
    private class Task extends Thread
    {
        /**
         * Recalculating seams energy function
         */
        private void Recalculate()
        {
            // W is the width after step seams have been removed; Redges must already have this
            // stride.
            int W = width - step;

            sums = new int[W * height];
            path = new short[W * (height - 1)];
            // The first row of cumulative energy is just its own energy.
            System.arraycopy(Redges, 0, sums, 0, W);
            // Each pixel below adds the least of its up-to-three upper neighbours. On ties the
            // interior prefers -1, the left column prefers 1 and the right column prefers 0.
            for (int i = 0; i < W * (height - 1); i++)
            {
                if (i % W == 0)
                {
                    if (sums[i] < sums[i + 1])
                    {
                        sums[i + W] = Redges[i + W] + sums[i];
                        path[i] = 0;
                    }
                    else
                    {
                        sums[i + W] = Redges[i + W] + sums[i + 1];
                        path[i] = 1;
                    }
                }
                else if (i % W == W - 1)
                {
                    if (sums[i - 1] < sums[i])
                    {
                        sums[i + W] = Redges[i + W] + sums[i - 1];
                        path[i] = -1;
                    }
                    else
                    {
                        sums[i + W] = Redges[i + W] + sums[i];
                        path[i] = 0;
                    }
                }
                else
                {
                    short k = -1;
                    int j = sums[i - 1];
                    if (sums[i] < j)
                    {
                        k = 0;
                        j = sums[i];
                    }
                    if (sums[i + 1] < j)
                    {
                        k = 1;
                        j = sums[i + 1];
                    }
                    sums[i + W] = Redges[i + W] + j;
                    path[i] = k;
                }
            }
        }

        /**
         * Run task by thread
         */
        public void run()
        {
            int mi;         //index of lowest value in bottom line of sums matrix
            seams = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB); // image with seams visualization
            // count equal to width gives a zero-width image, which BufferedImage rejects.
            result = new BufferedImage(width-count,height,BufferedImage.TYPE_INT_RGB); //image with removed seams

            seams.getGraphics().drawImage(sourceE,0,0,null);
            // Working copies leave rgb and edges untouched, so Run can be repeated with another
            // count.
            Rrgb = new int[width * height]; // for reduction -- to avoid changes at one rgb
            System.arraycopy(rgb, 0, Rrgb, 0, width * height);
            Redges = new int[width * height];
            System.arraycopy(edges, 0, Redges, 0, width * height);

            int[] seam = new int[height];  // buffer for seam's location
            int[] points = new int[height*count]; //array of all seams points location
            for (int l = 0; l < count; l++)
            {
                step = l;
                int W = width-l;
                Recalculate();
                int[] tmpRGB = new int[W * height];
                int[] tmpEdges = new int[W * height];
                System.arraycopy(Redges, 0, tmpEdges, 0, W * height);
                System.arraycopy(Rrgb, 0, tmpRGB, 0, W * height);
                Redges = new int[W * height];
                Rrgb = new int[W * height];

                // The strict < picks the leftmost column among equal minima.
                int min = sums[W * (height - 1)];
                int i,j;
                mi = 0;
                // find the lowest value in last row and it's index
                for (i = 0; i < W; i++)
                {
                    if (sums[W * (height - 1) + i] < min)
                    {
                        min = sums[W * (height - 1) + i];
                        mi = i;
                    }
                }
                seam[height - 1] = W * (height - 1) + mi; // store seam address
                points[l*height] = mi;              //store seam point
                int e=0;
                // e counts earlier seam points at or left of this column, newest first, each
                // compared with the column shifted so far. Adding it gives original-image x, so
                // seams draw over sourceE.
                for(i=l-1; i>=0; i--)
                {
                    if(points[i*height]<=mi+e) e++; //for bottom layer at count pass
                }
                seams.setRGB(mi+e, height - 1, 0xffff0000); //draw next seam with red color
                e=0;
                j=0;
                for (i = height - 2; i >= 0; i--) //go to the top
                {
                    // path at row i, column c holds the step from row i+1, column c, so j
                    // accumulates the seam's offset from mi while walking up.
                    j += path[i * W + mi + j];  // lineshift+path
                    points[(l+1)*height-i-1] = mi+j;
                    for(int m=l-1; m>=0; m--)
                    {
                        if(points[(m+1)*height-i-1]<=mi+j+e) e++;
                    }
                    seams.setRGB(mi + j+e, i, 0xffff0000); //draw seam with red color
                    e=0;
                    seam[i] = i * W + mi + j;// store seam address
                }
                int omit = 0;
                // reducing RGB and EDGES accordingly to stored seam's location --------
                for (i = 0; i < (W-1) * height; i++)
                {
                    // The pixel right after a removed one is averaged with the last kept pixel;
                    // edges are copied without blending.
                    if ((omit < height) && ((i + omit) == seam[omit]))
                    {
                        omit++;
                        // no previous pixel to blend with at the very first position
                        Rrgb[i] = (i > 0) ? combine(tmpRGB[i + omit],Rrgb[i-1]) : tmpRGB[i + omit];
                    }
                    else
                    {
                        Rrgb[i] = tmpRGB[i + omit];
                    }
                    Redges[i] = tmpEdges[i + omit];
                }
            }
            //paint result
            result.setRGB(0,0,width-count,height,Rrgb,0,width-count);
            parentForm.getCanvasSeam().buffImage(seams);
            parentForm.getCanvasRslt().buffImage(result);
            // The GUI is unlocked only after both images have been handed over.
            parentForm.unlockGUI();
        }
    }

    /**
     * Combine two pixels into one using simple RGB average
     * @param source -- first RGB color
     * @param retarget -- second RGB color
     * @return Combined RGB color
     */
    private int combine(int source,int retarget)
    {
        // Each channel is averaged with truncation, so 200 and 101 give 150; alpha is forced
        // opaque.
        int R = ((source>>16&0xff)+(retarget>>16&0xff))/2;
        int G = ((source>> 8&0xff)+(retarget>> 8&0xff))/2;
        int B = ((source&0xff)+(retarget&0xff))/2;
        return 0xff000000 | R<<16 | G<<8 | B;
    }
}
