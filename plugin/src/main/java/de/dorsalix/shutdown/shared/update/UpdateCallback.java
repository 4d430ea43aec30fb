package de.dorsalix.shutdown.shared.update;

/**
 * Receives each status message from the update check, one call per message.
 */
public interface UpdateCallback<T> {
	public void call(T t);

}
