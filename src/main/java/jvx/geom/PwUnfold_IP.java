/*
 * Builds the inspector panel of an unfolding workshop. It has checkboxes and text fields for
 * animation fit, the bounding-box diameters of the first and last frame, a fixed element and
 * splices. It also has buttons to unfold and refold, and a section for improving an unfolding that
 * splits into several parts. The constructor creates all widgets. setParent must run before events
 * arrive, since it binds the workshop, embeds the workshop's animation panel and records the
 * default button color. Handlers drive the workshop's animation time and its start and stop
 * methods, and update copies the workshop's state back, restoring buttons that were turned red
 * while work was pending.
 */
package jvx.geom;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import jv.anim.PsAnimation_IP;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;
import jv.project.PvDisplayIf;

import jvx.project.PjWorkshop_IP;

/**
 * Workshop inspector panel for Unfolding of surfaces.
 */
public class PwUnfold_IP extends PjWorkshop_IP
					      implements ActionListener,
                                     ItemListener
{

    /** Associated unfolding workshop. */
    protected PwUnfold m_pwUnfold;

    /**
     * Control buttons.
     */
    protected Button m_bUnfold;
    protected Button m_bRefold;
    protected Button m_bImprove;
    /** Animation PsAnimation_IP for time steping through unfolding process. */
    protected PsPanel m_animPanel;
    protected PsAnimation_IP m_psAnimation_IP;
    /**	 Checkbox for turning splices on or off. */
    protected Checkbox m_cSplices;
  
    /** AutoFit of Animation. */
    protected Checkbox m_cAutoFit;

	/** Number of parts currently shown in the labels. */
	protected int m_numOfParts = 1;
	protected PsMultiLineLabel m_lNumOfParts;
	/**
	 * Recorded in setParent; update uses it to restore buttons that handlers painted red.
	 */
	protected Color m_colorOfButtons;

	/**
	 * Hidden until the workshop reports more than one part.
	 */
	protected PsPanel m_pImprove;

	protected Checkbox	m_cFixElement;
	protected Checkbox	m_cFixElem;
	protected Checkbox  m_cWeightElem;

	protected TextField m_tFixElement;
	protected TextField m_tDiamFirstFrame;
	protected TextField m_tDiamLastFrame;



protected Label  m_lParts;


public PwUnfold_IP() {

	setTitle(PsConfig.getMessage(48015));
    Container pCheckPanel = new PsPanel( new GridLayout(3,2));
    add(pCheckPanel);
	m_cAutoFit	= new Checkbox(PsConfig.getMessage(54476));
	m_cAutoFit.addItemListener(this);
	pCheckPanel.add(m_cAutoFit);
		
	Container pDiamPanel	  = new PsPanel(new GridLayout(1,2));
	pDiamPanel.add(new Label(PsConfig.getMessage(54477)));
	m_tDiamFirstFrame		  = new TextField(8);
	m_tDiamFirstFrame.addActionListener(this);
	pDiamPanel.add(m_tDiamFirstFrame);
	pCheckPanel.add(pDiamPanel);
	
	// This empty label fills one cell of the three-by-two grid, so the fixed-element checkbox and
	// its field share the last row.
	pCheckPanel.add(new Label(""));
	
	pDiamPanel	  = new PsPanel(new GridLayout(1,2));
	pDiamPanel.add(new Label(PsConfig.getMessage(54478)));
	m_tDiamLastFrame		  = new TextField(8);
	m_tDiamLastFrame.addActionListener(this);
	pDiamPanel.add(m_tDiamLastFrame);
    pCheckPanel.add(pDiamPanel);


	m_cFixElement	= new Checkbox(PsConfig.getMessage(54479));
	m_cFixElement.addItemListener(this);
	pCheckPanel.add(m_cFixElement);

	m_tFixElement			  = new TextField(8);
	m_tFixElement.addActionListener(this);
    pCheckPanel.add(m_tFixElement);
	
	Container pCheckPanel2 = new PsPanel(new GridLayout(1,2));
    add(pCheckPanel2);

	m_cSplices = new Checkbox(PsConfig.getMessage(58048));
	m_cSplices.addItemListener(this);
	pCheckPanel2.add(m_cSplices);

	m_cWeightElem = new Checkbox(PsConfig.getMessage(54481));
	m_cWeightElem.addItemListener(this);
	
	

	// Animation panel.
	m_animPanel = new PsPanel(new BorderLayout());
	add(m_animPanel);

	// Buttons.
	Container pButtonPanel = new PsPanel(new GridLayout(1, 2, 8, 2));

	m_bUnfold = new Button(PsConfig.getMessage(54208));
	m_bUnfold.addActionListener(this);
	pButtonPanel.add(m_bUnfold);

	m_bRefold = new Button(PsConfig.getMessage(54209));
	m_bRefold.addActionListener(this);
	pButtonPanel.add(m_bRefold);
	add(pButtonPanel);


    // improve parts
    m_pImprove = new PsPanel();
	m_lNumOfParts = new PsMultiLineLabel("");
	m_lParts = new Label("");
	m_pImprove.add(m_lParts);
	Container pImproveButtonPanel = new PsPanel(new FlowLayout(FlowLayout.CENTER,0,0));
	m_bImprove = new Button(PsConfig.getMessage(54393));
	m_bImprove.addActionListener(this);
	pImproveButtonPanel.add(m_bImprove);
	m_pImprove.add(pImproveButtonPanel);
	m_pImprove.setVisible(false);

	add(m_pImprove);
	

	// init runs here only when the runtime class is exactly this one, so a subclass instance does
	// not get it from this constructor.
	if (getClass() == PwUnfold_IP.class) {
		init();
		}
}

public void itemStateChanged(ItemEvent evt) {
    Object source = evt.getSource();
    if (source == m_cSplices) {
        m_pwUnfold.m_showSplice = m_cSplices.getState();
        // While the animation runs the flag is only stored; splices are redrawn at once only when
        // the animation is idle.
        if(!m_pwUnfold.m_anim.isRunning()) 
            m_pwUnfold.showSplices(m_cSplices.getState());
    } else if (source == m_cAutoFit)
        m_pwUnfold.m_bAutoFit = m_cAutoFit.getState();
    else if(source == m_cFixElement) {
        m_pwUnfold.setEnabledFixingElement(m_cFixElement.getState());
        // Recomputes the frame at the current time so the change in fixing shows immediately.
        m_pwUnfold.timestep(m_pwUnfold.m_anim.getTime());
    } else if(source == m_cWeightElem) {
        // The weight is 1 when the box is checked and 0 otherwise; update reads it back by
        // comparing it with 1.
        if(m_cWeightElem.getState())
            m_pwUnfold.m_weight = 1;
        else 
            m_pwUnfold.m_weight = 0;
    }
}


public void setParent(PsUpdateIf parent) {
	super.setParent(parent);

	m_pwUnfold	= (PwUnfold)parent;

	// Animation.
	m_animPanel.removeAll();
	// The animation's own info panel is embedded, replacing any panel left from an earlier parent.
	m_psAnimation_IP= (PsAnimation_IP)m_pwUnfold.m_anim.getInfoPanel();
	m_animPanel.add(m_psAnimation_IP, "Center");

	this.validate();
	// This is read after validate and before any handler can paint a button red, so it holds the
	// default background.
	m_colorOfButtons = m_bUnfold.getBackground();
}

public Dimension getDialogSize() {
	 return new Dimension(350, 600);
}

/** Return message describing current action for interactive workshops.
 */
public String getNotice() {

	return PsConfig.getMessage(58049);

}

public boolean update(Object event) {
	// Only workshop events refresh the panel; any other event goes to the superclass.
	if (event instanceof PwUnfold) {
		PsPanel.setState(m_cSplices,    m_pwUnfold.isShowingSplices());
		PsPanel.setState(m_cAutoFit, m_pwUnfold.m_bAutoFit);
		PsPanel.setState(m_cFixElement,  m_pwUnfold.isEnabledFixingElement());
		PsPanel.setState(m_cWeightElem,   m_pwUnfold.m_weight==1);

		PsPanel.setText(m_tDiamFirstFrame, String.valueOf(m_pwUnfold.m_diamBB[0]));
		PsPanel.setText(m_tDiamLastFrame, String.valueOf(m_pwUnfold.m_diamBB[1]));
		PsPanel.setText(m_tFixElement, String.valueOf(m_pwUnfold.getFixedElement()));

        if(m_pwUnfold.m_isFlat)
            m_cWeightElem.setEnabled(false);

		// Labels are rebuilt only when the part count changes to a nonzero value. For example,
		// going from 1 to 3 parts rewrites both labels, while a count of 0 keeps the last text.
		if((m_pwUnfold.m_numOfParts!=m_numOfParts) && m_pwUnfold.m_numOfParts!=0) {
			m_numOfParts = m_pwUnfold.m_numOfParts;
			m_lNumOfParts.setText(PsConfig.getMessage(58050)
								 +" "+m_numOfParts
								 +" "+PsConfig.getMessage(58051)
								 +" "+PsConfig.getMessage(54483));
			m_lParts.setText(PsConfig.getMessage(58050)
								 +" "+m_numOfParts
								 +" "+PsConfig.getMessage(58051)
								 +" "+PsConfig.getMessage(54484));
			m_lNumOfParts.validate();
			m_pImprove.validate();
			this.validate();
		}
		// An update re-enables the unfold button that actionPerformed disabled and restores its
		// default color.
		if(!m_bUnfold.isEnabled()) {
			m_bUnfold.setEnabled(true);
			m_bUnfold.setBackground(m_colorOfButtons);
		}
		// Once the workshop reports that it has stopped, the improve button goes back to its start
		// label and is re-enabled.
		if(!m_bImprove.getLabel().equals(PsConfig.getMessage(54393)) &&
			m_pwUnfold.m_bStopped) {
			m_bImprove.setLabel(PsConfig.getMessage(54393));
			m_bImprove.setBackground(m_colorOfButtons);
			m_bImprove.setEnabled(true);
		}

		// A relayout happens only when the section's visibility actually changes.
		if(m_numOfParts>1) {
			if(!m_pImprove.isVisible()) {
				m_pImprove.setVisible(true);
				this.validate();
				
			}
		} else if(m_pImprove.isVisible()) {
				m_pImprove.setVisible(false);
				this.validate();
			}

		return true;
	} else {
		return super.update(event);
	}
}


public void actionPerformed(ActionEvent evt) {
	Object source = evt.getSource();
	if (source == m_bUnfold) {
		m_pwUnfold.stopAnimation();
		// The button is disabled and red only when the animation still has to reach its end;
		// update restores it later.
		if(m_pwUnfold.m_anim.getTime()!=m_pwUnfold.m_anim.getMaxTime()) {
			m_bUnfold.setEnabled(false);
			m_bUnfold.setBackground(Color.red);
		}
		// When the surface is not unfolded but the time is already at its maximum, the last frame
		// is computed directly instead of setting the time to the value it already holds.
		if (!m_pwUnfold.m_isUnfold && m_pwUnfold.m_anim.getTime() == m_pwUnfold.m_anim.getMaxTime())
			m_pwUnfold.timestep(m_pwUnfold.m_anim.getMaxTime());
		else
			m_pwUnfold.m_anim.setTime(m_pwUnfold.m_anim.getMaxTime());
		// Fit to view.
		Enumeration enumer = m_pwUnfold.m_geom.getDisplays();
		// Every display of the geometry is fitted to the new shape.
		while (enumer.hasMoreElements()) {
			PvDisplayIf display = (PvDisplayIf)enumer.nextElement();
			display.fit();
		}
	} else if (source == m_bRefold) {
		m_pwUnfold.stopAnimation();
		// Refolding jumps the animation to its first time.
		m_pwUnfold.m_anim.setTime(m_pwUnfold.m_anim.getMinTime());
		// Fit to view.
		Enumeration enumer = m_pwUnfold.m_geom.getDisplays();
		while (enumer.hasMoreElements()) {
			PvDisplayIf display = (PvDisplayIf)enumer.nextElement();
			display.fit();
		}
	}	else if (source == m_bImprove) {
		// The button toggles on its label. The start label begins improvement and turns the button
		// red. Any other label stops the improvement, shows a third label and disables the button
		// until update sees that the workshop has stopped.
		if(m_bImprove.getLabel().equals(PsConfig.getMessage(54393))) {
			m_bImprove.setLabel(PsConfig.getMessage(54394));
			m_bImprove.setBackground(Color.red);
			m_pwUnfold.start();
		} else {
			m_bImprove.setLabel(PsConfig.getMessage(54485));
			m_bImprove.setEnabled(false);
			m_pwUnfold.stop();
		}
	} else if (source == m_tDiamFirstFrame) {
		try {
			double diam = (Double.valueOf(m_tDiamFirstFrame.getText())).doubleValue();
			// Only positive diameters are accepted for the first frame; zero or negative input is
			// ignored without a warning.
			if(diam>0.0)
				m_pwUnfold.m_diamBB[0] = diam;
		}
		catch (NumberFormatException e) {
			// Unparsable text only logs a warning, and the stored diameter stays unchanged.
			PsDebug.warning("wrong format = " + m_tDiamFirstFrame.getText());
			return;
		}
	} else if (source == m_tDiamLastFrame) {
		try {
			double diam = (Double.valueOf(m_tDiamLastFrame.getText())).doubleValue();
			// Unlike the first frame, the last frame also accepts 0.
			if(diam>=0.0)
				m_pwUnfold.m_diamBB[1] = diam;
		}
		catch (NumberFormatException e) {
			PsDebug.warning("wrong format = " + m_tDiamLastFrame.getText());
			return;
		}
	} else if (source == m_tFixElement) {
		try {
			int nr = Integer.parseInt(m_tFixElement.getText());
			// An index outside 0 to the element count minus one is ignored, yet the frame is still
			// recomputed. For example, with 10 elements an input of 10 keeps the old fixed
			// element.
			if(nr>=0 && nr<m_pwUnfold.m_geom.getNumElements())
				m_pwUnfold.m_fixedElement = nr;
			m_pwUnfold.timestep(m_pwUnfold.m_anim.getTime());
		}
		catch (NumberFormatException e) {
			// Unparsable text skips the recomputation.
			PsDebug.warning("wrong format = " + m_tFixElement.getText());
			return;
		}
	} else
		super.actionPerformed(evt);
}
/**
 * Initializes the panel.
 */
public void init() {
	super.init();
}

}
