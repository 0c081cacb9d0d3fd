package com.evbevex.util.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Paints a chart into an image and writes it as a JPEG file.
 */
public class ChartImageWriter {

    private ChartImageWriter() {
    }

    /**
     * Renders the plot on a white w x h RGB image.
     */
    public static BufferedImage createImage(ChartPlot plot, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        plot.paint(g, 0, 0, w, h);
        g.dispose();
        return img;
    }

    /**
     * Writes the plot to f as a JPEG; quality runs from 0 (smallest) to 1 (best).
     */
    public static void writeJpeg(File f, float quality, ChartPlot plot, int w, int h) throws IOException {
        BufferedImage img = createImage(plot, w, h);
        Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("No JPEG writer available");
        }
        ImageWriter writer = (ImageWriter) writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        // An existing file is replaced.
        f.delete();
        ImageOutputStream out = ImageIO.createImageOutputStream(f);
        if (out == null) {
            throw new IOException("Cannot write " + f);
        }
        try {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            out.close();
            writer.dispose();
        }
    }
}
