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
