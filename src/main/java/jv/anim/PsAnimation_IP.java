package jv.anim;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Locale;

import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Info panel of an animation: the time in a text field, a time slider, and buttons to play and
 * stop. Moving the slider or entering a time sets the animation's time. update(animation)
 * refreshes the panel, on the AWT event thread, without firing user events.
 */
public class PsAnimation_IP extends PsPanel implements ActionListener, AdjustmentListener {

	/** Largest number of slider ticks over the time interval. */
	protected static final int MAX_TICKS = 10000;

	/** Inspected animation. */
	protected PsAnimation m_anim;
	/** Text field showing the time. */
	protected TextField m_tTime;
	/** Time slider. */
	protected Scrollbar m_sTime;
	/** Button starting the animation. */
	protected Button m_bPlay;
	/** Button stopping the animation. */
	protected Button m_bStop;
	/** Time of one slider tick. */
	protected double m_tick = 1.;
	/** Number of slider ticks over the interval; the last tick is the end. */
	protected int m_numTicks;
	/** Flag set while the widgets are refreshed, so that their events are ignored. */
	private boolean m_bRefreshing;
	/** Flag whether a refresh waits on the event thread. */
	private volatile boolean m_bRefreshPending;

	/** Create the panel; setParent attaches it to an animation. */
	public PsAnimation_IP() {
		super();
		Panel row = new Panel(new BorderLayout(4, 0));
		row.add(new Label("Time", Label.LEFT), BorderLayout.CENTER);
		m_tTime = new TextField(8);
		m_tTime.addActionListener(this);
		row.add(m_tTime, BorderLayout.EAST);
		add(row);
		m_sTime = new Scrollbar(Scrollbar.HORIZONTAL);
		m_sTime.addAdjustmentListener(this);
		add(m_sTime);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bPlay = new Button("Play");
		m_bPlay.addActionListener(this);
		buttons.add(m_bPlay);
		m_bStop = new Button("Stop");
		m_bStop.addActionListener(this);
		buttons.add(m_bStop);
		add(buttons);
		if (getClass() == PsAnimation_IP.class)
			init();
	}

	/** Attach the panel to an animation and show its state. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		if (!(parent instanceof PsAnimation)) {
			PsDebug.warning("parent is no PsAnimation: " + parent);
			m_anim = null;
			return;
		}
		m_anim = (PsAnimation)parent;
		setTitle(m_anim.getName());
		refresh();
	}

	/** Refresh the panel if the event is the inspected animation. */
	public boolean update(Object event) {
		if (event == null || event != m_anim)
			return super.update(event);
		if (EventQueue.isDispatchThread())
			refresh();
		else if (!m_bRefreshPending) {
			m_bRefreshPending = true;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					m_bRefreshPending = false;
					refresh();
				}
			});
		}
		return true;
	}

	/** Play, stop, or take the time typed into the text field. */
	public void actionPerformed(ActionEvent event) {
		if (m_anim == null)
			return;
		Object source = event.getSource();
		if (source == m_bPlay)
			m_anim.start();
		else if (source == m_bStop)
			m_anim.stop();
		else if (source == m_tTime) {
			try {
				m_anim.setTime(Double.parseDouble(m_tTime.getText().trim()));
			} catch (NumberFormatException e) {
				PsDebug.warning("wrong number format = " + m_tTime.getText());
				refresh();
			}
		}
	}

	/** Set the time chosen with the slider. */
	public void adjustmentValueChanged(AdjustmentEvent event) {
		if (m_bRefreshing || m_anim == null)
			return;
		int tick = m_sTime.getValue();
		m_anim.setTime(tick >= m_numTicks ? m_anim.getMaxTime() : m_anim.getMinTime() + tick * m_tick);
	}

	/** Show time, interval and running state of the animation. */
	private void refresh() {
		if (m_anim == null)
			return;
		m_bRefreshing = true;
		try {
			if (getTitle() != null && !getTitle().getText().equals(m_anim.getName()))
				setTitle(m_anim.getName());
			double min = m_anim.getMinTime();
			double range = m_anim.getMaxTime() - min;
			m_tick = range / m_anim.m_step <= MAX_TICKS ? m_anim.m_step : range / MAX_TICKS;
			if (!(m_tick > 0.))
				m_tick = 1.;
			m_numTicks = (int)Math.ceil(range / m_tick - 1.e-9);
			double time = m_anim.getTime();
			int tick = time >= m_anim.getMaxTime() ? m_numTicks
				: (int)Math.max(0, Math.min(m_numTicks, Math.round((time - min) / m_tick)));
			int visible = Math.max(1, m_numTicks / 20);
			m_sTime.setValues(tick, visible, 0, m_numTicks + visible);
			m_sTime.setUnitIncrement(1);
			m_sTime.setBlockIncrement(Math.max(1, (int)Math.round(m_anim.m_pageStep / m_tick)));
			String text = String.format(Locale.ROOT, "%.4f", time);
			setText(m_tTime, text);
			boolean running = m_anim.isRunning();
			m_bPlay.setEnabled(!running);
			m_bStop.setEnabled(running);
		} finally {
			m_bRefreshing = false;
		}
	}
}
