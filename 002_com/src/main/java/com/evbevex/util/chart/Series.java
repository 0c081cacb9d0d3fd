/*
 * Holds a data series: points in insertion order, each with an optional marker, plus running x and
 * y bounds and the style and renderer used to draw it. add keeps the bounds current as points
 * arrive, and the get*Values and getMarkers methods copy the points out into parallel arrays of
 * equal length and order, which LineRenderer and ScatterRenderer index together.
 */
package com.evbevex.util.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

public class Series {


    private List<Point> points = new ArrayList<Point>();
    private Color color = Color.black;
    private Stroke stroke = new BasicStroke(0.5f);
    /**
     * Filled by LineRenderer at every point; null draws no markers.
     */
    private Shape shape = null; 
    /**
     * All four bounds read 0 until the first point arrives.
     */
    private double minY = 0;
    private double maxY = 0;
    private double minX = 0;
    private double maxX = 0;
    private String name;
    private Renderer renderer;

    public static final Shape EMPTY_AREA = new Area();

    public Series() {
    }


    public Series(String name) {
        setName(name);
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void add(double x, double y) {
        add(x, y, null);
    }


    public void add(double x, double y, Object marker) {
        // The first point sets both bounds, so the initial zeros never pull the range toward 0.
        if (points.isEmpty()) {
            maxY = y;
            minY = y;
            maxX = x;
            minX = x;
        } else {
            minY = Math.min(y, minY);
            maxY = Math.max(y, maxY);

            minX = Math.min(x, minX);
            maxX = Math.max(x, maxX);
        }

        points.add(new Point(x, y, marker));
    }

    /**
     * Pairs x[i] with y[i]; y must be at least as long as x.
     */
    public void addAll(double[] x, double[] y) {
        for (int i = 0; i < x.length; i++) {
            add(x[i], y[i]);
        }
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }


    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public Stroke getStroke() {
        return stroke;
    }


    /**
     * A new array on each call; its order matches getYValues and getMarkers.
     */
    public double[] getXValues() {
        double[] r = new double[points.size()];
        int i = 0;
        for (Point point : points) {
            r[i++] = point.x;
        }
        return r;
    }


    public double[] getYValues() {
        double[] r = new double[points.size()];
        int i = 0;
        for (Point point : points) {
            r[i++] = point.y;
        }
        return r;
    }

    public Object[] getMarkers() {
        Object[] r = new Object[points.size()];
        int i = 0;
        for (Point point : points) {
            r[i++] = point.marker;
        }
        return r;
    }

    /**
     * First and last by insertion, not by value; both throw on an empty series.
     */
    public double getFirstX() {
        return points.get(0).x;
    }


    public double getMinY() {
        return minY;
    }

    public double getLastX() {
        return points.get(points.size() - 1).x;
    }

    public double getMinX() {
        return minX;
    }


    public double getMaxX() {
        return maxX;
    }


    public double getMaxY() {
        return maxY;
    }


    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }


    /**
     * The marker may be any object; ScatterRenderer draws it only when it is a PointRenderer.
     */
    public static class Point {
        final double x;
        final double y;
        final Object marker;

        public Point(double x, double y, Object marker) {
            this.x = x;
            this.y = y;
            this.marker = marker;
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
            this.marker = null;
        }
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public Shape getShape() {
        return shape;
    }

}
