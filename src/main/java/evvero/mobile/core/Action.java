/*
 * Base type for a unit of work; subclasses implement execute().
 */
package evvero.mobile.core;

public abstract class Action {

	public abstract void execute();
}
