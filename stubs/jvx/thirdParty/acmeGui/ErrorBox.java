/*
 * STAND-IN for the third-party dialog classes the program bundles under jvx.thirdParty.acmeGui,
 * which are not available here: a small working replacement written from its callers.
 */
package jvx.thirdParty.acmeGui;

import java.awt.Frame;

/**
 * Modal error message with an OK button.
 */
public class ErrorBox extends ButtonDialog {

	/** Create the error box over the frame. */
	public ErrorBox(Frame frame, String title, String message) {
		super(frame, title, message, new String[] {"OK"});
	}
}
