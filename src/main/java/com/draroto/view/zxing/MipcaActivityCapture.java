/*
 * Shows the camera preview and decodes it one frame at a time with zxing; the first decoded text
 * is sent to ScanSucess under the extra "result" and this activity finishes. The camera opens only
 * once the preview surface exists: onResume opens it directly when hasSurface is set and otherwise
 * waits for surfaceCreated, and onPause releases it. Frames are requested with a one-shot
 * callback, and onPreviewFrame asks for the next one only after a failed decode, so frames are
 * decoded one after another.
 */
package com.draroto.view.zxing;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.draroto.activity.R;
import com.draroto.activity.home.ScanSucess;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫一扫：相机预览，逐帧用 zxing 识别；识别出文字后打开 ScanSucess（extra "result"）并关闭本页。
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	/**
	 * Tracks whether the preview surface exists, since the camera can only start its preview on an
	 * existing surface.
	 */
	private boolean hasSurface;
	private MultiFormatReader multiFormatReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// 退出
		findViewById(R.id.ib_tuichu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The frame callback is cleared before stopping and releasing, so no frame is handed
			// over from a released camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// Prevents a second open when both onResume and surfaceCreated reach this method.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			// Rotates the preview 90 degrees for a portrait screen; the decoded frame data itself
			// is not rotated.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException | RuntimeException e) {
			// 相机被占用或没有权限
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		camera.startPreview();
		// Asks for exactly one frame; onPreviewFrame asks for the next.
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** 一帧预览（NV21），识别不出就取下一帧 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole frame is used with no crop; in NV21 the first width * height bytes are the
		// luminance that zxing reads.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result rawResult = null;
		try {
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// 这一帧里没有码
		} finally {
			// Clears the reader's state in every case, so each frame is decoded fresh.
			multiFormatReader.reset();
		}
		if (rawResult != null) {
			Intent intent = new Intent(this, ScanSucess.class);
			intent.putExtra("result", rawResult.getText());
			startActivity(intent);
			finish();
		} else {
			// No code in this frame, so the next frame is requested.
			camera.setOneShotPreviewCallback(this);
		}
	}
}
