/*
 * STAND-IN for the third-party dialog classes the program bundles under jvx.thirdParty.acmeGui,
 * which are not available here: a small working replacement written from its callers.
 */
package jvx.thirdParty.acmeGui;

import java.awt.Frame;

/**
 * Modal question with the buttons Yes (answer 1) and No (answer 2).
 */
public class YesNoBox extends ButtonDialog {

	/** Create the question box over the frame. */
	public YesNoBox(Frame frame, String title, String message) {
		super(frame, title, message, new String[] {"Yes", "No"});
	}
}
