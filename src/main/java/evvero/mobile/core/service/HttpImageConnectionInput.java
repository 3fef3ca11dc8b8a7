package evvero.mobile.core.service;

public abstract class HttpImageConnectionInput extends HttpConnectionInput {

	/** 0 keep, 1 stretch, 2 proportional, 3 fill and crop */
	public int resizeOption;
	public int requestWidth;
	public int requestHeight;
}
