package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 *  Workshop interactive panel for inspector of a texture generator workshop
 *
 */

public class PwLIC_IP extends PjWorkshop_IP implements ActionListener, ItemListener {

  protected PwLIC      m_pwLIC;          // associated object
  protected PsPanel    m_pLIC;                // Panel for all LIC properties
  protected Button    m_bMakeLIC; // whether we make our texture
  protected Checkbox  m_cFast; // whether we use ironed out first order RK2 splines
  protected Label     m_lTime; // time spent to compute LIC
  protected Label     m_lTextureSize; // texture Size in pixels
  protected Button    m_bComputeTexSize; // whether we want to compute LIC texture size
  protected Button    m_bComputePreview; // whether we compute a preview
  protected Checkbox  m_cIgnoreDir; // whether we use the vector field vectors, or only their direction
  protected Checkbox  m_cManyUpdates;   // whether we send many updates or not

  /**
    Constructor. Initializes all member variables */
  public PwLIC_IP()    {
	  setTitle(PsConfig.getMessage(54109));
	  m_lTime = new Label("");
             m_lTextureSize = new Label("");
      // Placeholder for existence panel.
      m_pLIC = new PsPanel();
      // Create a Checkbox with two GUI-elements
      m_cFast = new Checkbox(PsConfig.getMessage(54115), false);
      m_cFast.addItemListener(this);
      m_bMakeLIC = new Button(PsConfig.getMessage(54034));
      m_bMakeLIC.addActionListener(this);
       m_bComputeTexSize = new Button(PsConfig.getMessage(54116)+":"); // Button to compute LIC texture size
       m_bComputeTexSize.addActionListener(this);
      // Create a Checkbox with two GUI-elements
    m_cIgnoreDir = new Checkbox(PsConfig.getMessage(54303), false);
    m_cIgnoreDir.addItemListener(this);
	  // Create a Checkbox with two GUI-elements
	  m_cManyUpdates = new Checkbox(PsConfig.getMessage(54305), false);
	  m_cManyUpdates.addItemListener(this);
	  // Create a button to start a preview
	  m_bComputePreview = new Button(PsConfig.getMessage(54306));
	  m_bComputePreview.addActionListener(this);

      add(m_pLIC); // Add panels to dialog
      if(getClass() == PwLIC_IP.class)
         init();  // init if not subclassed
}

    /**
      Called when the state of a checkbox has changed.
      @param evt event caused by the checkbox
    */
    public void itemStateChanged(ItemEvent evt) {
        // Events that come before a workshop is attached through setParent are ignored.
        if(m_pwLIC == null)
	  return;
	Object source = evt.getSource();
	// The checkbox states are copied into the workshop; each setter except the one for many
	// updates also notifies the panel.
	if(source == m_cFast) {
		m_pwLIC.setFast(evt.getStateChange() == ItemEvent.SELECTED);
	return;
    }
	else if(source == m_cIgnoreDir) {
		m_pwLIC.setIgnoreDirection(m_cIgnoreDir.getState());
	return;
    }
	else if(source == m_cManyUpdates) {
		m_pwLIC.setSendManyUpdates(m_cManyUpdates.getState());
	return;
    }
  }

  /**
 Method to change the worker for this interactive panel.
 @param parent a new parent
 */
 public void setParent(PsUpdateIf parent) {
 super.setParent(parent);
	// The parent must be a PwLIC; the cast fails for any other workshop.
	m_pwLIC = (PwLIC)parent;
       // Reset stuff from previous entry if necessary
        m_pLIC.removeAll();  // remove panels of previous worker
       // Add checkbox "Fast" and checkbox "ignore direction"
        Container jPan = new Panel(new GridLayout(2, 2));  // insert panel p
       jPan.add(m_cIgnoreDir); // insert checkbox "ignore direction" in panel p
        jPan.add(m_cFast); // insert checkbox "fast" in panel p
      jPan.add(m_cManyUpdates); // insert checkbox "many updates" in panel p
        m_pLIC.add(jPan); // insert panel p in LIC panel
           // Each parameter inspector is added only if the slider exists.
           if(m_pwLIC.m_vfIndex != null)
            m_pLIC.add(m_pwLIC.m_vfIndex.assureInspector("Info","_IP"));
           if(m_pwLIC.m_stepSize != null)
              m_pLIC.add(m_pwLIC.m_stepSize.assureInspector("Info","_IP"));
               if(m_pwLIC.m_conv != null)
            m_pLIC.add(m_pwLIC.m_conv.assureInspector("Info","_IP"));
               if(m_pwLIC.m_minConv != null)
				  m_pLIC.add(m_pwLIC.m_minConv.assureInspector("Info","_IP"));
				  if(m_pwLIC.m_coarseness != null)
              m_pLIC.add(m_pwLIC.m_coarseness.assureInspector("Info","_IP"));
              if(m_pwLIC.m_contrast != null)
				  m_pLIC.add(m_pwLIC.m_contrast.assureInspector("Info","_IP"));
			   if(m_pwLIC.m_LICSize != null)
				  m_pLIC.add(m_pwLIC.m_LICSize.assureInspector("Info","_IP"));
              jPan = new Panel(new GridLayout(2, 3));
              jPan.add(m_bComputeTexSize);
              jPan.add(m_bMakeLIC);
			  jPan.add(m_bComputePreview);
              jPan.add(m_lTextureSize);
              jPan.add(m_lTime);

        m_pLIC.add(jPan);  // add button panel to LIC panel
 }

    /**
        Method to set the time
       */
      public void setTime(long Time)  {
        // A negative time, such as the -1 held before the first run, is shown as dashes.
        if(Time < 0)
           m_lTime.setText(PsConfig.getMessage(54118)+": --");
        else
            m_lTime.setText(PsConfig.getMessage(54118)+": "+Time+" "+PsConfig.getMessage(54119));
   }

    /**
        Method to set some string instead of the time
       */
      public void setTime(String comment)  {
          m_lTime.setText(PsConfig.getMessage(54118)+": "+comment);
   }


  /**
   Returns the message that shows up in the dialog's notice
   field.
  */
  public String getNotice() {
    return PsConfig.getMessage(54117);
  }

 /**
     Method telling the methods calling this dialog its desired initial size
  */
  public java.awt.Dimension getDialogSize()    {
      return new Dimension(400,580);
  }

  /**
    Update method. Called when a worker has made a change
    @param event object that caused the update
  */
  public boolean update(Object event)  {
	  if(event != null && event == m_pwLIC)  {
             Dimension size = m_pwLIC.getTextureSize();
               // A zero dimension means the texture size has not been computed or has been
               // invalidated.
               if(size.width == 0 || size.height == 0)
                  m_lTextureSize.setText(PsConfig.getMessage(54307)+": -- x --");
                else
                 m_lTextureSize.setText(PsConfig.getMessage(54307)+": "+size.width+" x "+size.height);
				m_lTextureSize.invalidate();
				m_pLIC.validate();
	      m_cFast.setState(m_pwLIC.getFast());
	    m_cIgnoreDir.setState(m_pwLIC.getIgnoreDirection());
	    m_cManyUpdates.setState(m_pwLIC.getSendManyUpdates());
	    // ignoring the direction is only possible for vertex based vector fields
	    if(m_pwLIC.getGeometry() != null
	    	&& m_pwLIC.getVectorFieldIndex() >= 0
	    	&& ((PgElementSet)m_pwLIC.getGeometry()).getVectorField(m_pwLIC.getVectorFieldIndex()).getBasedOn() == 0)
	    	m_cIgnoreDir.setEnabled(true);
	    else
	    	m_cIgnoreDir.setEnabled(false);
	    int percent = m_pwLIC.getWorkPercent();
            // A value of -1 means no computation is running. The start button is restored and the
            // last run time is shown.
            if(percent == -1)  {
               m_bMakeLIC.setLabel(PsConfig.getMessage(54034));
	         m_bMakeLIC.setBackground(null);
                   setTime(m_pwLIC.getLICTime());
			 m_bComputeTexSize.setEnabled(true);
             }
            else
             {
                // The texture size must not change while a computation is using it.
                m_bComputeTexSize.setEnabled(false); // disable button
                m_bMakeLIC.setLabel(PsConfig.getMessage(54018));
	          m_bMakeLIC.setBackground(Color.red);
                setTime(percent+"%");
              }

	 }
    return super.update(event);
  }

/**
  Method called when a button was pressed.
  @param evt The Event that caused this action.
*/
public void actionPerformed(ActionEvent evt)   {
  if(m_pwLIC == null)
    return;
  Object source = evt.getSource();
  // The same button starts and stops the full computation.
  if( source == m_bMakeLIC )  {
        if (m_pwLIC.isComputingLIC())
             m_pwLIC.stopLIC();
		 else
          m_pwLIC.startLIC();
  }
  else if( source == m_bComputePreview )  {
	  // Pressing preview while any computation runs stops it instead of starting a preview.
	  if (m_pwLIC.isComputingLIC())
	  m_pwLIC.stopLIC();
	   else
	    m_pwLIC.startPreview();
  }
   else if( source == m_bComputeTexSize )   {
       Color col = m_bComputeTexSize.getBackground();
       // The background stays red while the texture size is computed on the event thread, then
       // gets its previous color back.
       m_bComputeTexSize.setBackground(Color.red);
       m_pwLIC.computeTextureSize();
       m_bComputeTexSize.setBackground(col);
   }
  else
     super.actionPerformed(evt);
}

 /**
            Initialization method, called once at the creation of this
           inspector.
          */

  public void init() {
          super.init();
  }
}
