/*
 * Draws line data sets as cubic curves or straight or stepped segments and can paint them with a
 * vertical banded gradient. setGradient turns value thresholds into gradientColors and
 * gradientPositions. Both draw methods build a LinearGradient from those arrays only while
 * gradientEnabled is set, and clear the shader afterwards. linePoints is a reusable point buffer
 * that grows as needed and is reused across draws.
 */
package com.evdavan.aio.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class SleepLineRenderer extends LineChartRenderer {

	private boolean gradientEnabled;
	float[] gradientPositions;
	int[] gradientColors;

	public SleepLineRenderer(LineDataProvider chart, ChartAnimator animator,
							 ViewPortHandler viewPortHandler) {
		super(chart, animator, viewPortHandler);
	}

	/**
	 * Holds x,y pairs in chart values until pointValuesToPixel overwrites them in place with
	 * pixels.
	 */
	private float[] linePoints = new float[4];

	/**
	 * Draws a cubic bezier from the provided set of DataSet.
	 *
	 * @param dataSet the DataSet to be drawn
	 */
	@Override
	protected void drawCubicBezier(ILineDataSet dataSet) {

		float phaseY = mAnimator.getPhaseY();

		Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

		mXBounds.set(mChart, dataSet);

		float intensity = dataSet.getCubicIntensity();

		cubicPath.reset();

		// With a range below 1 no curve is built and cubicPath stays empty.
		if (mXBounds.range >= 1) {

			// prev and cur start at indexes mXBounds.min - 1 and mXBounds.min, each clamped to 0,
			// and the path begins at cur.
			int prevDPIndex = mXBounds.min + 1;

			Entry prevPrev;
			Entry prev = dataSet.getEntryForIndex(Math.max(prevDPIndex - 2, 0));
			Entry cur = dataSet.getEntryForIndex(Math.max(prevDPIndex - 1, 0));
			Entry next = cur;
			int nextIndex = -1;

			// let the spline start
			if (cur == null)
				return;

			cubicPath.moveTo(cur.getX(), cur.getY() * phaseY);

			// Each pass adds one bezier from prev to cur. Reusing next when nextIndex equals j
			// avoids fetching the same entry twice.
			for (int j = mXBounds.min + 1; j <= mXBounds.range + mXBounds.min; j++) {

				prevPrev = prev;
				prev = cur;
				cur = nextIndex == j ? next : dataSet.getEntryForIndex(j);

				// At the last entry next is clamped to cur itself, which flattens the final
				// tangent.
				nextIndex = j + 1 < dataSet.getEntryCount() ? j + 1 : j;
				next = dataSet.getEntryForIndex(nextIndex);

				// Control offsets are the neighbour differences times intensity. Example:
				// intensity 0.2 with prevPrev x 0 and cur x 2 gives prevDx 0.4, so the first
				// control x is prev x plus 0.4.
				float prevDx = (cur.getX() - prevPrev.getX()) * intensity;
				float prevDy = (cur.getY() - prevPrev.getY()) * intensity;
				float curDx = (next.getX() - prev.getX()) * intensity;
				float curDy = (next.getY() - prev.getY()) * intensity;

				cubicPath.cubicTo(prev.getX() + prevDx, (prev.getY() + prevDy) * phaseY,
						cur.getX() - curDx,
						(cur.getY() - curDy) * phaseY, cur.getX(), cur.getY() * phaseY);
			}
		}

		// if filled is enabled, close the path
		if (dataSet.isDrawFilledEnabled()) {
			cubicFillPath.reset();
			// The fill copy is taken while cubicPath still holds chart values, before
			// pathValueToPixel converts cubicPath in place.
			cubicFillPath.addPath(cubicPath);
			drawCubicFill(mBitmapCanvas, dataSet, cubicFillPath, trans,
					mXBounds);
		}

		mRenderPaint.setColor(dataSet.getColor());
		if(gradientEnabled) {
			// The gradient runs from the top to the bottom of the content area, so band stops map
			// to vertical screen positions.
			mRenderPaint.setShader(new LinearGradient(0, mViewPortHandler.getContentRect().top, 0, mViewPortHandler.getContentRect().bottom, gradientColors, gradientPositions, Shader.TileMode.MIRROR));
		}
		mRenderPaint.setStyle(Paint.Style.STROKE);

		trans.pathValueToPixel(cubicPath);

		mBitmapCanvas.drawPath(cubicPath, mRenderPaint);

		// Resetting the shared paint keeps the gradient from leaking into later draws that use
		// mRenderPaint.
		mRenderPaint.setShader(null);
		mRenderPaint.setPathEffect(null);
	}

	/**
	 * Draws a normal line.
	 *
	 * @param dataSet the DataSet to be drawn
	 */
	@Override
	protected void drawLinear(Canvas c, ILineDataSet dataSet) {
		int entryCount = dataSet.getEntryCount();

		final boolean isStepped =
				dataSet.getMode() == LineDataSet.Mode.STEPPED;
		final int pointsPerEntryPair = isStepped ? 4 : 2;

		Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
		float phaseY = mAnimator.getPhaseY();

		mRenderPaint.setStyle(Paint.Style.STROKE);

		Canvas canvas = null;

		// if the data-set is dashed, draw on bitmap-canvas
		if (dataSet.isDashedLineEnabled()) {
			canvas = mBitmapCanvas;
		} else {
			canvas = c;
		}

		mXBounds.set(mChart, dataSet);

		// if drawing filled is enabled
		if (dataSet.isDrawFilledEnabled() && entryCount > 0) {
			drawLinearFill(c, dataSet, trans, mXBounds);
		}

		// more than one color: draw each segment on its own with the color of its entry
		if (dataSet.getColors().size() > 1) {
			// A stepped segment needs 8 floats and a straight one 4. Example: the initial 4-float
			// buffer grows to 16 when stepped and to 8 when not.
			if (linePoints.length <= pointsPerEntryPair * 2)
				linePoints = new float[pointsPerEntryPair * 4];

			for (int j = mXBounds.min;
				 j <= (mXBounds.range + mXBounds.min); j++) {

				Entry e = dataSet.getEntryForIndex(j);

				if (e == null)
					continue;

				linePoints[0] = e.getX();
				linePoints[1] = e.getY() * phaseY;

				// The last visible entry pairs with itself, giving a zero-length segment.
				if (j < mXBounds.max) {

					Entry next = dataSet.getEntryForIndex(j + 1);

					if (next == null)
						break;

					if (isStepped) {
						linePoints[2] = next.getX();
						linePoints[3] = linePoints[1];
						linePoints[4] = linePoints[2];
						linePoints[5] = linePoints[3];
						linePoints[6] = next.getX();
						linePoints[7] = next.getY() * phaseY;
					} else {
						linePoints[2] = next.getX();
						linePoints[3] = next.getY() * phaseY;
					}
				} else {
					linePoints[2] = linePoints[0];
					linePoints[3] = linePoints[1];
				}

				trans.pointValuesToPixel(linePoints);

				// Once a segment starts right of the viewport no later one can show, so the loop
				// stops.
				if (!mViewPortHandler.isInBoundsRight(linePoints[0]))
					break;

				// draw only segments within the view port bounds
				if (mViewPortHandler.isInBoundsLeft(linePoints[2]) && (mViewPortHandler.isInBoundsTop(linePoints[1]) || mViewPortHandler.isInBoundsBottom(linePoints[3]))) {
					mRenderPaint.setColor(dataSet.getColor(j));
					canvas.drawLines(linePoints, 0, pointsPerEntryPair * 2, mRenderPaint);
				}
			}

		} else {

			// The number of floats handed to drawLines. Example: range 3 with straight lines gives
			// 4 times 2 times 2, which is 16 floats or four segments.
			int max = Math.max((mXBounds.range + 1) * pointsPerEntryPair, pointsPerEntryPair) * 2;

			int size = entryCount * pointsPerEntryPair;


			// The buffer is sized from the full entry count rather than the visible range.
			// Example: 10 straight entries need 40 floats, so 80 are allocated.
			if (linePoints.length < Math.max(size, pointsPerEntryPair) * 2)
				linePoints = new float[Math.max(size, pointsPerEntryPair) * 4];

			if (dataSet.getEntryForIndex(mXBounds.min) != null) {

				int x = 0;
				for (int j = mXBounds.min; j <= (mXBounds.range + mXBounds.min); j++) {
					// Each segment runs from the previous entry to entry j, so the first drawn
					// segment starts one entry before the visible minimum. At index 0 it is
					// zero-length.
					Entry prevPrev = j == 0 ? dataSet.getEntryForIndex(0) : dataSet.getEntryForIndex(j - 1);
					Entry prev = dataSet.getEntryForIndex(j);
					if (prevPrev == null || prev == null) {
						continue;
					}
					linePoints[x++] = prevPrev.getX();
					linePoints[x++] = prevPrev.getY() * phaseY;
					if (isStepped) {

						linePoints[x++] = prev.getX();
						linePoints[x++] = prevPrev.getY() * phaseY;
						linePoints[x++] = prev.getX();
						linePoints[x++] = prevPrev.getY() * phaseY;
					}
					linePoints[x++] = prev.getX();
					linePoints[x++] = prev.getY() * phaseY;
				}

				if (x > 0) {
					trans.pointValuesToPixel(linePoints);

					mRenderPaint.setColor(dataSet.getColor());

					if(gradientEnabled) {
						mRenderPaint.setShader(new LinearGradient(0, mViewPortHandler.getContentRect().top, 0, mViewPortHandler.getContentRect().bottom, gradientColors, gradientPositions, Shader.TileMode.MIRROR));
					}

					canvas.drawLines(linePoints, 0, max, mRenderPaint);
					mRenderPaint.setShader(null);
				}
			}
		}

		mRenderPaint.setPathEffect(null);
	}

	/**
	 * y must be non-empty, and colors must hold exactly y.length + 1 entries so both output arrays
	 * match in length. The cast throws unless the chart is a LineChart.
	 */
	public void setGradient(boolean isEnabled, final float[] y, final int[] colors) {
		gradientEnabled = isEnabled;

		float[] stops = new float[y.length + 1];
		// The cast throws ClassCastException unless mChart is a LineChart.
		final float max = ((LineChart) mChart).getAxisLeft().getAxisMaximum();
		final float min = ((LineChart) mChart).getAxisLeft().getAxisMinimum();
		// The axis bounds are read now, so stops match the axis range at this call and assume max
		// differs from min. Example: axis 0 to 100 with y {20, 60} gives stops 0.4, 0.8 and 1.
		stops[0] = (max - y[y.length - 1]) / (max - min);
		for (int i = 1; i < y.length; i++) {
			stops[i] = (y[y.length - i] - y[y.length - i - 1]) / (max - min) + stops[i - 1];
		}
		stops[y.length] = 1;

		gradientPositions = new float[2 * stops.length];
		gradientColors = new int[2 * colors.length];
		int j = 0;
		// Each color is put at both ends of its band, so bands meet with hard edges instead of
		// blending. With the example above, colors[0] spans 0 to 0.4 at the top, above value 60.
		for (int i = 0; i < stops.length; i++) {
			gradientColors[j] = colors[i];
			gradientColors[j + 1] = colors[i];
			if (i == 0) {
				gradientPositions[j] = 0;
				gradientPositions[j + 1] = stops[i];
			} else {
				gradientPositions[j] = stops[i - 1];
				gradientPositions[j + 1] = stops[i];
			}
			j = j + 2;
		}
	}
}
