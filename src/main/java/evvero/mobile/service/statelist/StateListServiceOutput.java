package evvero.mobile.service.statelist;

import evvero.mobile.service.SDDataOutput;

/**
 * One state of a country; nothing reads its keys yet.
 */
public class StateListServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = -4216940657104532841L;
}
