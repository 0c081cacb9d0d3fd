package com.evbevex.util.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This is the guts of the charting package. It draws the plot area, legend and
 * series, given a graphics context to draw onto. The plot has an x-axis, a
 * y-axis, an optional legend, and a list of series.
 * <p/>
 * A series consists of an ordered list of x-y points. The type of series and
 * its appearance is controlled by the Renderer.
 */
public class ChartPlot {
	/**
	 * Marker shapes are centred on the origin so they can be translated onto a data point. This
	 * square spans -2 to 2 on both axes.
	 */
	private static final Shape squareShape = new Rectangle2D.Double(-2, -2, 4, 4);

	private static final Shape horizontalBarShape = new Rectangle2D.Double(-3, -1.5, 6, 3);

	private static final Shape circleShape = new Ellipse2D.Double(-3, -3, 6, 6);

	private static final Shape triangleUpShape = new Polygon(new int[] { -3, 0, 3 }, new int[] { -3, 3, -3 }, 3);

	private static final Shape triangleDownShape = new Polygon(new int[] { -3, 0, 3 }, new int[] { 3, -3, 3 }, 3);

	private static final Shape diamondShape = new Polygon(new int[] { -3, 0, 3, 0 }, new int[] { 0, 3, 0, -3 }, 4);

	/**
	 * addSeries hands out shapes in this order. After the sixth auto-assigned series it starts
	 * again with the square.
	 */
	private static final Shape markerShapes[] = { squareShape, horizontalBarShape, circleShape, triangleUpShape, triangleDownShape, diamondShape };

	private static final int legendLineLength = 20;

	private static final int legendItemGap = 10;

	private static final int legendMargin = 5;

	/**
	 * Index into markerShapes of the next shape to auto-assign. addSeries keeps it within
	 * 0..length-1.
	 */
	private int nextShapeIndex;

	private boolean autoAssignShapes = true;

	private Color backgroundColor = Color.white;

	public void setLegendAbove(boolean b) {
		this.legendAbove = b;
	}

	private boolean legendAbove = false;

	private Axis xAxis;

	private Axis yAxis;

	private int padding = 10;

	private boolean showLegend = true;
	
	private Color legendBorderColor = new Color(150, 150, 150);

	private Color legendTextColor = Color.black;
	
	private Stroke legendBorderStroke = new BasicStroke(0.5f);
	
	private Font legendFont;
	
	private List series = new ArrayList();

	public ChartPlot(Axis xAxis, Axis yAxis) {
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		xAxis.setVertical(false);
		yAxis.setVertical(true);
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	/**
	 * A shape is assigned only when autoAssignShapes is set and the series has none, so the cycle
	 * advances only for series that take a shape. Adding the same series twice lists it twice.
	 */
	public void addSeries(Series ser) {
		series.add(ser);
		// assign a shape if we should
		if (autoAssignShapes) {
			if (ser.getShape() == null) {
				// a null shape asks for auto assign
				ser.setShape(markerShapes[nextShapeIndex++]);
				nextShapeIndex %= markerShapes.length;
			}
		}
	}

	/**
	 * This function computes the appropriate range of values this Series
	 * requires on the X axis.
	 */
	private double[] computeXRange() {
		// Note: currently user defined ranges are completely ignored.
		SortedSet s = new TreeSet();
		// The TreeSet sorts and drops duplicates, so first and last are the smallest and largest
		// of all the series' first and last x. With no series the set is empty and first() throws
		// NoSuchElementException.
		for (Iterator it = series.iterator(); it.hasNext();) {
			Series ser = (Series) it.next();
			s.add(new Double(ser.getFirstX()));
			s.add(new Double(ser.getLastX()));
		}
		double[] ar = new double[2];
		ar[0] = ((Double) s.first()).doubleValue();
		ar[1] = ((Double) s.last()).doubleValue();
		return ar; // TODO should we leave some margin at each end of the axis?
	}

	public Axis getXAxis() {
		return this.xAxis;
	}

	public Axis getYAxis() {
		return this.yAxis;
	}

	/**
	 * This function computes the appropriate range of values this Series
	 * requires on the Y axis.
	 */
	private double[] computeYRange() {
		// Note: currently user defined ranges are completely ignored.
		SortedSet s = new TreeSet();
		// Same as the x range, over each series' min and max y. With no series first() throws.
		for (Iterator it = series.iterator(); it.hasNext();) {
			Series ser = (Series) it.next();
			s.add(new Double(ser.getMinY()));
			s.add(new Double(ser.getMaxY()));
		}
		double[] ar = new double[2];
		ar[0] = ((Double) s.first()).doubleValue();
		ar[1] = ((Double) s.last()).doubleValue();
		return ar; // TODO should we leave some margin at each end of the axis?
	}

	/**
	 * Paints the chart plot onto the provided graphics context in the
	 * indicated area.
	 */
	public void paint(Graphics2D gc, int x, int y, int w, int h) {
		gc.setColor(backgroundColor);
		gc.fillRect(x, y, w, h);
		gc.setColor(Color.black);

		// Axes must be scaled before they are measured, because the label text depends on the
		// scaled min, max and tick count.
		double[] yrng = computeYRange();
		double[] xrng = computeXRange();
		xAxis.scale(xrng[0], xrng[1]);
		yAxis.scale(yrng[0], yrng[1]);

		int yAxisExtent = yAxis.measureExtent();
		int xAxisExtent = xAxis.measureExtent();

		// The plot size starts as the whole area and loses the axis extents, legend and padding.
		// For example, w=400 with a 40 px y-axis extent leaves 400-40-2*10 = 340 px.
		int xPlot = w;
		int yPlot = h;
		int plotX = x + padding;
		int plotY = y + padding;
		// The origin shifts only when labels sit on the negative side. The extent is subtracted
		// from the size either way.
		if (yAxis.getLabelSide() == Axis.SIDE_NEGATIVE) {
			plotX += yAxisExtent;
		}
		xPlot -= yAxisExtent;
		if (xAxis.getLabelSide() == Axis.SIDE_NEGATIVE) {
			plotY += xAxisExtent;
		}
		yPlot -= xAxisExtent;

		// leave room for the legend below the plot area
		if (showLegend) {
			Rectangle2D legBounds = legendBounds(gc);
			yPlot -= (legBounds.getHeight() + padding);
		}

		// take padding from graph
		xPlot -= (2 * padding);
		yPlot -= (2 * padding);
		// Lengths are set after measuring, so from here on toPixel maps onto the final plot size.
		xAxis.setLength(xPlot);
		yAxis.setLength(yPlot);

		// Saved so the translation to the plot origin can be undone at the end.
		AffineTransform preTranslate = gc.getTransform();
		AffineTransform xt = new AffineTransform();
		xt.translate(plotX, plotY);
		gc.transform(xt);
		// toPixel(0) of the other axis gives the point where a centred axis crosses zero.
		xAxis.drawGrid(gc, yAxis.toPixel(0), yPlot); // draw gridlines if necessary
		yAxis.drawGrid(gc, xAxis.toPixel(0), xPlot); // draw gridlines if necessary
		xAxis.drawAxisLine(gc, yAxis.toPixel(0), yPlot); // draw axis and labels
		yAxis.drawAxisLine(gc, xAxis.toPixel(0), xPlot); // draw axis and labels

		// outline plot area
		gc.setColor(Color.black);
		gc.drawRect(0, 0, xPlot, yPlot);

		// draw legend if necessary
		if (showLegend) {
			// Coordinates here are relative to the plot origin, because gc has already been
			// translated.
			Rectangle2D legBounds = legendBounds(gc);
			gc.setColor(legendBorderColor);
			gc.setStroke(legendBorderStroke);
			// For example, xPlot 340 with a legend 200 wide gives lx = 70.
			double lx = (xPlot - legBounds.getWidth()) / 2; // centres legend at
															// foot of plot
			double ly = yPlot + padding;
			// With x labels on the positive side they lie below the plot, so the legend moves down
			// past them.
			if (xAxis.getLabelSide() == Axis.SIDE_POSITIVE) {
				ly += xAxisExtent;
			}

			Shape border = AffineTransform.getTranslateInstance(lx, ly).createTransformedShape(legBounds);
			gc.draw(border);

			Font fontSave = gc.getFont();
			if (legendFont != null) {
				gc.setFont(legendFont);
			}
			
			// lay out the series in rows of up to four columns
			int rows = legendRows();
			int cols = legendColumns();
			int seriesIndex = 0;
			Rectangle2D cell = cellBounds(gc);

			double textRight;
			Line2D.Double line = new Line2D.Double();
			for (int j = 0; j < rows; j++) {
				for (int i = 0; i < cols; i++) {
					// The last row may be only partly filled, and cells past the final series stay
					// empty.
					if (seriesIndex < series.size()) {
						Series ser = (Series) series.get(seriesIndex);
						double cellLeft = i * cell.getWidth() + lx;
						double cellTop = j * cell.getHeight() + ly;

						// draw legend line
						double lgLeft = cellLeft + legendMargin;
						double lc = cellTop + cell.getHeight() / 2;
						line.setLine(lgLeft, lc, lgLeft + legendLineLength, lc);
						gc.setColor(ser.getColor());
						gc.setPaint(ser.getColor());
						gc.draw(line);

						// draw legend marker
						Shape markerShape = ser.getShape();
						if (markerShape != null) {
							// draw the series marker in the middle of the line
							gc.fill(AffineTransform.getTranslateInstance(lgLeft + legendLineLength / 2, lc)
									.createTransformedShape(markerShape));
						}

						gc.setColor(legendTextColor);
						// Note: using logical pixel positions for font render
						double legendFontBaseline = cellTop - cell.getMinY();
						// draw the text label
						textRight = lgLeft + legendLineLength + legendItemGap;
						String legendText = legendLabel(seriesIndex);
						// cell.getMinY() is negative (text ascent plus margin), so cellTop minus
						// it is a baseline that leaves the text top one margin below cellTop. For
						// example, minY -17 at cellTop 300 gives 317.
						gc.drawString(legendText, (float) textRight, (float) legendFontBaseline);
						seriesIndex++;
					}
				}
			}

			// fix up
			gc.setFont(fontSave);

		}

		// clip the drawing to the plot area
		gc.setClip(0, 0, xPlot, yPlot);

		// now draw the series
		for (Iterator it = series.iterator(); it.hasNext();) {
			Series ser = (Series) it.next();
			Renderer r = ser.getRenderer();
			// A series without a renderer is drawn with a LineRenderer.
			if (r == null) {
				r = new LineRenderer();
			}
			r.render(xAxis, yAxis, ser, gc);
		}

		// restore the original transform
		gc.setTransform(preTranslate);
	}

	/**
	 * Rounds n/4 up: 5 series give 2 rows and 4 give 1. With 0 series this still gives 1 row,
	 * since -1/4 truncates to 0.
	 */
	private int legendRows() {
		return (series.size()-1) / 4 + 1;
	}

	/**
	 * At most four columns. With fewer than four series each series gets one column.
	 */
	private int legendColumns() {
		int cols = 4;
		int n = series.size();
		if (n < cols) {
			cols = n;
		}
		return cols;
	}

	/**
	 * An unnamed series gets a 1-based label, so index 2 becomes "Series 3".
	 */
	private String legendLabel(int seriesIndex) {
		Series ser = (Series) series.get(seriesIndex);
		String legendText = ser.getName();
		if (legendText == null) {
			legendText = new StringBuffer().append("Series ").append(seriesIndex + 1).toString();
		}
		return legendText;
	}
	
	/**
	 * Every cell takes the size of the largest one, so the legend grid is uniform.
	 */
	private Rectangle2D legendBounds(Graphics2D gc) {
		Rectangle2D cell = cellBounds(gc);
		return new Rectangle2D.Double(0, 0, cell.getWidth() * legendColumns(), cell.getHeight() * legendRows());
	}
	/**
	 * Measures with the legend font, as drawn, then restores the caller's font. The height spans
	 * the tallest text and each marker centred on the text's middle.
	 */
	private Rectangle2D cellBounds(Graphics2D gc) {
		FontRenderContext frc = gc.getFontRenderContext();
		Font fontSave = gc.getFont();
		if(legendFont != null) {
			gc.setFont(legendFont);
		}
		double maxx = 0, maxy = 0, miny = 0;
		for (int i = 0; i < series.size();i++) {
			Series ser = (Series) series.get(i);
			String legendText = legendLabel(i);
			Rectangle2D strBds = gc.getFont().getStringBounds(legendText, frc);
			if (strBds.getMaxY() > maxy) maxy = strBds.getMaxY();
			if (strBds.getMinY() < miny) miny = strBds.getMinY();

			Shape markerShape = ser.getShape();
			Rectangle2D markerBds;
			if(markerShape != null) {
				Shape ts = AffineTransform.getTranslateInstance(0, strBds.getCenterY()).createTransformedShape(markerShape.getBounds2D());
				markerBds = ts.getBounds2D();;
				if (markerBds.getMaxY() > maxy) maxy = markerBds.getMaxY();
				if (markerBds.getMinY() < miny) miny = markerBds.getMinY();
			}
			else {
				// don't reserve space if not necessary
				markerBds = new Rectangle2D.Double();
			}

			// The 20 matches legendLineLength, so the line always fits even when the marker is
			// narrower. For example, text 50 wide with a 6 px marker gives 50+20+10+10 = 90.
			double cellWidth = strBds.getWidth() + Math.max(20, markerBds.getWidth()) + 2 * legendMargin + legendItemGap;
			if (cellWidth > maxx) {
				maxx = cellWidth;
			}
		}
		gc.setFont(fontSave);
		// y starts at miny - legendMargin, which is negative. paint relies on this to place the
		// text baseline.
		return new Rectangle2D.Double(0, miny - legendMargin, maxx, maxy - miny + 2 * legendMargin);
	}
}
