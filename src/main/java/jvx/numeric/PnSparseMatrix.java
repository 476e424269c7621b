package jvx.numeric;

import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * This class implements data structures and operation on a sparse matrix based on the compressed row scheme.
 * Data are stored in arrays: <br>
 * m_nop: the number of points (rows of the matrix). <br>
 * m_snoe[]: the number of stored entries for each row. <br>
 * m_sindx[]: the column indices of the stored entries of each row. <br>
 * m_stiff[]: the stored entries of the matrix. <br>
 * The entry in row i and column j can be accessed by m_stiff[i][getIndex(i,j)].
 */
public class PnSparseMatrix extends PsObject { 

	/** Number of rows. */
	public int	m_nop;

//------------------------------------------------------------------------------
// Class members for sparse matrix.
//------------------------------------------------------------------------------
	/** i-th entry stores the number of stored entries in row i. */
	public PiVector	m_snoe;

	/** Array to store column indices for each row. 
	*m_sindx[i][j] is the column of the j-th stored entry in row i with matrix_value=m_stiff[i][j],
	* -1 marks an unused entry.*/
	public PiVector[] m_sindx;

	/** m_stiff[i][j] saves the j-th stored entry in row i of the matrix. 
	* To determine the column of this entry use m_sindx[i][j].*/
	public PdVector[] m_stiff;

//---------------------------------------------------------------------
// right multiplication of given matrix to vector
//---------------------------------------------------------------------
	/** Right multiplication of given matrix to vector.
	 * Compute product mat*vec and store the result in vec_out.
	 * @param mat											input matrix
	 * @param vec											input vector 
	 * @param vec_out 										output vector
	 * @param d 											dimension (vectorsize is dim*getNopo())
	 * @return vector_out                  
	*/
	public static PdVector rightMult(PnSparseMatrix mat, PdVector vec, PdVector vec_out, 
									 int d) {

		// A null matrix only logs a warning and returns null, so callers must check the result.
		if ( mat==null) {
			PsDebug.warning("Cannot compute multiplication with sparse matrix, "+
								       "sparse matrix is null.");
			return null;
		} 

		// Vectors hold d consecutive values per row. With 100 rows and d=3, vec needs at least 300
		// entries, and any entries beyond that are ignored.
		int size	= mat.m_nop*d;

		if(vec.getSize()<size) {
			PsDebug.warning("Cannot compute multiplication with sparse matrix, "+
								       "input array has wrong size.");
			return null;
		}

		// A vec_out longer than size keeps its entries past size untouched, because only the first
		// size values are cleared and written.
		if (vec_out==null)
			vec_out = new PdVector(size);	
		else if (vec_out.getSize()<size) {
			PsDebug.warning("Size of given vector out is to small. Adjusting size.");
			vec_out.setSize(size);
		}
	
		// set numpoint entries to zero in out-vector
		for (int i=0; i<size; i++)
			vec_out.m_data[i]=0;

		int i,j,k, index;	
	
		// loop over every entry of the matrix and compute 
		// sum_j[(matrix(i,j))*(vector(j))]
		for (i=0 ; i<mat.m_nop ; i++)
			for (j=0 ; j< mat.m_snoe.m_data[i] ; j++) {
				// Row i scatters into the output block of each stored column. Entry (i,c) adds its
				// value times block i of vec to block c of vec_out; for example, d=3 and c=5
				// writes positions 15..17. For a symmetric matrix this equals mat*vec.
				index = d*mat.m_sindx[i].m_data[j];
				// Unused slots hold column -1, which gives a negative index, so they are skipped.
				if (index >= 0) {
					for (k = 0 ; k< d; k++)
						vec_out.m_data[index+k] = vec_out.m_data[index+k] + 
											  mat.m_stiff[i].m_data[j]*
											  vec.m_data[d*i+k];
				}
			}
	
		return vec_out;
	}
	
	/** Right multiplication of given matrix to vector.
	 * Compute product mat*vec and store the result in vec_out.
	 * @param mat											input matrix
	 * @param vec											input vector 
	 * @param vec_out 										output vector
	 * @return vector_out                  
	*/
	public static PdVector rightMult(PnSparseMatrix mat, PdVector vec, PdVector vec_out) {
		// d=1 means one scalar per row.
		return rightMult(mat, vec, vec_out, 1);
	}	

	/** Multiply the matrix with a scalar . */
	public static void multScalar(PnSparseMatrix mat, double val) {
		// Rows without stored entries may have a null value array, so they are skipped.
		int nop = mat.m_nop;
		for (int i=0; i<nop; i++) {
			if (mat.m_stiff[i] != null)
				mat.m_stiff[i].multScalar(val);
		}
	}
	
	/** String representation in order to print or write the object.
	 * @return A string with contents of matrix.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(super.toString());
		sb.append("\t "+PsConfig.getMessage(63028)+"= \n");
		for(int i=0; i<m_nop; i++) {
			sb.append("\t ["+PuString.intToString(i,3)+"]");
			sb.append(" (len = "+PuString.intToString(m_snoe.m_data[i],3)+") = ");
			// A vertex in no element may have no row at all.
			if (m_sindx[i] != null)
				sb.append(m_sindx[i].toShortString());
		}
		// Expands to a dense m_nop by m_nop matrix, so memory grows quadratically: 10000 rows give
		// 10^8 doubles.
		PdMatrix mat = new PdMatrix(m_nop);
		mat.setConstant(0);
		for(int i=0; i<m_nop; i++) {
			for(int nb=0; nb<m_snoe.m_data[i]; nb++) {
				int pos = m_sindx[i].m_data[nb];
				// Free slots hold column -1 and are skipped.
				if (pos >= 0)
					mat.m_data[i][pos] = m_stiff[i].m_data[nb];
			}
		}
		sb.append(PsConfig.getMessage(63029)+"\n");
		sb.append(mat.toShortString());
		return sb.toString();
  }

//---------------------------------------------------------------------
// diagonal solve
//---------------------------------------------------------------------
	/** diagonal solve */
	public static PdVector diagonalSolve(PnSparseMatrix mat, 
										 PdVector vec_out, PdVector rhs, int d) {

		// Uses only the diagonal. Each block of d values of rhs is divided by the row's diagonal
		// entry; for example, diagonal 4 with d=2 and rhs (8,2) gives (2,0.5). Off-diagonal
		// entries are ignored.
		int numpoint = mat.m_nop;
		
		// vector must be large enough
		if( vec_out.getSize() < d*numpoint || 
			rhs.getSize() 	< numpoint*d){
				PsDebug.warning("Cannot solve equation system. "+
							  "Size of given vector is to small.");
				// When a vector is too small, vec_out is returned unchanged, so the return value
				// alone does not show the failure.
				return vec_out;
		}
		
		double curr_m;
		
		for (int i = 0 ; i < numpoint ; i++ ) {

			// An empty row counts as a zero diagonal, so getIndex is never called on a row without
			// slots. getIndex(i,i) may claim a free slot for the diagonal. A full row without a
			// diagonal gives slot 0 of another column, which counts as a zero diagonal too.
			int k = mat.m_snoe.m_data[i] == 0 ? -1 : mat.getIndex(i,i);
			if (k < 0 || mat.m_sindx[i].m_data[k] != i)
				curr_m = 0;
			else
				curr_m = mat.m_stiff[i].m_data[k];

			// A diagonal below 1E-10 in magnitude yields zeros instead of a huge or infinite
			// quotient.
			if (Math.abs(curr_m) < 1E-10) {
				for (int j=0; j<d; j++)
					vec_out.m_data[d*i+j] = 0.0;
			} else {
				curr_m = 1/curr_m;
				for (int j=0; j<d; j++)
					vec_out.m_data[d*i+j] = rhs.m_data[d*i+j] * curr_m;
			}
		}
		return vec_out;
	}

//---------------------------------------------------------------------
// getIndex
//---------------------------------------------------------------------
/**
 * Returns the column index of tm(aLine,aColumn) in the corresponding line. 
 * Therefore the j-th column in row aLine can be reached by stiff[aLine][getIndex(aLine,aColumn)].
 * @param aLine the line of the matrix.
 * @param aColumn the column of the matrix.
 */
public int getIndex(int aLine, int aColumn) {

	// Every failure below logs a message and returns 0.
	if (aLine >= m_nop) {
		PsDebug.warning("aLine out of bounds, aLine = "+aLine);
		return 0;
	}
	if (m_sindx[aLine].m_data == null || m_sindx[aLine].m_data.length == 0 ) {
		PsDebug.warning("matrix has an empty row, aLine = "+aLine);
		return 0;
	}
	// Lookup-or-insert. The scan stops at aColumn or at the first -1, and a free slot found first
	// is claimed for aColumn. This requires used slots to be packed at the front of a row, which
	// holds while slots are filled only here after a reset to -1.
	int i=0;   
	// look, if there is an entry for aColumn in the specified line
	while ((m_sindx[aLine].m_data[i] != -1) && (m_sindx[aLine].m_data[i] != aColumn)) {          
		i++;
		//check, if i is in bounds
		if (i >= m_sindx[aLine].m_data.length) {
			PsDebug.warning("i out of bounds, i = "+i);
			return 0;
		}
	}
	// A slot beyond the row's counted entries is rejected even when the array is longer.
	if (i >= m_snoe.m_data[aLine]) {
		PsDebug.error("entry out of range in line="+aLine+": max="+m_snoe.m_data[aLine]+
					  "but "+i+" found",this);
		return 0;
	}
	//mark this entry in sindx
	if (m_sindx[aLine].m_data[i] == -1)
		m_sindx[aLine].m_data[i] = aColumn;
	
	return i;
}

//---------------------------------------------------------------------
// left multiplication of given matrix to vector
//---------------------------------------------------------------------
	/** Left multiplication of given matrix to vector.
	 * Compute product vec*mat and store the result in vec_out.
	 * @param mat											input matrix
	 * @param vec											input vector 
	 * @param vec_out 										output vector
	 * @param d												dimension (vectorsize is dim*getNopo())
	 * @return vector_out                  
	*/
	public static PdVector leftMult(PnSparseMatrix mat, PdVector vec, PdVector vec_out, int d) {
	
		if (mat==null) {
			PsDebug.warning("Cannot compute multiplication with sparse matrix, "+
									    "sparse matrix is null.");
			return null;
		}

		int size = mat.m_nop*d;

		if ( vec.getSize() < size) {
			PsDebug.warning("Cannot compute multiplication with sparse matrix, "+
									    "input array has wrong size.");
			return null;
		}

		// Unlike rightMult, a too-short vec_out is resized without a warning.
		if (vec_out==null)
			vec_out = new PdVector(size);
		else if (vec_out.getSize() < size)
			vec_out.setSize(size);

	
		// set numpoint entries to zero in out-vector
		for (int i=0 ; i < size ; i++) 
			vec_out.m_data[i]=0;

		// Row i gathers into its own output block. Entry (i,c) multiplies block c of vec; for
		// example, d=2 and c=4 reads positions 8 and 9.
		int i,j,k, index;	
		// loop over every entry of the matrix and compute 
		// sum_i[(matrix(i,j))*(vector(i))]
		for(i=0; i<mat.m_nop; i++) 
			for(j=0 ; j<mat.m_snoe.m_data[i]; j++) {
				// note: the matrix must be stored transposed
				index = d*mat.m_sindx[i].m_data[j];
				// Unused slots with column -1 give a negative index and are skipped.
				if( index >= 0 ) {
					for(k = 0 ; k< d; k++)
						vec_out.m_data[ d*i+k ] = vec_out.m_data[ d*i+k ] + 
											  mat.m_stiff[i].m_data[j]* vec.m_data[ index+k ];
	            }
		    }														
		return vec_out;
	}

	/** Left multiplication of given matrix to vector.
	 * Compute product vec*mat and store the result in vec_out.
	 * @param mat											input matrix
	 * @param vec											input vector 
	 * @param vec_out 										output vector
	 * @return vector_out                  
	*/
	public static PdVector leftMult(PnSparseMatrix mat, PdVector vec, PdVector vec_out) {
		return leftMult(mat, vec, vec_out, 1);
	}	
}
