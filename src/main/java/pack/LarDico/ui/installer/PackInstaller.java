/*
 * Contract to check and install a pack, reporting the outcome through a listener.
 */
package pack.LarDico.ui.installer;

public interface PackInstaller {

	interface Listener {

		void onError();
		void onFinish();
	}

	boolean verifyPack();
	void installPack();
}
