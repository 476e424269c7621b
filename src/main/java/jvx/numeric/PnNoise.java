/*
 * Generates 2D noise from random tables filled when the object is built, so each instance gives a
 * different field. noise blends gradient noise and value noise, both looked up through m_perm.
 * preComputeNoise samples noise on an integer grid scaled by coarseness, maps -1..1 onto 0..255,
 * and caches the grid. getPreComputedNoise reads that cache inside the last rectangle and computes
 * noise directly outside it.
 */
package jvx.numeric;

public class PnNoise {

	private static final int TABSIZE = 256;

	private float m_gradTab[] = new float[2*TABSIZE]; // gradients in tab form
	private float m_valueTab[] = new float[TABSIZE]; 
	private int m_perm[] = new int[TABSIZE]; // permutation table
	private int m_byteValueTab[] = new int[TABSIZE];    

	public int m_preComputedNoise[][] = null; 

	private double m_coarseness = -1;

	private int m_xmin = -1;
	private int m_ymin = -1;
	private int m_xmax = -1;
	private int m_ymax = -1;

	public int intNoise(double sx, double sy) {

		// Negative inputs are shifted up by whole periods so the int cast and modulo below see
		// non-negative values.
		while (sx < 0)
		    sx += TABSIZE;
		while (sy  < 0)
		    sy += TABSIZE;
		
		int ix = (int)sx;
		int iy = (int)sy;
		double fx = sx-ix;
		double fxc = 1-fx;
		double fy = sy-iy;
		double fyc = 1-fy;
		int x0 = ix%TABSIZE;
		int y0 = iy%TABSIZE;
		int y1 = (y0+1)%TABSIZE;
		// Blends the four permuted corner entries by the fractional parts; with fx=0.25 and fy=0
		// this gives 0.75*perm[a]+0.25*perm[b], truncated to int.
		int pp = (int) (fyc*(fxc*m_perm[(x0+m_perm[y0])%TABSIZE]+
			    fx*m_perm[(x0+1+m_perm[y0])%TABSIZE])+fy*
			    (fxc*m_perm[(x0+m_perm[y1])%TABSIZE]+fx*
			     m_perm[(x0+1+m_perm[y1])%TABSIZE]));
		return pp;
	}

	public void preComputeNoise(double coarseness, int xmin, int ymin, int xmax, int ymax) {

	    // Reuses the cached table when the rectangle and coarseness match the previous call.
	    if ((m_preComputedNoise != null) && (xmin == m_xmin) && 
		(ymin == m_ymin) && (xmax == m_xmax) && (ymax == m_ymax) &&
		(coarseness == m_coarseness))
		return;

	    m_xmin = xmin;
 	    m_ymin = ymin;
	    m_xmax = xmax;
	    m_ymax = ymax;
	    m_coarseness = coarseness;
	    
	    int w = xmax - xmin + 1;
	    int h = ymax - ymin + 1;
	
	    m_preComputedNoise = new int[w][h];
	
	    double y = ymin*coarseness;
	    double x;

	    for(int i = 0; i < h; i++) {
		x = xmin*coarseness;
		for(int j = 0; j < w;j++) {
		    // A noise value of 0 maps to (0+1)*255/2=127.5, stored as 127.
		    m_preComputedNoise[j][i] = (int) ((noise((float) x, (float) y)+1.0)*255.0/2.0);
		    x += coarseness;
		}  
		y += coarseness;
	    }
	}

	public PnNoise() {

		// Set up random scalars.
		for (int i = 0; i < TABSIZE; i++)
			m_perm[i] = (int)(Math.random()*(TABSIZE-1)+0.5);

    		// Each entry is uniform in -1..1.
    		for (int i = 0; i < TABSIZE; i++)
			m_valueTab[i] = (float) Math.random()*2.0f -1.0f;	

		// Set up random gradient vectors.
		for (int i = 0; i < TABSIZE; i++) {
			// Each gradient is a unit vector at a random angle, stored as a cos, sin pair at 2i
			// and 2i+1.
			float t = (float)(2.0*Math.PI*Math.random());
			m_gradTab[i*2] = (float)Math.cos(t);
			m_gradTab[i*2+1] = (float)Math.sin(t);
		}

		for (int i = 0; i < TABSIZE; i++)
			m_byteValueTab[i] = (int)(Math.random()*255+0.5);
	    
	}

	protected int index(int i, int j) {
		return m_perm[(i+m_perm[j])%TABSIZE];
	}

	public float noise(float x, float y) {

		// Shifts by TABSIZE-1 because integer parts are reduced modulo TABSIZE-1 below.
		while (x < 0)
		    x += TABSIZE-1;
		while (y < 0)
		    y += TABSIZE-1;

		int xi = (int)x; // integer parts
		int yi = (int)y;
		float fx = x-xi; // fraction parts
		float fxc = fx-1; // offsets from the far corners
		float fy = y - yi;
		float fyc = fy-1;

		// Scale integer parts to less than TABSIZE.
		xi = xi%(TABSIZE-1);
		// After this reduction xi+1 is at most 254, so every corner index stays inside the tables.
		yi = yi%(TABSIZE-1);

		// gradient noise
		float v0 = glattice(xi, yi, fx, fy);
		// fxc and fyc are negative offsets from the far corners, so each gradient is dotted with
		// the vector from its own corner to the point.
		float v1 = glattice(xi+1, yi, fxc, fy);
		float v2 = glattice(xi, yi+1, fx, fyc);
		float v3 = glattice(xi+1, yi+1, fxc, fyc);
		float a = v0+smoothstep(fx)*(v1 - v0);
		float b = v2+smoothstep(fx)*(v3 - v2);
		float turb1 = a+smoothstep(fy)*(b - a); // turb1 is in the range -1..1

		// value noise
		float u0 = m_valueTab[index(xi, yi)];
		float u1 = m_valueTab[index(xi+1, yi)];
		float u2 = m_valueTab[index(xi, yi+1)];
		float u3 = m_valueTab[index(xi+1, yi+1)];
		float c = u0 + smoothstep(fx)*(u1 - u0);
		float d = u2 + smoothstep(fx)*(u3 - u2);
		float turb2 = c + smoothstep(fy)*(d - c); // turb2 is in the range -1..1
	
		// Weights value noise twice as much as gradient noise.
		float re = (turb1 + 2*turb2)/3.0f;

		return re;
	    
	
	}


	/**
	 * Computes 3t²-2t³, which has zero slope at 0 and 1; t=0.5 gives 0.5.
	 */
	protected float smoothstep(float t) {
		return (t*t*(3-2*t));
	}
  

    public int getPreComputedNoise(int i, int j) {

	if ((i >= m_xmin) && (i <= m_xmax) &&
	    (j >= m_ymin) && (j <= m_ymax))
	    // The table is stored relative to the lower corner of the region.
	    return  m_preComputedNoise[i - m_xmin][j - m_ymin];
	else
	    return (int) ((noise((float) (i*m_coarseness),
				     (float) (j*m_coarseness))+1.0)*255.0/2.0);
    }

	protected float glattice(int ix, int iy, float fx, float fy) {
		// Doubling the index selects the cos, sin pair of one gradient.
		int i = 2*index(ix, iy);
		return (m_gradTab[i]*fx+m_gradTab[i+1]*fy);
	}

}
