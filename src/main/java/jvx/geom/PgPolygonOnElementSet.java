package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.P_Vector;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Class PgPolygonOnElementSet defines a piecewise linear polygon on a PgElementSet object. It is defined by \n
 * element indices m_elem and barycentric coordinates m_pos. \n
 */
public	 class 	PgPolygonOnElementSet	extends PsObject {
	
	/**
	 * Eps for bary coords [0, 1].
	 */
    public static double BARYEPS    = 0.005;
    /**
     * Each instance copies BARYEPS when it is created, so changing BARYEPS later affects only
     * instances created afterwards.
     */
    public 			double m_eps = BARYEPS;
    /**
     * Must always equal -m_eps. setAccuracy updates both fields together.
     */
    private			double m_meps		= -m_eps;

    /**
     * Geometry set.
     */
	protected 		PgElementSet 		m_geom;
	/**
	 * Length of max number of stripConstr array and vertices array.
	 */
	protected        int             m_maxNum;
	/**
	 * Length of current stripConstr array and vertices array.
	 */
	protected        int             m_size;
    /**
     * Array of elements where corresponding vertices lie.
     */
	protected       PiVector              m_elem;
    /**
     * Barycentric coordinates of vertices.
     */
    protected       PdBary[]       m_pos;
    
    // --- defs used for eval method
	private 			PdVector[] 		bary				= new PdVector[3];
	private 			PdBaryDir 		diff				= new PdBaryDir(3);
	private 			int[]			notzero 			= new int[2];
	private 			int[]			zero				= new int[2];
	private 			int[]			numzero 			= new int[2];
	private 			PdBary[]		v 					= null;
	private 			int[] 			n 					= new int[2];
	private 			PiVector[] 		altelem 			= null;
	private 			PgVertexStar[] 	star 				= null;
	private 			boolean[] 		starused 			= new boolean[2];	

	// --- defs for exponential operation
	private	PdBary			m_expBary	= null;
	private	PdVector		m_expPoint	= null;
	private	PdBaryDir		m_expDir	= null;
	private	PdBaryDir		m_expEdge	= null;
	private	PdBaryDir		m_expHalf	= null;
	private	PdBaryDir		m_expNormal	= null;


    /**
     * Set the number of vertices.
     * If current size of arrays is approaching length of arrays
     * then arrays are automatically enlarged.
     * Note: As additional space arrays are not filled with zeros.
     * @param maxNum     maximum number of points
     */
    public void setNumVertices ( int maxNum ) {
        // The arrays only ever grow. Lowering the size keeps the capacity and leaves the old
        // entries beyond m_size in place.
        if ( maxNum > m_maxNum ) 
        	setMaxNumVertices( maxNum );
        m_size= maxNum;
    }
    
    public int getNumVertices() {
    	return m_size;
    }
    
    /**
     * Attach a new polygon to this one. The new one is treated as a chain following
     * the current polygon.
     * @param p minimal polygon to append (this includes already the start point)
     */
    public void addPolygon ( PgPolygonOnElementSet p ) {
    	int start = this.m_size;
    	// For example, a size of 5 plus a polygon of 3 vertices gives size 8, and entries 5 to 7
    	// are filled from p's entries 0 to 2.
    	setNumVertices( this.m_size + p.getNumVertices());
    	
    	PiVector e = p.getElemInd();
    	PdBary b[] = p.getBary();
    	
    	// p's first vertex is copied as well, so a start point it shares with the end of this
    	// polygon appears twice.
    	for ( int i = start, j = 0; i < m_size; i++, j++) {
    		m_elem.m_data[i] = e.m_data[j];
    		m_pos[i].copy( b[j]);
    	}
    }
    
    /**
     * This is the live vector, and after growth its size can exceed getNumVertices(). Read only
     * the first m_size entries.
     */
    public PiVector getElemInd() {
    	return m_elem;
    }
    
    public int getElemInd( int i ) {
    	// Returns -1 for any index outside 0 to m_size-1.
    	if(( i >= m_size)||(i<0)) {
    		PsDebug.warning("Array index out of bounds: "+i+".");
    		return -1;
    	} else {
    		return m_elem.m_data[i];
    	}
    }
    
	/**
	 * String representation of this polygon.
	 * @return String representation.
	 */
	public String toString() {
		StringBuffer strbuf = new StringBuffer( "" );
		strbuf.append( super.toString() );
		strbuf.append("\t ******* PgPolygonOnElementSet ******\n");
		strbuf.append("\t m_size = "+m_size+"\n" );
		strbuf.append("\t ******* m_elem *******\n");
		if ( m_elem != null && m_size > 0 )
            strbuf.append("\t m_elem = "+m_elem.toShortString() );
        else
            strbuf.append("\t m_elem = null\n");
        strbuf.append("\t ******* m_pos *******\n");
        if ( m_pos != null && m_size > 0 ) {
            for ( int i= 0; i< m_size; i++)
				strbuf.append("\t ["+i+"] = "+m_pos[i].toShortString() );
		} else
			strbuf.append("\t m_pos = null\n");
		return strbuf.toString();
	}
	
	
    /**
     * Default constructor of an barycentric polygon.
     * @param	geom GeometrySet; may be null (e.g. for project or clone)
     */
    public PgPolygonOnElementSet ( final PgElementSet geom) {
		super();
		m_geom = geom;
		m_size = 0;
		// m_maxNum stays 0 and m_pos stays null until setNumVertices is called with a positive
		// count. Before that, setVertex only warns.
		m_elem = new PiVector(m_size);
		m_pos = null;
    }


    /**
     * Set vertex containing coordinates.
     * @param index		index of position
     * @param elem		element index
     * @param bary		barycentric coordinates
     */
    public void setVertex(int index, int elem, PdBary bary ) {
        if(bary==null) {
            PsDebug.warning("Missing coordinates.");
            return;
        }
        if(index >= m_size) {
            PsDebug.warning("Array index out of bounds: "+index+".");
            return;
        }
        m_pos[index].copy(bary);
        m_elem.m_data[index] = elem;
    }
    
    /**
     * Do exponential flow in barycentric coords of elsment set in the 
     * specified direction.
     * @param elemInd	element index of start point
     * @param bary		bary coordinates of start point (PdVertex3d)
     * @param dir		direction entering in this barycentric point (PdVector3d) 
     * @param time		time determining the amount of flow
     * @return PdVector	(PdVector3d) barycentric direction after flow
     */
    public PdBaryDir exp(int elemInd, PdBary bary, PdBaryDir dir, double time) {
    	return exp(elemInd, bary, dir, time, null);
    }
    
    public PdBaryDir exp(int elemInd, PdBary bary, PdBaryDir dir, double time, PgPolygon p)  {
    	if (m_geom == null) {
    		PsDebug.warning("Missing element set.");
    		return null;
    	}

    	if( (bary == null) || (bary.getSize()!=3) ) {
    		PsDebug.warning("No valid initial barycentric point.");
    		return null;
    	}
    	if( (elemInd<0) || (elemInd >= m_geom.getNumElements())) {
    		PsDebug.warning("Not a valid initial element index "+elemInd+".");
    		return null;
    	}
    	
    	// check whether initialization is necessary
    	if (m_expBary == null) {
    		m_expBary 		= new PdBary(3);
    		m_expPoint 		= new PdVector(3);
    		m_expDir 		= new PdBaryDir(3);
    		m_expEdge 		= new PdBaryDir(3);
    		m_expHalf		= new PdBaryDir(3);
    		m_expNormal 	= new PdBaryDir(3);
    	}
		
    	// determine size for storage arrays
    	int num 		= 100;
    	// Storage is taken in chunks of num entries and trimmed to the real vertex count at the
    	// end.
    	int allocNum	= num;
    	if ( p != null)
    		p.setNumVertices( allocNum);
    	this.setNumVertices( allocNum);
    	
    	PiVector eInd[]		= m_geom.getElements();
    	PdVector v[]		= m_geom.getVertices();
    	PiVector[] neighbour= m_geom.getNeighbours();
    	
    	// go to vertex
    	m_expBary.copy( bary);
    	int tElemInd	= -1;
    	tElemInd	= PwBary.createVectorAtVertexThatShowsIntoElement( m_geom, elemInd, m_expBary, dir);
    	boolean terminate = false;
    	if ( tElemInd < 0) {
    		// flowpoint lies on vertex, but there is no needle which vector
    		// overgoes the face
    		terminate = true;
    		tElemInd = elemInd;
    	}
    	
    	// --- construct needle
    	double dirFull = 0;
		// i is always the index of the last written vertex, so the final size is i+1.
		int i = 0;			// the current vertex position in the vectors
		m_pos[i].copy(m_expBary); 
		m_elem.m_data[i] = tElemInd;
		
		// ---------------------------------------------
		// needle starts at vertex? yes -> return P
		// needle is leaving plane at boundary nodes -> return P
		// ---------------------------------------------
		    	
    	if (p != null) {

    		// give point (vector)
    		PdBary.getVertex(m_expPoint, m_expBary, 
    				v[eInd[tElemInd].m_data[0]], 
    				v[eInd[tElemInd].m_data[1]], 
    				v[eInd[tElemInd].m_data[2]]);
    		
    		// and give into polygon
    		p.setVertex(i, m_expPoint);
    	}	

    	if( terminate ) {
    		if (p != null)
    			p.setNumVertices( 1);
    		this.setNumVertices( 1);
    		return null;
    	}
    	
    	// ---------------------------------------------
	   	// check if length given
		   	// ---------------------------------------------
    	if ( time < 0) {
    		PsDebug.warning("Not a valid length "+time+".");
    		if (p != null)
    			p.setNumVertices( 1);
    		this.setNumVertices( 1);
    		return null;
    	}
		   	
		   	// truly compute needle
    	double gamma = 0;
    	if (!(dir==null) && (dir.getSize()==3)) {
    		// The length is measured in elemInd, the element dir is given in. The flow length is
    		// gamma = time*lnorm, so lnorm 2 and time 0.5 give gamma 1.
    		double lnorm = PwBary.norm( m_geom, elemInd, dir, true);
    		if (lnorm<1e-10) {
    			PsDebug.warning("No (valid) direction.");
        		if (p != null)
        			p.setNumVertices( 1);
        		this.setNumVertices( 1);
    			return null;
    		}
    		gamma = time*lnorm;
			m_expDir.copy(dir);	// normalize dir
			m_expDir.multScalar(1/lnorm);

        	// The normalized direction is returned together with a one-vertex polygon.
        	if( gamma < 1e-10 ) {
        		// quite empty flow length
        		if (p != null)
        			p.setNumVertices( 1);
        		this.setNumVertices( 1);		
        		return m_expDir;
        	}
			   		
			// calculate needle
			boolean end = false;
			   			
			// negative tolerance for components
			double minus_eps = -1e-10;
			// A continue with end set leaves this loop at once, because the loop test checks end.
			while ((gamma > dirFull) && (!end)) {
	    			
				// special treatment of vertices
				int plus    = -1;       // The one positive.
				int zero    = -1;       // The one zero.
				int nzcount = 0;        // Number of zeros.
	    			
				int j    = 0;
				do {
					// calculate sign of position
					if( (m_expBary.m_data[j]>m_eps) || (m_expBary.m_data[j]<m_meps) ) {
						plus = j;
					} else {
						nzcount++;
						zero = j;
					}
				} while (++j<3);
	    			
				// Two components within m_eps of zero mean the point sits on the vertex with local
				// index plus.
				if( nzcount == 2 ) {
					if(    m_expDir.m_data[plus] > 0.0 
							&&    m_expDir.m_data[(plus+1)%3] < 1e-10
							&&    m_expDir.m_data[(plus+2)%3] < 1e-10 ) {
						// needle at the vertex leaves the element,
						// so rotate it around the vertex
	    				        				
	    				// apply rotation
						m_expDir.multScalar(-1);
						tElemInd = PwBary.rotateAtVertex( m_geom, tElemInd, plus, 
								m_expDir, m_expDir, 
								m_expBary, Math.PI); 
	    				        				
						if( tElemInd < 0 ) { 
							// do we leave plane this time??
							end = true;
							continue;
						} else {
				    		// give point (vector)
				    		PdBary.getVertex(m_expPoint, m_expBary, 
				    				v[eInd[tElemInd].m_data[0]], 
				    				v[eInd[tElemInd].m_data[1]], 
				    				v[eInd[tElemInd].m_data[2]]); 
				    		if (p != null)
				    			p.setVertex( i, m_expPoint);
				    		
		    				// new needle content, index is kept since we are
		    				// over the vertex, a movement would be bad here
	    				    m_pos[i].copy(m_expBary);
						 	m_elem.m_data[i] = tElemInd;
							 	}
					} else {
						// are we directing away
						nzcount = 0;
						zero    = -1;       // zero
						plus    = -1;       // +
						// This recount uses 1e-10 instead of m_eps, so a point only close to the
						// vertex is then treated as lying on an edge or inside.
						int ii      = 0;
						do {
							if( (m_expBary.m_data[ii]>1e-10) || (m_expBary.m_data[ii]<minus_eps) ) {
								plus = ii;
							} else {
								nzcount++;
								zero = ii;
							}
						} while (++ii<3);
					}
				}
	        			
	    		// The coordinate zero is 0 and its direction component is negative, so the walk
	    		// would leave across the edge where that coordinate vanishes. neighbour entry zero
	    		// is taken as the element across that edge.
	    		if( (nzcount == 1) && (m_expDir.m_data[zero] < 0.0) ) {
	    			int et = neighbour[tElemInd].m_data[zero];
	    			if( et < 0 ) {
	    				// we have to leave the plane
	    				end = true;
	    				continue;
	    			} else {					
	    				// rotate needle when crossing edge
		    			// e is also set, to work direction-neutrally
						int kp            = m_geom.getOppVertexLocInd(tElemInd,zero); 
						int p1          = (zero+1)%3;
						int p2          = (zero+2)%3;
						int kp1         = (kp+1)%3;
						int kp2         = (kp+2)%3;
		
						// calculate edge vector *norm(edge)
						m_expEdge.m_data[p2]       =  1;                // +1
						m_expEdge.m_data[p1]       = -1;       // -1
						m_expEdge.m_data[zero]     =  0;       // 0
						double 			enorm1    = PwBary.norm(m_geom, tElemInd, m_expEdge, false);
		
    					if( enorm1 < 1e-10) {
							PsDebug.warning("Edges degenerated in element set.");
		    				end = true;
		    				continue;
		    			} 
		
						// calculate alpha to be used for alpha*e+(dir-alpha*e)
		    			double alpha	= PwBary.scalar( m_geom, tElemInd,m_expEdge, m_expDir, false ) / enorm1;
		    				
						//alpha^2 < 1 ??
						double 			tnorm = 1.0 - alpha*alpha;
						// Clamps a slightly negative value caused by rounding, so that sqrt gets
						// no negative argument.
						if( tnorm < 1e-10) 	tnorm = 0.0;
						double norm1 = Math.sqrt(tnorm);
	    	    		
						// switch to neighbour element
						tElemInd        = et;
	    				
						// This is the same edge in the neighbour, running from kp2 to kp1. By the
						// coordinate mapping below, kp2 is old p1 and kp1 is old p2, so the
						// orientation and the sign of alpha carry over.
						m_expEdge.m_data[kp2]       = -1;   		// -1
						m_expEdge.m_data[kp1]       =  1;      	// +1
						m_expEdge.m_data[kp]        =  0;       	// 0
		
						// calculate edge vector *norm(edge)
						double enorm = PwBary.norm( m_geom, tElemInd, m_expEdge, false );
						if( enorm < 1e-10) {
							PsDebug.warning("Edges degenerated in element set.");
		    				end = true;
		    				continue;
		    			} 

						// normalize edge vector
						m_expEdge.multScalar(1/enorm);
	
						// vector from edge midpoint to opposite vertex
						m_expHalf.m_data[kp2]      = -0.5;
						m_expHalf.m_data[kp1]      = -0.5;
						m_expHalf.m_data[kp]       = 1.0;
	
						// Removing its edge component leaves the part perpendicular to the edge,
						// pointing into the new element.
						m_expNormal.copy(m_expEdge);
						m_expNormal.multScalar(-1.0 * PwBary.scalar(m_geom, tElemInd, 
																m_expHalf, m_expEdge, false )	);
						m_expNormal.m_data[0] += m_expHalf.m_data[0];
						m_expNormal.m_data[1] += m_expHalf.m_data[1];
						m_expNormal.m_data[2] += m_expHalf.m_data[2];
	
						enorm = PwBary.norm( m_geom, tElemInd, m_expNormal, false );
						if( enorm < 1e-10) {
							PsDebug.warning("Edges degenerated in element set.");
		    				end = true;
		    				continue;
		    			} 				
	    				        
		    			// calculate the rotated direction vector
						int    jj;
						for( jj = 0; jj <3; ++jj ) {
							// alpha*alpha + norm1*norm1 = 1, so the new direction has unit length
							// and keeps its angle to the edge. For example, alpha 0.6 gives norm1
							// 0.8.
							m_expDir.m_data[jj] = m_expNormal.m_data[jj]/enorm*norm1+ m_expEdge.m_data[jj]*alpha;
						}
		
						// create bary coordinates
						double 	tswap   = m_expBary.m_data[p2];
						m_expBary.m_data[kp2]   = m_expBary.m_data[p1];
						m_expBary.m_data[kp1]   = tswap; 
						m_expBary.m_data[kp]    = 0;
	    
						// set e as 3rd comp
						m_expBary.validate();                   
	    	    				
						// new needle
						m_pos[i].copy(m_expBary); 
						m_elem.m_data[i] = tElemInd;
	    			}
	    		}
	    				
				// --------------------------------------------
				// walk to a new point
				// --------------------------------------------
				double l;               // new walkerlength
				double lfail = -1;
				// -bary/dir is the step at which that coordinate reaches zero. The smallest
				// positive step is the distance to the element border. For example, bary
				// (0.2,0.5,0.3) and dir (-0.4,0.1,0.3) give 0.5.
				for( int iii = 0; iii < m_expBary.m_data.length; ++iii ) {
					if( (m_expDir.m_data[iii] > 1e-10) || (m_expDir.m_data[iii] < minus_eps) ) {
						// Only consider non-zero components
	    						l = -m_expBary.m_data[iii] / m_expDir.m_data[iii];
	    						if( l > 1e-10 && (lfail<=0.0 || l<lfail) ) {
	    							// positive and shorter than shortest
	    							lfail = l;
	    						}
	    					}
	    				}

				// if no positive step was found the walk stops
				if( lfail < 1e-10 ) {
					end = true;
					l = lfail;			
					PsDebug.warning("Cannot calc. "+"l = " + l + ".");
					PsDebug.warning("m_expDir: " + m_expDir.toString());
					PsDebug.warning("m_expBary: " + m_expBary.toString());
				} else {
					// walk this distance
					l = lfail;
	    					
					// The step is clipped to the remaining length, so the walk ends exactly at
					// gamma.
					if( (gamma-dirFull) < l ) {
						l = gamma-dirFull;
					}
					dirFull += l;
					for( int iii = 0; iii < m_expBary.m_data.length; ++iii ) {
						m_expBary.m_data[iii] += l*m_expDir.m_data[iii];
					}
					// i advances only after a real step. Vertex rotation and edge crossing
					// overwrite entry i with the same point expressed in the new element.
					i++;
	    					
					// ---- if exceeded, allocate more space
					if ( i >= allocNum) {
						
						// determine new size
						allocNum = allocNum +num;
						
						// and allocate
						if (p!=null)
							p.setNumVertices( allocNum);
						this.setNumVertices( allocNum);
					}
					
					if (p != null) {
			    		// give point (vector)
			    		PdBary.getVertex(m_expPoint, m_expBary, 
			    				v[eInd[tElemInd].m_data[0]], 
			    				v[eInd[tElemInd].m_data[1]], 
			    				v[eInd[tElemInd].m_data[2]]); 
			    		p.setVertex( i, m_expPoint);
					}
					
					m_pos[i].copy( m_expBary);	
					m_elem.m_data[i] = tElemInd;
				}
			}
			
			// trim dimension exactly
			if (p!=null)
				p.setNumVertices( i+1);
			this.setNumVertices( i+1);
			
		} else {
    		PsDebug.warning("No valid initial barycentric direction.");
    		if (p != null)
    			p.setNumVertices( 1);
    		this.setNumVertices( 1);
    		return null;
		}
		// This is the member buffer, and the next exp call overwrites it. It holds the unit
		// direction at the end point, in the last element.
		return m_expDir;
    }

    
    /**
     * set accuracy to a certain value.
     * @param	accuracy
     */
    public void setAccuracy ( double accuracy ) {
    	// A negative accuracy acts like its absolute value. m_meps is kept as its negative.
    	m_eps = java.lang.Math.abs( accuracy );
    	m_meps = -m_eps;
    }

	/**
	 * Increase number of entries available in arrays.
	 * If size exceeds current value m_maxNum arrays are automatically enlarged.
	 * New values are set.
	 * @param maxNum     maximum number of points
	 */
	 protected void setMaxNumVertices ( int maxNum ) {
		// Existing PdBary objects are kept by reference. m_pos is replaced by a new array, so an
		// array obtained earlier from getBary() no longer reflects later growth.
		m_maxNum= maxNum;
		m_elem.setSize(m_maxNum);
	  	PdBary[] help= m_pos;
		m_pos= new PdBary[ m_maxNum ];
		int i= 0;
		if( help != null ) {
			// Copy old data.
			for( ; i<help.length && i<m_maxNum; ++i ) {
		   	if( help[i] == null ) {
			    	// Fill m_pos of egde with dimension 3.
					m_pos[i]= new PdBary( 3 );
			    } else {
					m_pos[i]= help[i];
		    }
		}
	    }
	    // Generate new elements for new stuff.
	    for( ; i < m_maxNum; ++i ) {
		    // Fill m_pos of polygon with dimension 3.
			m_pos[i]= new PdBary( 3 );
		}
    }
    
	/**
	 * Make a deep copy of this polygon.
	 * @param polygon polygon to copy
	 */
	public void copyIntrinsicData ( final PgPolygonOnElementSet polygon ){
		if ( polygon == null ) return;
		if ( m_elem == null )
			m_elem = (PiVector) polygon.m_elem.clone();
		else {
			m_elem.setSize(polygon.m_elem.getSize());
			m_elem.copyArray(polygon.m_elem);
		}
		if ( polygon.m_pos != null ) {
            // Entries are reused when the lengths match, otherwise a new array is filled with
            // clones.
            if ( m_pos == null || m_pos.length != polygon.m_pos.length )
			    m_pos = new PdBary[ polygon.m_pos.length ];
		    for ( int i = m_pos.length-1; i >= 0; --i )
                if ( m_pos[i] == null )
                    m_pos[i] = (PdBary) polygon.m_pos[i].clone();
                else 
                    m_pos[i].copy(polygon.m_pos[i]);
		}
		else
			m_pos = null;
		m_size = polygon.m_size;
		// The capacity is copied too, so m_size and m_maxNum match the source.
		m_maxNum = polygon.m_maxNum;
	}
	
	/**
	 * Set geometry this polygon is living on.
	 * @param	geom
	 */
	public void setGeometry( final PgElementSet geom ) {
		m_geom = geom;
	}
	
	public	PgElementSet	getGeometry() {
		return m_geom;
	}
	
	/**
	 * Transform this element-polygon into a traditional point-polygon.
	 * @return PgPolygon
	 */
	public PgPolygon getPolygon( ) {
		if (m_geom == null) {
			PsDebug.warning("Missing element set.");
			return null;
		} 

		PgPolygon p = new PgPolygon(m_geom.getDimOfVertices());
		getPolygon( p);
		return p;
	}
	
	/**
	 * Transform this element-polygon into a traditional point-polygon.
	 * @param	p	already allocated polygon to which this method gives all information.
	 */
	public boolean getPolygon( final PgPolygon p ) {
		if (m_geom == null) {
			PsDebug.warning("Missing element set.");
			return false;
		} 
		if (p == null) {
			PsDebug.warning("Missing polygon.");
			return false;
		} 

		PdVector v = new PdVector(m_geom.getDimOfVertices());
		
		// prefetch some values
		int 		eNum	= m_geom.getNumElements();
		PiVector[] 	eInd	= m_geom.getElements();
		
		p.setNumVertices( m_size);
		
		// loop over elements
		for( int i = 0; i < m_size; i++ ) {
			
			// element contained at all?
			if( eNum <= m_elem.m_data[i] ) {
				PsDebug.warning("Element index out of bounds: "+i+".");
				// On a bad index p is cut to the vertices already written. A bad entry at 3 leaves
				// 3 vertices.
				p.setNumVertices( i);
				return false;
			}
			
			// give point (vector)
			PdBary.getVertex(v, m_pos[i], 
					m_geom.getVertex( eInd[m_elem.m_data[i]].m_data[0]), 
					m_geom.getVertex( eInd[m_elem.m_data[i]].m_data[1]), 
					m_geom.getVertex( eInd[m_elem.m_data[i]].m_data[2])); 

			// and give into polygon
			p.setVertex( i, v);
		}
		return true;
	}

	/**
	 * Reverse order of polygon vertices.
	 */
	public void flipOrientation() {
        // Only the first m_size entries are reversed. Spare capacity is left untouched.
        if ( m_pos != null )
		    P_Vector.invert( m_pos , m_size);
		if( m_elem != null )
			m_elem.invert( m_size);
    }
	
	/**
	 * Get array of barycentric coordinates
	 * @return array of barycentric coordinates
	 */
	public	PdBary[]		getBary() {
		// This is the live array, and it may be longer than getNumVertices().
		return m_pos;
	}
	
	/**
	 * Get one barycentric coordinate
	 * @return one barycentric coordinate
	 */
	public	PdBary		getBary( int i ) {
		if( (i<0) || (i>=m_size) ) {
			PsDebug.warning("Array index out of bounds: "+i+".");
			return null;
		} else {
			return m_pos[i];
		}
	}
	
    /**
     * Tries to compute one single polynomial of the walk trajectory given by a needle.
     * @param x				x values to evaluate.
     * @param y				y values to evaluate.
     * @param z				z values to evaluate.
     * @param e				element numbers.
     * @param resolution	resolution of polynomial (higher res means slower computation).
     * @return				length of the last sampling step.
     */
    public double eval(	PdVector x, PdVector y, PdVector z, PiVector e, double resolution) {
    	if (m_geom == null) {
    		PsDebug.warning("Missing geometry (forgot call of 'setGeometry(..)'?).");
    		return 0;
    	}
    	
    	if (m_size < 1) {
    		x.setSize(0);
    		y.setSize(0);
    		z.setSize(0);
    		e.setSize(0);
    		return 0;
    	}
    	
		//////////////////////////////////////////////////////////////////////////////
		// data
		// The start and the next sample are written before the vectors grow.
		int			resSize  = Math.max(x.getSize(), 2);
		int 		allocNum = 100;

		// x, y and z receive barycentric components 0, 1 and 2 with respect to the element stored
		// in e, not spatial coordinates.
		bary[0] = x;
		bary[1] = y;
		bary[2] = z;
		int i = 0;
		do {
			bary[i].setSize(resSize);
		} while (++i<3);
		e.setSize(resSize);
		
		int			p        = 0;		// current stripsegment index
		double		currLng  = 0;		// length of current segment
		double		dirFull  = 0;		// length of the strip up to the current segment
		double		sampleLng = 0;		// arc length of the current sample
		double		prevSampleLng = 0;	// arc length of the previous sample
		int			tElem    = m_elem.m_data[p];		// current Element the needle is in

		//////////////////////////////////////////////////////////////////////////////
		// init
		if (v == null) {
			v     = new PdBary[2];
			v[0]  = new PdBary(3);
			v[1]  = new PdBary(3);
		}

		if (star == null) {
			star  = new PgVertexStar[2];
			star[0] = new PgVertexStar();
			star[1] = new PgVertexStar();
		}
		
		if (altelem == null) {
			altelem = new PiVector[2];
			altelem[0] = new PiVector();
			altelem[1] = new PiVector();
		}

		// first sample is the start point of the strip
		boolean finished = false;
		int j = 0;
		do {
			bary[j].m_data[0] = m_pos[p].m_data[j];
		} while (++j<3);
		
		e.m_data[0] = m_elem.m_data[p];
		// A polygon of one vertex has no segment, and its end sample is this start point.
		v[1].copy(m_pos[p]);
		int sample = 1;			// current sample number
		
		// ----------------------------------------------
		// strip along the line
		int c;
		// Each pass emits one sample, resolution further along the strip than the previous one.
		while (!finished) {			
			prevSampleLng = sampleLng;
			sampleLng += resolution;
			// This consumes the segments that end at or before sampleLng. Afterwards v and diff
			// describe the segment containing sampleLng, or the last segment.
			while  ((dirFull+currLng)<=sampleLng && ((p+1)<m_size)) {
				// get vertices and direction of current strip segment
				dirFull += currLng;
				
				if( m_elem.m_data[p]==m_elem.m_data[p+1] ) {
					// simple case
					v[0].copy(m_pos[p]);
					v[1].copy(m_pos[p+1]);
					tElem = m_elem.m_data[p];
				} else {
					// more difficult case
					for(i = 0; i < 2; ++i ) {
						notzero[i]  = -1;
						zero[i]     = -1;
						numzero[i]  =  0;
						int k    	=  0;
						do {
							// The zero test uses a fixed 1e-10, not m_eps.
							if( Math.abs(m_pos[p+i].m_data[k]) > 1e-10 ) {
								notzero[i] = k;
							} else {
								numzero[i]++;
								zero[i] = k;
							}
						} while (++k<3);
					}

					// Both points lie strictly inside different elements, so there is no shared
					// candidate without a change of coordinates.
					if( (numzero[0]<1) && (numzero[1]<1) ) {
						// case where no star is implied without calculation but
						// involves transformation
						// of coordinates
						PsDebug.warning("Cannot do it in barycoords.");
						return 0;
					} else {
						// Calculate necessary vertex stars and structs to
						// yield arrays which store the 
						// neccessary element lists
						// e.g. f_0,f_1,f_2 \in f_0^0 
						// -> ne[0][0] = { f_0, f_1, f_2 }
						// all other ne[p][q] = { f_0 }
						for( i = 0; i < 2; i++ ) {
							starused[i] = false;
							// For a vertex point the candidates are the elements of its vertex
							// star. For an edge point they are its element and the neighbour
							// across the zero edge. Otherwise the only candidate is its own
							// element.
							if( numzero[i] == 2 ) {
								starused[i] = true;
								star[i].makeVertexStar( m_geom, 
										m_geom.getElement(m_elem.m_data[p+i]).m_data[notzero[i]],
										m_elem.m_data[p+i]);
								altelem[i]	= star[i].getElement();
							} else if( numzero[i] == 1 ) {
								altelem[i].setSize(2);
								altelem[i].m_data[0] = m_elem.m_data[p+i];
								altelem[i].m_data[1] = m_geom.getNeighbour(m_elem.m_data[p+i]).m_data[zero[i]];
							} else {
								altelem[i].setSize(1);
								altelem[i].m_data[0] = m_elem.m_data[p+i];
							}
						}
						
						// Compare element lists
						int commonElem = -1;
						int lte1  = altelem[0].getSize();
						int lte2  = altelem[1].getSize();
						n[0] = 0;
						// The first matching pair wins. n[0] and n[1] keep their positions for the
						// lookup below.
						while( n[0] < lte1 ) {
							n[1] = 0;
							while( n[1] < lte2 ) {
								if( altelem[0].m_data[n[0]]==altelem[1].m_data[n[1]] ) {
									commonElem = altelem[0].m_data[n[0]];
									break;
								}
								n[1]++;
							}
							if( commonElem!=-1 ) {
								break;
							}
							n[0]++;
						}
						
						// now, as i finally know which element to use,
						// i could re-calculate the
						// barycentric coordinates to get this element
						// for this strip segment
						if( commonElem == -1 ) {
							PsDebug.warning("Cannot do it in barycoords.");
							return 0;
						} else {
							for( i = 0; i < 2; ++i ) {
								if( starused[i] ) {
									int triangleinstar_index;
									int coordinateofstarvertex;
									triangleinstar_index	= n[i];
									// n[i] is the position of the common element in the star list,
									// and it selects the star vertex's local index there.
									coordinateofstarvertex	= star[i].getVertexLocInd().m_data[triangleinstar_index];
									
									v[i].m_data[coordinateofstarvertex]	= 1.0;
									v[i].m_data[(coordinateofstarvertex+1)%3]   = 0;
									v[i].m_data[(coordinateofstarvertex+2)%3]   = 0;
								} else {
									if( numzero[i] == 1 ) {
										// Relocate barycentric
										// coordinates to get back
										// correct position in
										// triangle
										if( m_elem.m_data[p+i] != commonElem ) {
											// This uses the same coordinate mapping as the edge
											// crossing in exp: l_p1 takes zero+2 and l_p2 takes
											// zero+1.
											int l    = m_geom.getOppVertexLocInd(m_elem.m_data[p+i],zero[i]);
											v[i].m_data[l] = 0;
											int l_p1       = (l+1)%3;
											int l_p2       = (l+2)%3;
											int zero_i_p1  = (zero[i]+1)%3;
											int zero_i_p2  = (zero[i]+2)%3;
											v[i].m_data[l_p1]
											            = m_pos[p+i].m_data[zero_i_p2];
											v[i].m_data[l_p2]
											            = m_pos[p+i].m_data[zero_i_p1];
										} else {
											v[i].copy(m_pos[p+i]);
										}
									} else {
										v[i].copy(m_pos[p+i]);
									}
								}
							}
						}
						
						// set stripsegmentelement
						tElem = commonElem;
					}
				}

				c = 0;
				do {
					// Direction on strip segment
					diff.m_data[c] = v[1].m_data[c] - v[0].m_data[c];
				} while (++c<3);
				
				// calculate the length of the direction vector
				currLng = PwBary.norm( m_geom, tElem, diff, sample == 0);

				// increment of segment number
				p   ++;
			}
			
			// The strip end lies before this sample. sampleLng is reset to dirFull, so the
			// returned value is the shortened last step. For example, resolution 0.3 on length 1.0
			// samples 0.3, 0.6, 0.9 and 1.0 and returns 0.1.
			if  ((dirFull + currLng) <= sampleLng) {
				// last writing into next ne
				dirFull += currLng;
				currLng  = 0;
				sampleLng = dirFull;
				
				c = 0;
				do {
					bary[c].m_data[sample] = v[1].m_data[c];
				} while (++c<3);
				e.m_data[sample] = tElem;
				
				finished = true;
				
			} else {
				// interpolate:
				// calculate position after one step with correct orientation
				double pDist = (sampleLng-dirFull)/currLng;
				
				c = 0;
				do {
					bary[c].m_data[sample] = pDist*diff.m_data[c] + v[0].m_data[c];
				} while (++c<3);
				e.m_data[sample] = tElem;
			}
			
			sample++;
			// ---------------------------------------------------------------
			// allocate new memory
			if( sample >= resSize ) {
					resSize			+= allocNum;
					
					c = 0;
					do {
						bary[c].setSize(resSize);
					} while (++c<3);
					e.setSize(resSize);	
				}
			}		
		
		// final resizing
		c = 0;
		do {
			bary[c].setSize(sample);
		} while (++c<3);
		e.setSize(sample);	
				
		return  dirFull - prevSampleLng;
    }


	public double getLength() {
		// Each call builds a new point polygon through getPolygon(), null without a geometry.
		PgPolygon p = getPolygon();
		return p == null ? 0 : p.getLength();
	}
}
