package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.vecmath.PdVector;

import jvx.project.PjWorkshop_IP;

/**
 * Panel of a PwHodge: it sets up the decomposition of the selected vector field of the surface,
 * shows the displays of the gradient, co-gradient and harmonic parts, starts and stops the
 * computation and switches the graphs of the potentials, the features and their detection.
 */
public class PwHodge_IP extends PjWorkshop_IP implements ItemListener {

	/** Workshop of the panel. */
	protected PwHodge		m_hodge;
	/** Buttons starting and stopping the computation. */
	protected Button		m_bCompute, m_bStop;
	/** Visibility of the graphs of u and w and of the features. */
	protected Checkbox		m_cGraphU, m_cGraphW, m_cFeatures;
	/** Potentials fixed to zero at the boundary. */
	protected Checkbox		m_cZeroU, m_cZeroW;
	/** Recompute when the field changes. */
	protected Checkbox		m_cAutoUpdate;
	/** Detection of sinks and sources, vortices, saddles. */
	protected Checkbox		m_cSinks, m_cVortices, m_cSaddles;
	/** State of the computation. */
	protected Label			m_lStatus;

	/** Create the panel. */
	public PwHodge_IP() {
		super();
		m_bCompute	= new Button("Compute");
		m_bCompute.addActionListener(this);
		m_bStop		= new Button("Stop");
		m_bStop.addActionListener(this);
		m_cGraphU	= new Checkbox("Graph of u", true);
		m_cGraphW	= new Checkbox("Graph of w", true);
		m_cFeatures	= new Checkbox("Features", true);
		m_cZeroU	= new Checkbox("u zero at boundary", false);
		m_cZeroW	= new Checkbox("w zero at boundary", false);
		m_cAutoUpdate = new Checkbox("Update automatically", false);
		m_cSinks	= new Checkbox("Sinks and sources", true);
		m_cVortices	= new Checkbox("Vortices", true);
		m_cSaddles	= new Checkbox("Saddles", true);
		Checkbox[] box = {m_cGraphU, m_cGraphW, m_cFeatures, m_cZeroU, m_cZeroW, m_cAutoUpdate, m_cSinks, m_cVortices, m_cSaddles};
		for (int i = 0; i < box.length; i++)
			box[i].addItemListener(this);
		m_lStatus	= new Label("");
		if (getClass() == PwHodge_IP.class)
			init();
	}

	/**
	 * Set up the decomposition of the surface's selected field, or of a copy per element if it is
	 * given per vertex, show the three displays and the controls.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_hodge = (PwHodge)parent;
		setTitle(m_hodge.getName());
		add(m_hodge.m_selectedVF.assureInspector("Info", "_IP"));
		Panel p = new Panel(new GridLayout(0, 2));
		p.add(m_cGraphU);
		p.add(m_cGraphW);
		p.add(m_cFeatures);
		p.add(m_cAutoUpdate);
		p.add(m_cZeroU);
		p.add(m_cZeroW);
		add(p);
		addSubTitle("Detect");
		p = new Panel(new GridLayout(1, 3));
		p.add(m_cSinks);
		p.add(m_cVortices);
		p.add(m_cSaddles);
		add(p);
		add(m_hodge.m_offset.assureInspector("Info", "_IP"));
		add(m_hodge.m_scale.assureInspector("Info", "_IP"));
		add(m_hodge.m_scaleEmblem.assureInspector("Info", "_IP"));
		p = new Panel();
		p.add(m_bCompute);
		p.add(m_bStop);
		p.add(m_lStatus);
		add(p);
		validate();

		if (!(m_hodge.getGeometry() instanceof PgElementSet))
			return;
		PgElementSet domain = (PgElementSet)m_hodge.getGeometry();
		int ind = elementField(domain);
		if (ind < 0)
			return;
		m_hodge.setDetectionFlags(detectionFlags());
		m_hodge.setVectorField(domain, ind);
		if (m_hodge.getVectorFieldIndex() < 0)
			return;
		showParts();
		for (int i = 0; i < 3; i++)
			m_hodge.setDisplayVisibility(i, true);
	}

	/**
	 * Index of the selected field of the domain if it is given per element, else of a new field
	 * per element, the means of the selected field over the corners; -1 without fields.
	 */
	protected static int elementField(PgElementSet domain) {
		PgVectorField vf = domain.getSelectedVectorField();
		if (vf == null) {
			PsDebug.warning("the surface has no vector field");
			return -1;
		}
		if (vf.getBasedOn() == 1)
			return domain.getIndexOfVectorField(vf);
		PgVectorField ef = new PgVectorField(vf.getDimOfVectors());
		ef.setName(vf.getName() + " per element");
		ef.setBasedOn(1);
		ef.setGeometry(domain);
		PdVector[] vec = vf.getVectors(), res = ef.getVectors();
		for (int e = 0; e < domain.getNumElements(); e++) {
			int[] el = domain.getElement(e).m_data;
			for (int k = 0; k < el.length; k++)
				res[e].add(vec[el[k]]);
			res[e].multScalar(1. / el.length);
		}
		domain.addVectorField(ef);
		domain.selectVectorField(ef);
		return domain.getIndexOfVectorField(ef);
	}

	/** Bits of the detection flags checked in the panel. */
	protected int detectionFlags() {
		return (m_cSinks.getState() ? PwHodge.DETECT_SINKS_SOURCES : 0)
			| (m_cVortices.getState() ? PwHodge.DETECT_VORTICES : 0)
			| (m_cSaddles.getState() ? PwHodge.DETECT_SADDLES : 0);
	}

	/** Make the parts visible and the graphs and features as checked, where they differ. */
	protected void showParts() {
		for (int i = 0; i < 3; i++)
			if (!m_hodge.getVisibleComponent(i))
				m_hodge.setVisibleComponent(i, true);
		if (m_hodge.getVisibleGraph(0) != m_cGraphU.getState())
			m_hodge.setVisibleGraph(0, m_cGraphU.getState());
		if (m_hodge.getVisibleGraph(1) != m_cGraphW.getState())
			m_hodge.setVisibleGraph(1, m_cGraphW.getState());
		for (int i = 0; i < 2; i++)
			if (m_hodge.getVisibleFeat(i) != m_cFeatures.getState())
				m_hodge.setVisibleFeat(i, m_cFeatures.getState());
	}

	/** Refresh the status and keep the parts shown after the field was chosen anew. */
	public boolean update(Object event) {
		if (event != m_hodge || m_hodge == null)
			return super.update(event);
		if (m_hodge.getVectorFieldIndex() >= 0)
			showParts();
		m_lStatus.setText(m_hodge.isMinimizing() ? "Computing ..." : "");
		PsPanel.setState(m_cZeroU, m_hodge.getZeroBoundsU());
		PsPanel.setState(m_cZeroW, m_hodge.getZeroBoundsW());
		PsPanel.setState(m_cAutoUpdate, m_hodge.getAutoUpdate());
		return true;
	}

	/** Compute and Stop start and stop the decomposition. */
	public void actionPerformed(ActionEvent event) {
		if (m_hodge != null && event.getSource() == m_bCompute) {
			m_hodge.minimize();
			m_lStatus.setText(m_hodge.isMinimizing() ? "Computing ..." : "");
		} else if (m_hodge != null && event.getSource() == m_bStop) {
			m_hodge.stop();
			m_lStatus.setText("");
		} else
			super.actionPerformed(event);
	}

	/** The checkboxes switch the views, the boundary conditions and the detection. */
	public void itemStateChanged(ItemEvent event) {
		if (m_hodge == null || m_hodge.getVectorFieldIndex() < 0)
			return;
		Object source = event.getSource();
		if (source == m_cGraphU || source == m_cGraphW || source == m_cFeatures)
			showParts();
		else if (source == m_cZeroU)
			m_hodge.setZeroBoundsU(m_cZeroU.getState());
		else if (source == m_cZeroW)
			m_hodge.setZeroBoundsW(m_cZeroW.getState());
		else if (source == m_cAutoUpdate)
			m_hodge.setAutoUpdate(m_cAutoUpdate.getState());
		else
			m_hodge.setDetectionFlags(detectionFlags());
	}

	/** Get the notice of the panel. */
	public String getNotice() {
		return "Splits the selected vector field into its gradient, co-gradient and harmonic parts, each shown in a display of its own. Press Compute to start.";
	}

	/** Get the size of a dialog showing the panel. */
	public Dimension getDialogSize() {
		return new Dimension(420, 520);
	}
}
