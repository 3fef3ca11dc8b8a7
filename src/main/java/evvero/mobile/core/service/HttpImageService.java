/*
 * Fetches an image through HttpService and decodes the response into a Bitmap, optionally resized
 * to the requested size. parse reports one outcome per call: onSuccess with the bitmap, onAborted
 * when decoding yielded null after cancellation, or onFailed with ImageCorruptException otherwise,
 * posted through _currentThread when set.
 */
package evvero.mobile.core.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class HttpImageService extends HttpService<Bitmap> {

	public HttpImageService(HttpImageConnectionInput input) {
		super(input);
		_connection.showProgress = true;
	}

	@Override
	protected Bitmap parse(InputStream in) {
		
		final Bitmap bitmap = resize(in);
		
		if (bitmap != null) {
			if (_currentThread != null) {
				_currentThread.post(new Runnable() { public void run() { onSuccess(bitmap); } });
			} else onSuccess(bitmap);
		} else {
			if (_isCanceled) {
				if (_currentThread != null) {
					_currentThread.post(new Runnable() { public void run() { onAborted(new HttpConnectionAbortException()); } });
				} else onAborted(new HttpConnectionAbortException());
				
			} else {
				if (_currentThread != null) {
					_currentThread.post(new Runnable() { public void run() { onFailed(new ImageCorruptException()); } });
				} else onFailed(new ImageCorruptException());
				
			}
		}
		
		return bitmap;
	}
	
	protected Bitmap resize(InputStream in) {
		Bitmap outPut = null;
			try {
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				HttpImageConnectionInput input = (HttpImageConnectionInput) _input;
				
				// Resizing happens only with a nonzero option, a positive target size and a size
				// mismatch; e.g. a 200x100 bitmap requested at 200x100 is returned unscaled.
				if (input.resizeOption != 0 && input.requestWidth > 0 && input.requestHeight > 0
						&& (bmp.getWidth() != input.requestWidth || bmp.getHeight() != input.requestHeight)) {
					if (input.resizeOption == 2) {
						outPut = BitmapTools.scaleProportional(bmp, input.requestWidth, input.requestHeight);
						// The decoded source is recycled once a scaled copy exists; any other
						// nonzero option leaves outPut null, which parse reports as a failure.
						bmp.recycle();
					} else if (input.resizeOption == 3) {
						outPut = BitmapTools.scaleToFill(bmp, input.requestWidth, input.requestHeight, 1);
						bmp.recycle();
					} else if (input.resizeOption == 1) {
						outPut = BitmapTools.scale(bmp, input.requestWidth, input.requestHeight);
						bmp.recycle();
					}
					
				} else {
					outPut = bmp;
				}
			} catch (Exception ex) {
				outPut = null;
			
			} catch (Error er) {
				outPut = null;
				er.printStackTrace();
			}
		
		return outPut;
	}

}
