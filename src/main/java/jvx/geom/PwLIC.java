package jvx.geom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.MemoryImageSource;
import java.util.Date;

import jv.geom.PgElementSet;
import jv.geom.PgTexture;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;

import jvx.numeric.PnElementRK;
import jvx.numeric.PnGeodesicRK;
import jvx.numeric.PnLIC;
import jvx.numeric.PnVertexRK;
import jvx.numeric.PnVertexRKIgnoreDirection;
import jvx.project.PjWorkshop;

/**
 * 
 * This plugin computes a LIC map of a vector field on a triangle mesh.
 * 
 * This version computes LIC texture maps
 */
public class PwLIC extends PjWorkshop implements Runnable {

    protected PgElementSet   m_geom = null;         // The current geometry.
    protected Thread         m_LIC;
    protected PuInteger      m_vfIndex;            // index of vector field
    protected PuInteger      m_LICSize;             // Size in pixels of LIC texture
    protected PuInteger      m_conv;               // Length of convolution envelope
    protected PuInteger      m_minConv;               // Minimal Length of convolution envelope, in pixels
    protected PuDouble       m_coarseness;         // coarseness parameter
    protected PuDouble       m_stepSize;         // Runge-Kutta step size
    protected boolean        m_bFast = false;      // first order Runge Kutta and splines for interpolation
    protected boolean        m_bIgnoreDir = false; // ignore direction of vector field
    protected boolean        m_bManyUpdates = false; // trigger many updates
    protected PuDouble       m_contrast;         // contrast of the LIC image
    protected Dimension      m_textureSize = new Dimension(0,0); // width and height of current LIC texture (if exists)
    protected int            m_workPercent = -1;   // percentage of execution
    protected long           m_time = -1;          // time to compute the previous LIC texture
    protected PnLIC          m_pnLic;              // LIC instance

    protected boolean        m_preview = false;     // Whether preview is active


/*
       Method to return whether LIC map is being computed.
______________________________________________________________________
*/
    public boolean isComputingLIC()  {
        if (m_LIC != null && m_LIC.isAlive())
            return true;
        return false;
    }

/*
     Method to return the current LIC texture size in pixels
 ________________________________________________________________________
 */
    public Dimension getTextureSize() {
        return m_textureSize;
    }

/*
     Sets whether fast computation is used
 ________________________________________________________________________
 */
    public void setFast(boolean bFast) {
        m_bFast = bFast;
        update(this);
    }

    /*
     Returns whether fast computation is used
 ________________________________________________________________________
 */
    public boolean getFast() {
        return m_bFast;
    }

/*
     Sets whether the direction of the vector field is ignored
 ________________________________________________________________________
 */
    public void setIgnoreDirection(boolean bIgnore) {
        m_bIgnoreDir = bIgnore;
        update(this);
    }

    /*
     Returns whether the direction of the vector field is ignored
 ________________________________________________________________________
 */
    public boolean getIgnoreDirection() {
        return m_bIgnoreDir;
    }

/*
       The update method, called when any of the PsObject children of
       this workshop has been changed.
______________________________________________________________________
*/
    public boolean update(Object event)  {
        if (event == null)  {
            super.update(null);
         }
        else  {
            // Both convolution events keep the minimal width less than or equal to the convolution
            // width. They return without passing the event on to the superclass.
            if (event == m_minConv) {
                // assure min is lesser equal current value:
                if(m_minConv.getValue() > m_conv.getValue())
                   m_minConv.setValue(m_conv.getValue());
               return true;
             }
            else if (event == m_conv) {
                // assure min is lesser equal current value:
                if(m_minConv.getValue() > m_conv.getValue())
                    m_minConv.setValue(m_conv.getValue());
               return true;
            }
           else if (event == m_geom)  {
                // size of geometry has changed, update slider for selecting vectorfields.
                int numVectorFields = m_geom.getNumVectorFields();
                // The slider already spans the current number of fields, so the bounds stay as
                // they are.
                if(numVectorFields == m_vfIndex.getMax()) {
                       return true;
                }
                if(numVectorFields > 0){
                    // The bounds start at 1 because the slider value is one-based.
                    m_vfIndex.setBounds(1, numVectorFields, 1, 2);
                    m_vfIndex.update(m_vfIndex);
                }
                else  {
                    // With no vector field, 0 is the only value, and run returns at once for it.
                    m_vfIndex.setBounds(0, 0, 1, 2);
                    m_vfIndex.setValue(0);
                    m_vfIndex.update(m_vfIndex);
                }
               return true;
            }
            else if (event == m_LICSize)  {
                    // size of LIC texture changed, invalidate texture size
                     m_textureSize = new Dimension(0,0);
                    // Notifies listeners of the workshop so the panel shows the cleared size.
                    update(this);
                return true;
           }
        }
        return super.update(event);
   }

   protected long getLICTime()  {
       return m_time;
   }

   /*
     Method to compute the size of the LIC texture
        ________________________________________________________________________
    */
    public void computeTextureSize() {
        // The LIC instance exists only after setGeometry, so this does nothing before a geometry
        // is set.
        if(m_pnLic != null) {
                m_pnLic.setSize(m_LICSize.getValue());
                m_textureSize = new Dimension(m_pnLic.getTextureWidth(), m_pnLic.getTextureHeight());
                update(this);
        }
    }

    /*
     Method to return the Runge-Kutta step size
________________________________________________________________________
*/
    public double getStepSize()  {
        return m_stepSize.getValue();
     }

  /*
      This method is responsible for starting the parallel
      thread to compute a LIC texture with small size
                 ______________________________________________________________________
   */
    public void startPreview()  {
        // The mode flag is set before the thread starts because run reads it per element. Any
        // running computation is stopped first so that m_LIC refers to a single thread.
        m_preview = true;

        if (isComputingLIC())
            stopLIC();
        m_LIC = new Thread(this);
        m_LIC.start();
    }

/*
     Method to return instance of numeric LIC computation
______________________________________________________________________
*/
   public PnLIC getNumericLICInstance()  {
     return m_pnLic;
   }

 /*
       Method to stop the computation and detach from the geometry
      ______________________________________________________________________
   */
         public void close() {
                 stopLIC();   // delete parallel thread.

                 if (m_geom != null)
                        m_geom.removeUpdateListener(this);
      }

    /* 
     Constructor
       ______________________________________________________________________
    */
    public PwLIC() {
         super(PsConfig.getMessage(54109));
          // Only the size and the two convolution sliders pass this workshop as parent, so only
          // their changes reach update.
          m_LICSize = new PuInteger(PsConfig.getMessage(54110),this);
          m_conv = new PuInteger(PsConfig.getMessage(54111),this);
          m_minConv = new PuInteger(PsConfig.getMessage(54112),this);
          m_coarseness = new PuDouble(PsConfig.getMessage(54113),null);
          m_vfIndex = new PuInteger(PsConfig.getMessage(54096),null);
          m_stepSize = new PuDouble(PsConfig.getMessage(54114),null);
          m_contrast = new PuDouble(PsConfig.getMessage(54304),null);

          // init plugin if not subclassed:
          if(getClass() == PwLIC.class)
               init();
    }


    /*
     sets whether we recompute and display the LIC map every time a block of pixel values
     has changed, more than 10 updates per LIC, or only 10 times
   ________________________________________________________________________
*/
    public void setSendManyUpdates(boolean bMany) {
       m_bManyUpdates = bMany;
    }

 /*
     Returns whether we recompute and display the LIC map every time a block of pixel values
     has changed, more than 10 updates per LIC, or only 10 times
   ________________________________________________________________________
*/
    public boolean getSendManyUpdates() {
       return m_bManyUpdates;
    }
   /*
      Method to set the size of the LIC texture in pixels
 ______________________________________________________________________
*/

    public void setLICSize(int size) {
        // The maximum is raised when a larger size is requested, so the new value lies within the
        // bounds.
        if(size > m_LICSize.getMax())
             m_LICSize.setBounds(m_LICSize.getMin(),size,m_LICSize.getLineIncr(),m_LICSize.getPageIncr());
        // The update call through m_LICSize invalidates the current texture size.
        m_LICSize.setValue(size);
        update(m_LICSize);
    }

   /*
      Method to get the size of the LIC texture in pixels
 ______________________________________________________________________
*/

    public int getLICSize() {
        return m_LICSize.getValue();
    }
   /*
       This method is responsible for starting the parallel
       thread to compute the LIC map
    ______________________________________________________________________
    */
    public void startLIC()  {
        // Clears the preview flag so run takes the full path with interim images.
        m_preview = false;

        if (isComputingLIC())
            stopLIC();
        m_LIC = new Thread(this);
        m_LIC.start();
    }

/*
       This method stops a running LIC computation
  ______________________________________________________________________
*/
    public void stopLIC()  {
       if (m_LIC == null) return;

       // Interruption only sets a flag; run tests it, and whether m_LIC is still its own thread,
       // after each element. The thread is awaited, so that a next run never shares the LIC
       // instance with it.
       Thread lic = m_LIC;
       lic.interrupt();
       m_LIC = null;
       try {
           lic.join();
       } catch (InterruptedException e) {
       }
       System.gc(); //  ask garbage collector, that this thread is removed

       // Setting -1 marks the computation as finished for the panel.
       m_workPercent = -1;
       update(this);
     }

/*
     Returns the contrast value
___________________________________________________________________
*/
	public double getContrast()  {
		return m_contrast.getValue();
	}

/*
       Changes the PgElementSet for this worker
      ______________________________________________________________________
   */
    public void setGeometry(PgElementSet geom)  {

        // Non-triangle element sets are triangulated in place before being used.
        if(geom.getDimOfElements() != 3) {
            PsDebug.warning("geometry must be a triangulation");
            PgElementSet.triangulate(geom);
        }

        super.setGeometry(geom);
        // remove as active listener
        if(m_geom != null)
            m_geom.removeUpdateListener(this);
        m_geom = geom;
        if(m_geom != null) {
            // listen to the new geometry.
            m_geom.addUpdateListener(this);
            update(m_geom);  // adjust vector field slider
        }

        // create the numeric LIC instance
        m_pnLic = new PnLIC(m_geom);
    }

/*
       Method to return the geometry that this worker
           is responsible for.
 ______________________________________________________________________
*/
   public  PgGeometry getGeometry()  {
    	return m_geom;
   }

/*
       Method to set the index of the vector field
        ______________________________________________________________________
     */
    public void setVectorFieldIndex(int vfIndex)  {
       // Callers use zero-based indices; the slider stores them plus one.
       m_vfIndex.setValue(vfIndex+1);
    }

 /*
       Method to get the index of the vector field
  ______________________________________________________________________
*/
   public int getVectorFieldIndex()  {
   	 return m_vfIndex.getValue()-1;
   }

/*
       Method to set convolution length in world coordinates
        ______________________________________________________________________
     */
    public void setConvolutionWidth(int conv) {
         // maximum maybe larger than current value, just adjust bounds
         if(conv > m_conv.getMax())
                 m_conv.setBounds(m_conv.getMin(),conv,m_conv.getLineIncr(),m_conv.getPageIncr());
        // The update call through m_conv lowers the minimal width if it now exceeds the new
        // convolution width.
        m_conv.setValue(conv);
        update(m_conv);
    }

 /*
       Method to get convolution length in world coordinates
        ______________________________________________________________________
     */
    public int getConvolutionWidth()  {
         return m_conv.getValue();
    }

	/*
	       Method to get the coarseness parameter
	        ______________________________________________________________________
      */
	    public double getCoarseness()  {
	    	return m_coarseness.getValue();
	    }

/*
  Method to set minimal convolution length in pixels
   ______________________________________________________________________
*/
  public void setMinConvolutionWidth(int conv) {
   // maximum maybe larger than current value, just adjust bounds
   if(conv > m_minConv.getMax())
           m_minConv.setBounds(m_minConv.getMin(),conv,m_minConv.getLineIncr(),m_minConv.getPageIncr());
   // The update call through m_minConv clamps the minimum to the convolution width.
   m_minConv.setValue(conv);
   update(m_minConv);
}

 /*
  Method to get minimal convolution length in pixels
   ______________________________________________________________________
*/
  public int getMinConvolutionWidth()  {
      return m_minConv.getValue();
  }



/* 
    The run method. Responsible for performing the actual LIC
 ______________________________________________________________________
*/
   public void run() {
       // work on local references of the current LIC instance and geometry
       PnLIC pnLic = null;
       PgElementSet geom = null;
       // The computation works on local copies of the LIC instance and geometry, so a later
       // setGeometry call replaces the fields without swapping objects under this loop.
       pnLic = m_pnLic;
       geom = m_geom;
       // The slider value is one-based, and 0 means the geometry has no vector field, so nothing
       // is computed for 0 or for an index beyond the current count.
       if(m_vfIndex.getValue() <= 0 || m_vfIndex.getValue() > geom.getNumVectorFields())
          return;  // just in case anything has gone wrong
       // Converts the one-based slider value to the zero-based vector field index.
       PgVectorField vectorField = geom.getVectorField(m_vfIndex.getValue()-1);
       long time = new Date().getTime();
       m_workPercent = 0;
       update(this);

       PnGeodesicRK rk = null;
       // Element based fields always use the element integrator; the ignore-direction option
       // applies only to vertex based fields.
       if(vectorField.getBasedOn() == 1)  {   // element based vector field
            rk = new PnElementRK(geom);
            ((PnElementRK)rk).setVectorField(vectorField);
         }
       else if(m_bIgnoreDir)
       {
          rk = new PnVertexRKIgnoreDirection(geom);
          ((PnVertexRKIgnoreDirection)rk).setVectorField(vectorField);
       }
       else
        {                                                          
            rk = new PnVertexRK(geom);
            ((PnVertexRK)rk).setVectorField(vectorField);
        }
		rk.setFirstOrder(m_bFast);
       if(geom.getTexture() == null)
           geom.setTexture(new PgTexture());
       PgTexture texture = geom.getTexture();
       Component component = new Frame();  // just create a frame for image generation
       double contrast = m_contrast.getValue();

       // compute texture size if not existing yet, or if other element textures replaced the LIC's
       if(m_textureSize.width == 0 || m_textureSize.height == 0 || geom.getElementTextures() != pnLic.getTextureCoords()) {
             pnLic.setSize(m_LICSize.getValue());
             m_textureSize = new Dimension(pnLic.getTextureWidth(), pnLic.getTextureHeight());
       }

       pnLic.setRungeKutta(rk);
       int w;
       int h;
       int[] pixArray = null;
       w = pnLic.getTextureWidth();
       h = pnLic.getTextureHeight();
       // The slider holds hundredths of a world unit, so the default 100 gives a width of 1.0 and
       // the bounds 2..600 give 0.02..6.0.
       pnLic.setWorldConvolutionWidth(m_conv.getValue() / 100.);
       pnLic.setMinConvolutionWidth(m_minConv.getValue());
       pnLic.setCoarseness(m_coarseness.getValue());
       pnLic.setStepSize(m_stepSize.getValue());
       int n = geom.getNumElements();
       pnLic.reset();
       // These buffers are filled only by the preview path through makeFastElement; the full
       // computation does not use them.
       PdVector[] xStart = new PdVector[n]; // original position of hyperstreamlines
       PdBaryDir[] bStart = new PdBaryDir[n];
       double[]    dStart = new double[n];   // length of line
       PdVector[] wCoords = new PdVector[3*n];
       boolean[] bForw = new boolean[n];    // whether direction is forward
       boolean[] bEnd = new boolean[n];    // whether hyperstream reached the end of the domain
       // initialize all flags to false
       for(int i = 0; i < n; i++){
           bForw[i] = false;
           bEnd[i] = false;
       }

       // Elements are processed from the last to the first, so the progress formulas below count
       // up as i counts down.
       for( int i = n-1; i >= 0; i-- )  {
           if(m_preview)
               pnLic.makeFastElement(i, xStart, bStart, dStart, wCoords, bForw, bEnd);
           else
               pnLic.makeElement(i);
           // Interim images come only in full mode, on every element with many updates or else
           // when i is a multiple of n/10. The n >= 10 test keeps n/10 from being 0 in the modulo.
           // A value of -1 means stopLIC has already reset the progress.
           if(!m_preview && (m_bManyUpdates || (n >= 10 && (i % (n / 10)) == 0)) && m_workPercent != -1) {   // give interim results if manyUpdates or once in a while
               // With n = 100 and i = 90 this gives 100 - 9*10 = 10 percent; with n = 25 and i =
               // 24 it gives 100 - 96 = 4 percent, and i = 0 always gives 100.
               m_workPercent = 100-(int)((i/(n/10.))*10); // update percentage
                pixArray = pnLic.getPixArray(pixArray, contrast);
                texture.setImage(component.createImage(new MemoryImageSource(w, h, pixArray, 0, w)));
                geom.showElements(true);
               geom.showElementTexture(true);
                geom.update(null);
               update(this); // update percentage of computation
           }
           else if(!m_preview && n < 10 && m_workPercent != -1){ // few elements, so do update after each one when updates are allowed
               // With fewer than 10 elements there is an update after every element; with n = 4
               // and i = 3 this gives 25 percent, and i = 0 gives 100.
               m_workPercent = (int)((100*(n-i))/((double)n));           // give percentage
               pixArray = pnLic.getPixArray(pixArray, contrast);
               texture.setImage(component.createImage(new MemoryImageSource(w, h, pixArray, 0, w)));
               geom.showElements(true);
               geom.showElementTexture(true);
               geom.update(null);
               update(this); 
           }
           // stopLIC clears m_LIC, so a thread that is no longer m_LIC has been stopped.
           if(m_LIC != Thread.currentThread())
               return;		// do not continue if thread has been stopped
           if (Thread.currentThread().isInterrupted())
               return;  // do not continue
       }

           // The final image is built for all elements, including in preview mode, which has no
           // interim images.
           synchronized (this)  {
               pixArray = pnLic.getPixArray(pixArray, contrast);

               texture.setImage(component.createImage(new MemoryImageSource(w, h, pixArray, 0, w)));


               geom.showElements(true);
               geom.showElementTexture(true);
               geom.update(null);
               wCoords = null;

               System.gc(); //  request garbage collection
           }

       // A progress of -1 marks the computation as finished for the panel, and m_time keeps the
       // elapsed milliseconds of this run.
       m_workPercent = -1;
       m_time = new Date().getTime() - time;
       m_LIC = null;
       System.gc(); //  ask garbage collector, that this thread is removed
       update(this); // update percentage
   }

/*
       Method to perform first 3d plug-in initialization.
       This cannot be done in the constructor, because at that
       time this plug-in has not yet become part of the hierarchy
       of plug-ins, and has no yet been given an update manager
       for communication with other plug-ins.
   ______________________________________________________________________
*/
         public void init()  {
                 super.init();
                m_LICSize.setDefBounds(10,500,5,50);
                m_LICSize.setDefValue(120);
                   m_LICSize.init();
                m_conv.setDefBounds(2,600,1,5);
                m_conv.setDefValue(100);
                   m_conv.init();
                   m_minConv.setDefBounds(1,50,1,5);
                   m_minConv.setDefValue(1);
                   m_minConv.init();
                   m_coarseness.setDefBounds(0.,1.,0.05,0.1);
                   m_coarseness.setDefValue(0.1);
                   m_coarseness.init();
                   // The vector field slider spans 0..0 until a geometry sets its bounds.
                   m_vfIndex.setDefBounds(0,0,1,2);
                   m_vfIndex.setDefValue(0);
                   m_vfIndex.init();
                  m_stepSize.setDefBounds(0.001,3.,0.05,0.1);
                  m_stepSize.setDefValue(0.1);
                  m_stepSize.init();
                  m_contrast.setDefBounds(0.,100.,1.,10.);
                  m_contrast.setDefValue(10.);
                  m_contrast.init();
                  // The bounds of the vector field slider are set when a geometry was assigned
                  // before init.
                  if(m_geom != null)
                      update(m_geom);
         }

    /*
       returns the current percentage of execution, or -1 if execution has finished
         ______________________________________________________________________
      */
	protected int getWorkPercent()  {
		return m_workPercent;
	}
}
