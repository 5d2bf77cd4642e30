/*
 * Thresholds the cropped cross-section image and stores two binary results on the CrossSection: a
 * stele image and a cortex image. Local thresholds at three block sizes are averaged per channel
 * and thresholded again. A watershed split of that result, edge-detected and inverted, becomes the
 * stele image. Differences between the thresholded and watershed images are traced, and large ones
 * are drawn white onto the watershed image, which becomes the cortex image that AerenchThread
 * reads.
 */
package Threads;

import Tools.CrossSection;
import Tools.Outline;

import ij.ImagePlus;
import ij.gui.Wand;
import ij.plugin.ImageCalculator;
import ij.plugin.filter.EDM;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ProcessThread extends Thread {
    private CrossSection cs;

    public ProcessThread(CrossSection c)
    {
        cs = c;
    }

    public void run()
    {
        // Local thresholding
        ImageProcessor ip = new ColorProcessor(cs.getCropImg());
        int w = ip.getWidth();
        int h = ip.getHeight();

        ArrayList<ImageProcessor> ips = new ArrayList<ImageProcessor>();
        // Block sizes scale with width; for w=1200 they are 10, 60 and 120 pixels. The large pass
        // uses cutoff 255, so its blocks are filled white only when the auto-threshold reaches
        // 255.
        ImageProcessor small = new ColorProcessor(threshold(w/120, 230, ip));
        ImageProcessor medium = new ColorProcessor(threshold(w/20, 230, ip));
        ImageProcessor large = new ColorProcessor(threshold(w/10, 255, ip));
        ips.add(small);
        ips.add(medium);
        ips.add(large);

        // Each channel value is the integer mean over the three images; a pixel white in two and
        // black in one gives 510/3 = 170.
        int[][] newarray = new int[w * h][3];
        int k = 0;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int[][] vals = new int[ips.size()][3];
                for(int p = 0; p < ips.size(); p++)
                {
                    vals[p] = ips.get(p).getPixel(i, j, null);
                }
                for (int t = 0; t < 3; t++) {
                    newarray[k][t] = 0;
                    for (int p = 0; p < ips.size(); p++) {
                        newarray[k][t] += vals[p][t];
                    }
                    newarray[k][t] /= ips.size();
                }
                k++;
            }
        }
        int[] avgarray = new int[w * h];
        for (k = 0; k < w * h; k++) {
            avgarray[k] = newarray[k][0];
            // The three channels are packed as (r<<16)+(g<<8)+b, the int RGB layout ColorProcessor
            // expects.
            avgarray[k] = (avgarray[k] << 8) + newarray[k][1];
            avgarray[k] = (avgarray[k] << 8) + newarray[k][2];
        }
        ImageProcessor avg = new ColorProcessor(w, h, avgarray);

        Image averaged = threshold(w / 20, 255, avg);

        ImageProcessor flow = new ColorProcessor(averaged);

        // The watershed needs an 8-bit image; false means no value scaling during conversion.
        flow = flow.convertToByte(false);

        // Splitting stele from cortex
        EDM edm = new EDM();
        // setup must run before toWatershed, which cuts touching particles apart with separating
        // lines.
        edm.setup("watershed", new ImagePlus("image",flow));
        edm.toWatershed(flow);

        ImageProcessor xyl = new ColorProcessor(flow.createImage());

        // Edge detection then inversion leaves region boundaries dark on a white background.
        xyl.findEdges();
        xyl.invert();

        cs.setThreshImgStele(xyl.createImage());


        ImageCalculator ic = new ImageCalculator();
        // The difference is nonzero wherever the watershed changed the thresholded image, such as
        // along its cut lines.
        ImagePlus d = ic.run("Difference create", new ImagePlus("thresh", averaged), new ImagePlus("watershed", flow));

        ImageProcessor diff = d.getProcessor();

        //separate the cell clumps of non-aeranchyma cells, and
        //unify touching cell regions into a single region at the same time
        //by looking at the difference of the original image and the watershed

        ArrayList<Outline> toDelete = new ArrayList<Outline>();

        diff.setColor(Color.BLACK);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                Wand wand = new Wand(diff);
                Outline obj;
                float val = diff.getPixelValue(x, y);
                // Only pure white pixels start a trace.
                if (val == 255) {
                    wand.autoOutline(x, y, val - 1, Wand.FOUR_CONNECTED);
                    if (wand.npoints > 0) {
                        obj = new Outline(wand.xpoints, wand.ypoints, wand.npoints);
                        // Only outlines with area above w/30 are kept; for w=1200 that means above
                        // 40.
                        if (obj.getArea() > (w/30)) {
                            toDelete.add(obj);
                        }
                        // Blackening the traced outline stops later scan positions on it from
                        // reading 255 and retracing the same region.
                        diff.drawPolygon(obj);
                    }
                }
            }
        }
        // Drawing the kept outlines white on the watershed image paints over those differences,
        // merging the regions they separated.
        flow.setColor(Color.WHITE);
        for(Outline o: toDelete)
            flow.drawPolygon(o);

        cs.setThreshImgCortex(flow.createImage());
    }

    /**
     * Cuts the image into block-by-block tiles, smaller at the right and bottom edges. Each tile
     * is auto-thresholded unless its auto-threshold is at or above whiteCutoff, in which case it
     * is filled white. The tiles are then drawn back at their offsets. The last tile's ROI stays
     * set on imgp.
     */
    private static Image threshold(int block, int whiteCutoff, final ImageProcessor imgp) {
        int w = imgp.getWidth();
        int h = imgp.getHeight();
        // One extra slot per axis holds the partial edge tile; w=100, block=30 gives tiles at 0,
        // 30, 60 and 90, which is 100/30+1.
        BufferedImage[][] imgs = new BufferedImage[(w/block)+1][(h/block)+1];
        int blockx = 0, blocky = 0;
        for (int i = 0; i < w; i += block) {
            for (int j = 0; j < h; j += block) {
                imgp.setRoi(new Rectangle(new Point(i, j), new Dimension(Math.min(block, w-i),
                        Math.min(block, h-j))));
                ImageProcessor temp = imgp.crop();
                if (temp.getAutoThreshold() < whiteCutoff) {
                    temp.autoThreshold();
                } else {
                    temp.setColor(Color.WHITE);
                    temp.fill();
                }
                imgs[blockx][blocky++] = (BufferedImage)temp.createImage();
            }
            blocky = 0;
            blockx++;
        }
        // The output takes the pixel type of the first tile.
        BufferedImage image = new BufferedImage(w, h, imgs[0][0].getType());
        for (int i = 0; i < (w/block)+1; i++) {
            for (int j = 0; j < (h/block)+1; j++) {
                image.createGraphics().drawImage(imgs[i][j], block*i, block*j, null);
            }
        }
        return image;
    }

}
