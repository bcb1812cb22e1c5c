/*
 * Static configuration for this app: asset file names and the single expansion file descriptor.
 */
package pack.LarDicoFR;

import pack.LarDico.expansion.XAPKFile;

public final class AppConfig {

	public static final String[] ASSETS = {
		"style.css",
		"trame_page.gif",
		"btn_conjugaison.png",
		"btn_conjugaison_on.png",
		"sound.png",
		"sound_clicked.png",
		"expr6.jpg"
	};

	public static final XAPKFile[] XAPKS = {
		new XAPKFile(true, 12, 37829034l)
	};
}
