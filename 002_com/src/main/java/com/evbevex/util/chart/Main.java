/*
 * Demo window that fills a plot with a date x axis and a logarithmic y axis and paints it. main
 * builds the frame, populates it from an optional argument, shows it and blocks on the frame's
 * monitor until the window-closing handler disposes it and calls notifyAll, after which main
 * returns.
 */
package com.evbevex.util.chart;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.util.Date;

import javax.swing.JComponent;

public class Main extends Frame {
    private ChartPlot plot = new ChartPlot(new DateAxis(), new LogAxis());


    public static void main(String[] args) {
        try {
            Main m = null;
            m = new Main("Chart Test");
            String param = null;
            // The argument is the span in 30-day months, 10 by default.
            if (args.length == 0) {
                param = "10";
            } else {
                param = args[0];
            }
            m.populate(param);
            m.setSize(640, 480);
            m.show();
            synchronized (m) {
                m.wait();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void populate(String param) {
        Series series = new Series();

        double[] trend = new double[]{
            20, 27, 21, 20, 18, 16, 18, 22.7, 24, 25,
            32, 36, 35, 34, 32, 31, 42, 44, 43, 41
        };
        Series[] cloud = new Series[10];
        for (int i = 0; i < cloud.length; i++) {
            cloud[i] = new Series("Series" + i);
            cloud[i].setColor(new Color((float) Math.random(), (float) Math.random(), (float) Math.random()));
            plot.addSeries(cloud[i]);
        }
        Date now = new Date();
        long min = now.getTime();
        // Long arithmetic from parseLong keeps the millisecond span from overflowing int; the now
        // terms cancel, so 10 gives 300 days.
        double range = now.getTime() + (Long.parseLong(param) * 30 * 24 * 3600 * 1000) - min;
        int points = trend.length - 1;
        for (int i = 0; i <= points; i++) {
            // Twenty evenly spaced times from now; series j scales the trend by a random factor
            // and 10 to the j, so the ten series spread over ten decades for the log axis.
            double x = min + range * i / points;
            for (int j = 0; j < cloud.length; j++) {
                cloud[j].add(x, Math.random() * trend[i] * Math.pow(10, j));
            }
        }

        Axis xAxis = plot.getXAxis();
        Axis yAxis = plot.getYAxis();

        xAxis.setLabelSide(1);
        yAxis.setLabelSide(-1);
        yAxis.setTitle("Coverage (%)");

        xAxis.setShowZeroLabel(false);
        xAxis.setLabelTransform(AffineTransform.getRotateInstance(-Math.PI / 2));
        xAxis.setTitle("Date");
    }

    public Main(String s) {
        super(s);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
                synchronized (Main.this) {
                    Main.this.notifyAll();
                }
            }
        });

        add(new JComponent() {
            public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                // Paints the plot inset 10 pixels on every side of the component.
                getPlot(Main.this).paint(g2, 10, 10, (int) getSize().getWidth() - 20, (int) getSize().getHeight() - 20);
            }
        });
    }

    static ChartPlot getPlot(Main main) {
        return main.plot;
    }


}
