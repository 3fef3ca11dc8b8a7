package evvero.mobile.service;

/**
 * A data record of a response (one <data> element).
 */
public class SDDataOutput extends SDOutput {

	private static final long serialVersionUID = -5622263937440001093L;
}
