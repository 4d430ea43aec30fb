/*
 * Generic single-method hook that hands one value of type T to its implementer.
 */
package de.dorsalix.shutdown.shared.metrics;

public interface Callback <T>{
	public void call(T t);
}
