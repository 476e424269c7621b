package jvx.geom;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.numeric.PnLIC;
import jvx.project.PjWorkshop_IP;

/** 
 * Dialog for the texture computations of a texture workshop.
 */
public class PwTexture_IP extends PjWorkshop_IP implements ActionListener {

	/** used Workshop */
	protected PwTexture				m_pwTexture;
    /** Panel for information about texture size. */
	protected PsPanel				m_pSize;
    /** Button for computing the texture size. */
    protected Button              m_bComputeTexSize;
    /** Button to burn the texture in the workshop. */
    protected Button              m_bBurn;
    /** label to give info on texture size. */
    protected Label               m_lTextureSize;
    
	/**
	 * Default constructor.
	 */
	public PwTexture_IP() {
		// The exact-class test below lets a subclass constructor finish its own setup before the
		// GUI is built.
		super();
		// Subclasses call init() themselves.
		if (getClass() == PwTexture_IP.class)
			init();
	}

    /** 
     * Set the external parent Workshop at which reports are directed.
     */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
        // The parent must be a PwTexture, otherwise this cast throws ClassCastException.
        m_pwTexture = (PwTexture)parent;
        // m_pSize is created in init(), so this must run after init(). Clearing first keeps
        // repeated calls from stacking inspectors.
        m_pSize.removeAll();
        m_pSize.add(m_pwTexture.m_LICSize.assureInspector("Info", "_IP"));
        m_pSize.validate();
	}

	////////////////////////////////////////////////////////////////////////
	//						SIZE AND TEXT                                 //
	////////////////////////////////////////////////////////////////////////


    /**
     * Returns the initial size of this dialog.
     */
    public Dimension getDialogSize() {
        return new Dimension(370, 400);
    }
    
    /**
     * Get short info notice about this operator; describing its method
     * and purpose briefly.
     */
    public String getNotice() {
        return PsConfig.getMessage(54383);
    }
    
	////////////////////////////////////////////////////////////////////////
	//						ACTIONS and EVENTS                            //
	////////////////////////////////////////////////////////////////////////

    /** Update method to report changes in used geometry. 
     */
	public boolean update(Object event) {
		// Until setParent() has run there is no workshop, and events are reported as handled.
		if (m_pwTexture == null)
			return true;
		// Events from the workshop itself are absorbed here and not passed on to the superclass.
		if (event == m_pwTexture) {
			return true;
		}
		else
			return super.update(event);
	}    

    /** 
     * Action method to handle button events.
     */
    public void actionPerformed(ActionEvent ae) {
        if (m_pwTexture == null)
            return;
        Object o = ae.getSource();
        if (o == m_bBurn) {
        	m_pwTexture.burn();
        	return;
        } 
        else if (o == m_bComputeTexSize) { //compute texture size...
            // Red marks the computation while it runs. The saved colour is restored on both exit
            // paths below.
            Color color = m_bComputeTexSize.getBackground();
            m_bComputeTexSize.setBackground(Color.red);
            double p[] = PnLIC.makeElementTextureCoords(m_pwTexture.m_geom, m_pwTexture.m_LICSize.getValue());

			// A first entry below 1e-10 counts as no result, and the label keeps its previous
			// text.
			if(p[0] < 1.e-10) {
				m_bComputeTexSize.setBackground(color);
				return;
			}
			// The two dimensions are truncated toward zero, e.g. 255.9 becomes 255.
			int xdim = (int)p[1];
			int ydim = (int)p[2];
			m_lTextureSize.setText(PsConfig.getMessage(54307) + ": " + xdim + " x " + ydim);
			m_bComputeTexSize.setBackground(color);
			return;
        }
        // Events from any other source go to the inherited handler.
        super.actionPerformed(ae);
    }


	////////////////////////////////////////////////////////////////////////
	//						HANDLING of PROPERTIES                        //
	////////////////////////////////////////////////////////////////////////

    /**
     * Initialize this dialog by registering the fields and intializing GUI.
     */
    public void init() {
        super.init();

        setTitle(PsConfig.getMessage(54380));
        
        Panel p1 = new Panel();
		// The 2x2 grid gets three components, so one cell stays empty.
		p1.setLayout(new GridLayout(2,2));

		m_bComputeTexSize = new Button(PsConfig.getMessage(54381));
		m_bComputeTexSize.addActionListener(this);
    	p1.add(m_bComputeTexSize);

    	m_bBurn 				= new Button(PsConfig.getMessage(54382));
		m_bBurn.addActionListener(this);
    	p1.add(m_bBurn);

    	m_lTextureSize 			= new Label("");
        p1.add(m_lTextureSize);

        add(p1);

		m_pSize = new PsPanel();
		add(m_pSize);
	}

}
