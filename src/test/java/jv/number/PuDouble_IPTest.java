package jv.number;

import static org.junit.Assert.assertEquals;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;

import org.junit.Test;

import jv.object.PsUpdateIf;

public class PuDouble_IPTest {

	/** Parent counting the updates it receives from a given number. */
	private static class Parent implements PsUpdateIf {
		Object m_number;
		int m_count;
		public boolean update(Object event) {
			if (event == m_number)
				m_count++;
			return true;
		}
	}

	/** Move a slider as the user would: set its value, then dispatch the AWT event. */
	private static void userMoves(Scrollbar slider, int tick) {
		slider.setValue(tick);
		slider.dispatchEvent(new AdjustmentEvent(slider, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
			AdjustmentEvent.TRACK, tick));
	}

	@Test
	public void userChangeReachesParentOnceAndRefreshDoesNot() {
		Parent parent = new Parent();
		PuDouble number = new PuDouble("eps", parent);
		parent.m_number = number;
		number.setDefBounds(-1., 1., 0.01, 0.1);
		number.setDefValue(0.5);
		number.init();
		PuDouble_IP panel = (PuDouble_IP)number.getInfoPanel();
		assertEquals(150, panel.m_slider.getValue());

		userMoves(panel.m_slider, 130);
		assertEquals(0.3, number.getValue(), 0.);
		assertEquals(1, parent.m_count);
		assertEquals("0.3", panel.m_text.getText());

		// Typing a value and pressing Enter works the same way, clamped to the bounds.
		panel.m_text.setText("7");
		panel.actionPerformed(new java.awt.event.ActionEvent(panel.m_text, 1001, "7"));
		assertEquals(1., number.getValue(), 0.);
		assertEquals(2, parent.m_count);
		assertEquals(200, panel.m_slider.getValue());

		// A value and bounds set by code show in the panel at once, without reaching the parent.
		number.setValue(-0.25);
		number.setBounds(-2., 2., 0.05, 0.5);
		assertEquals(2, parent.m_count);
		assertEquals(35, panel.m_slider.getValue());
		assertEquals("-0.25", panel.m_text.getText());

		// The integer panel behaves alike.
		Parent iParent = new Parent();
		PuInteger steps = new PuInteger("steps", iParent);
		iParent.m_number = steps;
		steps.setDefBounds(2, 100, 1, 10);
		steps.setDefValue(20);
		steps.init();
		PuInteger_IP iPanel = (PuInteger_IP)steps.getInfoPanel();
		assertEquals(18, iPanel.m_slider.getValue());
		userMoves(iPanel.m_slider, 40);
		assertEquals(42, steps.getValue());
		assertEquals(1, iParent.m_count);
		steps.setValue(7);
		assertEquals(1, iParent.m_count);
		assertEquals(5, iPanel.m_slider.getValue());
		assertEquals("7", iPanel.m_text.getText());
	}
}
