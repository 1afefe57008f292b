/*
 * Paints into a fixed 2048×256 RGB_565 bitmap: a dark grey background with a black centre line,
 * plus an optional green waveform. The waveform uses one pixel along x per sample, drawn as line
 * segments between neighbouring samples. Callers draw, then invalidate the view that shows
 * getBitmap.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.ac.renrovik.sdm.visiblelightutil.WavData;

public class WavBitmap {
	private static final int DX = 1;
	/**
	 * Samples beyond index 2047 fall outside the bitmap and are not visible.
	 */
	private static final int BITMAP_WIDTH = 256 * 8;
	private static final int BITMAP_HEIGHT = 256;
	private final Bitmap _bitmap;
	private final Canvas _canvas;
	private final Paint _paintFillBackground;
	private final Paint _paintGridLine;
	private final Paint _paintWaveForm;

	public WavBitmap() {
		_bitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.RGB_565);
		_canvas = new Canvas(_bitmap);
		// background color
		_paintFillBackground = new Paint();
		_paintFillBackground.setColor(Color.DKGRAY);
		// grid color
		_paintGridLine = new Paint();
		_paintGridLine.setColor(Color.BLACK);
		// waveform color
		_paintWaveForm = new Paint();
		_paintWaveForm.setColor(Color.GREEN);
		drawBackground();
	}

	public void drawBackground() {
		_canvas.drawRect(0, 0, BITMAP_WIDTH, BITMAP_HEIGHT, _paintFillBackground);
		_canvas.drawLine(0, BITMAP_HEIGHT / 2, BITMAP_WIDTH, BITMAP_HEIGHT / 2, _paintGridLine);
	}

	public void drawWavData(WavData wavData) {
		drawBackground();
		short[] wavBuffer = wavData.getWavBuffer();
		int yScaleFactorD = getScaleFactor(wavData.getRange());
		drawWavToBitmap(wavBuffer, yScaleFactorD);
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	/**
	 * Returns the larger absolute peak; for example, a range of -5000..3000 gives 5000.
	 */
	private int getScaleFactor(WavData.Range range) {
		int maxMagnitude = Math.abs(range.getMaxValue());
		int minMagnitude = Math.abs(range.getMinValue());
		int scaleFactor = Math.max(maxMagnitude, minMagnitude);
		return scaleFactor;
	}

	private void drawWavToBitmap(short[] wavBuffer, int yScaleFactorD) {
		// pts[]: 線分ごとに xs,ys, xe,ye
		float[] pts = new float[wavBuffer.length * 4];
		// 無音の場合は 0 除算を避ける。
		if (yScaleFactorD == 0) {
			yScaleFactorD = 1;
		}
		// データのレンジが小さい場合は1/2に縮小表示する。
		int yScaleFactorN = (yScaleFactorD < 8192) ? BITMAP_HEIGHT / 4 : BITMAP_HEIGHT / 2;
		int n = wavBuffer.length;
		// 波形描画の起点設定。
		int xs = 0;
		// An empty buffer throws here, because index 0 is read unconditionally.
		int ys = (wavBuffer[0] * yScaleFactorN) / yScaleFactorD + (BITMAP_HEIGHT / 2);
		// パスを作成する。
		int index = 0;
		for (int i = 1; i < n; ++i) {
			int xe = xs + DX;
			// Integer division truncates toward zero before the centre offset is added.
			int ye = (wavBuffer[i] * yScaleFactorN) / yScaleFactorD + (BITMAP_HEIGHT / 2);
			pts[index++] = xs;
			pts[index++] = ys;
			pts[index++] = xe;
			pts[index++] = ye;
			xs = xe;
			ys = ye;
		}
		// ペイントする。
		_canvas.drawLines(pts, _paintWaveForm);
	}
}
