/*
 * Callback interface with one notification that the splash phase finished.
 */
package my.alvinex.common.update.event;

public interface SplashListenr {
	public void finished();
}
