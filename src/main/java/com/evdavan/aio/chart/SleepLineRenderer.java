package com.evdavan.aio.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import c.b.a.a.d.o;
import c.b.a.a.d.q;
import c.b.a.a.g.a.g_2;
import c.b.a.a.g.b.f_2;
import c.b.a.a.j.j_2;

import com.github.mikephil.charting.charts.LineChart;

public class SleepLineRenderer extends j_2 {

	private boolean gradientEnabled;
	float[] gradientPositions;
	int[] gradientColors;

	public SleepLineRenderer(g_2 chart, c.b.a.a.a.a_2 animator,
							 c.b.a.a.k.j_2 viewPortHandler) {
		super(chart, animator, viewPortHandler);
	}

	private float[] linePoints = new float[4];

	/**
	 * Draws a cubic bezier from the provided set of DataSet.
	 *
	 * @param dataSet the DataSet to be drawn
	 */
	@Override
	protected void o(f_2 dataSet) {

		float phaseY = this.b.b();

		c.b.a.a.k.g_2 trans = h.a(dataSet.G0());

		f.a(h, dataSet);

		float intensity = dataSet.E();

		m.reset();

		if (f.c_4 >= 1) {

			// prev and cur start at indexes f.a - 1 and f.a, each clamped to 0, and the path
			// begins at cur.
			int prevDPIndex = f.a + 1;

			o prevPrev;
			o prev = dataSet.O(Math.max(prevDPIndex - 2, 0));
			o cur = dataSet.O(Math.max(prevDPIndex - 1, 0));
			o next = cur;
			int nextIndex = -1;

			// let the spline start
			if (cur == null)
				return;

			m.moveTo(cur.f(), cur.c() * phaseY);

			for (int j = f.a + 1; j <= f.c_4 + f.a; j++) {

				prevPrev = prev;
				prev = cur;
				// Reuses the entry fetched as next in the previous pass instead of looking it up
				// again.
				cur = nextIndex == j ? next : dataSet.O(j);

				// At the last entry next repeats index j, so the closing tangent uses cur itself.
				nextIndex = j + 1 < dataSet.I0() ? j + 1 : j;
				next = dataSet.O(nextIndex);

				// Each tangent is the gap between the two neighbours times intensity. Example:
				// intensity 0.2, x values 2 and 4 give prevDx 0.4.
				float prevDx = (cur.f() - prevPrev.f()) * intensity;
				float prevDy = (cur.c() - prevPrev.c()) * intensity;
				float curDx = (next.f() - prev.f()) * intensity;
				float curDy = (next.c() - prev.c()) * intensity;

				m.cubicTo(prev.f() + prevDx, (prev.c() + prevDy) * phaseY,
						cur.f() - curDx,
						(cur.c() - curDy) * phaseY, cur.f(), cur.c() * phaseY);
			}
		}

		// if filled is enabled, close the path
		if (dataSet.Q()) {
			n.reset();
			n.addPath(m);
			p(k, dataSet, n, trans,
					f);
		}

		c_4.setColor(dataSet.K0());
		if(gradientEnabled) {
			// Built from gradientColors and gradientPositions, so setGradient must have run before
			// drawing with the gradient enabled.
			c_4.setShader(new LinearGradient(0, a_5.o().top, 0, a_5.o().bottom, gradientColors, gradientPositions, Shader.TileMode.MIRROR));
		}
		c_4.setStyle(Paint.Style.STROKE);

		trans.i(m);

		k.drawPath(m, c_4);

		c_4.setPathEffect(null);
	}

	/**
	 * Draws a normal line.
	 *
	 * @param dataSet the DataSet to be drawn
	 */
	@Override
	protected void s(Canvas c, f_2 dataSet) {
		int entryCount = dataSet.I0();

		final boolean isStepped =
				dataSet.T() == q.a_2.STEPPED;
		// A stepped pair is drawn as two segments, horizontal then vertical, which needs 8 floats.
		// A plain pair needs 4.
		final int pointsPerEntryPair = isStepped ? 4 : 2;

		c.b.a.a.k.g_2 trans = h.a(dataSet.G0());
		float phaseY = this.b.b();

		c_4.setStyle(Paint.Style.STROKE);

		Canvas canvas = null;

		// if the data-set is dashed, draw on bitmap-canvas
		if (dataSet.v()) {
			canvas = k;
		} else {
			canvas = c;
		}

		f.a(h, dataSet);

		// if drawing filled is enabled
		if (dataSet.Q() && entryCount > 0) {
			t(c, dataSet, trans, f);
		}

		// more than one color: draw each segment on its own with the color of its entry
		if (dataSet.l0().size() > 1) {
			// Grows the buffer to pointsPerEntryPair * 4 floats so stepped mode can write indexes
			// 0 to 7.
			if (linePoints.length <= pointsPerEntryPair * 2)
				linePoints = new float[pointsPerEntryPair * 4];

			for (int j = f.a;
				 j <= (f.c_4 + f.a); j++) {

				o e = dataSet.O(j);

				if (e == null)
					continue;

				linePoints[0] = e.f();
				linePoints[1] = e.c() * phaseY;

				if (j < f.b) {

					o next = dataSet.O(j + 1);

					if (next == null)
						break;

					if (isStepped) {
						linePoints[2] = next.f();
						linePoints[3] = linePoints[1];
						linePoints[4] = linePoints[2];
						linePoints[5] = linePoints[3];
						linePoints[6] = next.f();
						linePoints[7] = next.c() * phaseY;
					} else {
						linePoints[2] = next.f();
						linePoints[3] = next.c() * phaseY;
					}
				} else {
					// The last entry collapses to a zero-length segment.
					linePoints[2] = linePoints[0];
					linePoints[3] = linePoints[1];
				}

				trans.k(linePoints);

				if (!a_5.A(linePoints[0]))
					break;

				// draw only segments within the view port bounds
				if (a_5.z(linePoints[2]) && (a_5.B(linePoints[1]) || a_5.y(linePoints[3]))) {
					c_4.setColor(dataSet.U(j));
					canvas.drawLines(linePoints, 0, pointsPerEntryPair * 2, c_4);
				}
			}

		} else {

			int max = Math.max((f.c_4 + 1) * pointsPerEntryPair, pointsPerEntryPair) * 2;

			int size = entryCount * pointsPerEntryPair;


			if (linePoints.length < Math.max(size, pointsPerEntryPair) * 2)
				linePoints = new float[Math.max(size, pointsPerEntryPair) * 4];

			if (dataSet.O(f.a) != null) {

				int x = 0;
				for (int j = f.a; j <= (f.c_4 + f.a); j++) {
					// At j == 0 the first segment runs from entry 0 to itself.
					o prevPrev = j == 0 ? dataSet.O(0) : dataSet.O(j - 1);
					o prev = dataSet.O(j);
					if (prevPrev == null || prev == null) {
						continue;
					}
					linePoints[x++] = prevPrev.f();
					linePoints[x++] = prevPrev.c() * phaseY;
					if (isStepped) {

						linePoints[x++] = prev.f();
						linePoints[x++] = prevPrev.c() * phaseY;
						linePoints[x++] = prev.f();
						linePoints[x++] = prevPrev.c() * phaseY;
					}
					linePoints[x++] = prev.f();
					linePoints[x++] = prev.c() * phaseY;
				}

				if (x > 0) {
					trans.k(linePoints);

					c_4.setColor(dataSet.K0());

					if(gradientEnabled) {
						c_4.setShader(new LinearGradient(0, a_5.o().top, 0, a_5.o().bottom, gradientColors, gradientPositions, Shader.TileMode.MIRROR));
					}

					canvas.drawLines(linePoints, 0, max, c_4);
				}
			}
		}

		c_4.setPathEffect(null);
	}

	/**
	 * Each band gets one color at both of its edges, giving hard color steps. colors.length must
	 * equal y.length + 1, or the color and position arrays differ in length. y must be non-empty
	 * and is read from its last element down.
	 */
	public void setGradient(boolean isEnabled, final float[] y, final int[] colors) {
		gradientEnabled = isEnabled;

		float[] stops = new float[y.length + 1];
		// The cast throws ClassCastException unless h is a LineChart.
		final float max = ((LineChart) h).getAxisLeft().q();
		final float min = ((LineChart) h).getAxisLeft().r();
		// Example: axis 0 to 100 and y {20, 60} give stops 0.4, 0.8, 1 and positions 0, 0.4, 0.4,
		// 0.8, 0.8, 1.
		stops[0] = (max - y[y.length - 1]) / (max - min);
		for (int i = 1; i < y.length; i++) {
			stops[i] = (y[y.length - i] - y[y.length - i - 1]) / (max - min) + stops[i - 1];
		}
		stops[y.length] = 1;

		gradientPositions = new float[2 * stops.length];
		gradientColors = new int[2 * colors.length];
		int j = 0;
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
