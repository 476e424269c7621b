/*
 * Repairs and simplifies polygon meshes held in element sets. It merges near-flat neighbouring
 * elements, collapses short edges, splits non-manifold vertices, cuts the mesh open along
 * polylines, fills holes, makes element orientation consistent, and finds connectivity components,
 * duplicate elements and clustered vertices. Most static methods edit the element index vectors
 * and the neighbour table in place, where neighbour entry k lies across the edge from corner k+1
 * to corner k+2. Tag 1 marks vertices or elements for display; tag 2 marks items before
 * removeMarkedElements or removeMarkedVertices is called. Instance methods pass the workshop
 * geometry m_geom to the static versions.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Vector;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementEdge;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.geom.PuCleanMesh;
import jv.number.PdColor;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

import jvx.project.PjWorkshop;

/** 
 * Work shop for mesh cleaning, removing degenerated elements.
 */
public class PwCleanMesh extends PjWorkshop {
	
	public PwCleanMesh() {
		// The title comes from the message table; init runs only when the object is exactly a
		// PwCleanMesh, so a subclass is left to call init itself.
		super(PsConfig.getMessage(51066));
		if (getClass() == PwCleanMesh.class) {
			this.init();
		}
	}
	

	/**
	 * Returns true when every element with more than three corners lies near the plane of its
	 * element normal; for each such element the unit direction from corner 0 to each corner 1
	 * through size-2 must have an absolute dot product with the normal of at most epsilon. With
	 * epsilon 0.01, a corner whose direction gives a dot product of 0.02 makes the result false.
	 */
	public static boolean hasPlanarElements(PgElementSet geom, double epsilon) {
		// A triangle mesh, or vertices with at most two coordinates, counts as planar without
		// further checks.
		if(geom.getDimOfElements() == 3)
			return true;
		if(geom.getDimOfVertices() <= 2)
			return true;
		PdVector vertex[] = geom.getVertices();
		PiVector element[] = geom.getElements();
		PdVector tmpv1 = new PdVector(3);
		int numEle = geom.getNumElements();
		// Builds element normals on geom as a side effect when they are missing.
		if(!geom.hasElementNormals())
			geom.makeElementNormals();
		PdVector eleNorm[] = geom.getElementNormals();
		for(int i = 0; i < numEle; i++){
			int size = element[i].getSize();
			if(size > 3)
				for(int j = 1; j < size - 1; j++){
					tmpv1.sub(vertex[element[i].m_data[j]], vertex[element[i].m_data[0]]);
					tmpv1.normalize();
					if(Math.abs(tmpv1.dot(eleNorm[i])) > epsilon)
						return false;
				}
		}
		return true;
	}
	
	public static PgPolygonSet getParameterLines(PgElementSet geom){
		return PwParameterLines.getParameterLines(geom);
	}
	
	/**
	 * Cuts the mesh open along the polylines of polygonSet. First, each inner vertex of a polyline
	 * gets a copy that replaces it in the elements on one side of the line. Then each vertex still
	 * touched by a polyline is split into one vertex per wedge of its star that lies between cut
	 * edges. Attributes of all new vertices are copied, and neighbours and boundaries are rebuilt.
	 * An empty polygon set returns without change; a null argument only logs a warning.
	 */
	public static void cutAlongPolygonSet(PgElementSet geom, PgPolygonSet polygonSet){	
		// Replace all edges identified by the polygons of polygonSet by doubled edges
		if(geom != null && polygonSet != null){
			// get polygons which define edges which are to be split
			int num = polygonSet.getNumPolygons();
			if(num == 0)
				return;

			// Works on a clone; the clone's vertex indices are rewritten as vertices split, and
			// rewritten polylines are appended after the originals.
			PgPolygonSet splitPg = (PgPolygonSet)polygonSet.clone();

			// number of added vertices
			int numV = 0;
			// number of added polygons
			int numNewPoly = 0;

			// Attributes for new vertices are queued in creation order, so entry i of each buffer
			// belongs to vertex numVert+i; every path that creates a vertex must push to the same
			// buffers.
			Vector vertex     = new Vector();
			boolean withColor = geom.hasVertexColors();
			Vector color      = new Vector();
			boolean withNormal = geom.hasVertexNormals();
			Vector normal     = new Vector();
			boolean withTex   = geom.hasVertexTextures();
			Vector tex        = new Vector();
			int nVf           = geom.getNumVectorFields();
			Vector vf[]       = new Vector[nVf];
			boolean copyArr[] = new boolean[nVf];
			for(int i = 0; i < nVf; i++){
				// Only vector fields whose getBasedOn() is 0 get a copied vector per new vertex;
				// other fields are left unchanged.
				if(geom.getVectorField(i).getBasedOn() == 0){
					copyArr[i] = true;
					vf[i] = new Vector();	
				} else copyArr[i] = false;
			}

			// number of elements
			int numElem = geom.getNumElements();
			// number of vertices
			int numVert = geom.getNumVertices();

			// get elements
			PiVector element[] = geom.getElements();

			// count usage of check vertices
			PiVector one = new PiVector(numVert);
			// one counts how many polyline segment ends touch each vertex. An inner vertex of a
			// polyline gets 2 and an end vertex gets 1, so a positive count marks a vertex on a
			// cut.
			one.setConstant(0);
			for(int i = 0; i < num; i++){
				PiVector ele = splitPg.getPolygon(i);	
				int size = ele.getSize();
				for(int j = 1; j < size; j++){
					one.m_data[ele.m_data[j - 1]]++;
					one.m_data[ele.m_data[j]]++;
				}
			}
			// get stars of check vertices
			PgVertexStar minimalstar = new PgVertexStar();
			// The star of each touched vertex is computed once, starting from the first element
			// that contains it. star keeps the ordered element indices, so it stays valid while
			// vertex indices inside those elements are rewritten later. copyNew is needed because
			// minimalstar reuses its buffer.
			PiVector star[] = new PiVector[numVert];     
			boolean closedStar[] = new boolean[numVert];
			boolean calculated[] = new boolean[numVert];
			for(int i = 0; i < numVert; i++) calculated[i] = false;
			for(int i = 0; i < numElem; i++){
				int size = element[i].getSize();
				for(int j = 0; j < size; j++){
					if(calculated[element[i].m_data[j]] == false){
						calculated[element[i].m_data[j]] = true;
						if(one.m_data[element[i].m_data[j]] > 0){
							minimalstar.makeVertexStar(geom, element[i].m_data[j], i);
							star[element[i].m_data[j]] = PiVector.copyNew(minimalstar.getElement());
							closedStar[element[i].m_data[j]] = minimalstar.isClosed();
						}
					}
				}
			}

			// loc[e].m_data[k] is the element across the edge from corner k+1 to corner k+2 of
			// element e, or -1 on a border.
			PiVector[] loc = geom.getNeighbours();

			for(int p = 0; p < num; p++){
				PiVector check = splitPg.getPolygon(p);
				PiVector newpoly = PiVector.copyNew(check); 	
				int size = check.getSize();	
				// A two-vertex polyline has no inner vertex, so it skips the split walk and goes
				// straight to the keep-or-drop test below.
				if(size > 2){
					// lower: previous vertex of lower edge path
					// upper: previous vertex of upper edge path
					// cur  : current vertex on check
					// next : following vertex on check
					int lower = check.m_data[0];
					// On the first inner vertex both walk anchors are the polyline's start vertex;
					// after each split, lower becomes the original vertex and upper becomes its
					// new copy.
					int upper = check.m_data[0];
					int cur   = check.m_data[1];
					int next  = check.m_data[2];
		
					// For inner vertex cur, right[] records which star elements get the new copy;
					// elements never visited by a walk stay false and keep cur.
					for(int ee = 1; ee < size - 1; ee++){
						PiVector starV = star[cur];
						int numR = starV.getSize();
						boolean right[] = new boolean[numR];
						int kUp = -1;
						int locV = -1;
		
						// locate previous vertex of upper path in star
						for(int s = 0; s < numR; s++){
							PiVector ele = element[starV.m_data[s]];
							int eleSize = ele.getSize();
							for(int o = 0; o < eleSize; o++){
								if(ele.m_data[o] == upper){
									kUp = s;
									locV = o;
								}
							}
						}
						
						PiVector ele = element[starV.m_data[kUp]];         
						int eleSize = ele.getSize();
						PiVector nb = loc[starV.m_data[kUp]];

						// kLow is the star neighbour of kUp across edge cur-upper. If cur sits
						// just before upper in the element, that edge is neighbour entry locV-2;
						// otherwise it is entry locV-1. This puts the two walks on opposite sides
						// of the polyline edge.
						int kLow;
						if(ele.m_data[(locV - 1 + eleSize) % eleSize] == cur){
							if(starV.m_data[(kUp + 1) % numR] == nb.m_data[(locV - 2 + eleSize) % eleSize])
								kLow = (kUp + 1) % numR;
							else
								kLow = (kUp - 1 + numR) % numR;
						} else if(starV.m_data[(kUp + 1) % numR] == nb.m_data[(locV - 1 + eleSize) % eleSize]){
							kLow = (kUp + 1) % numR;
						} else {
							kLow = (kUp - 1 + numR) % numR;
						}
	
						// Each walk step marks the current element and moves to the element across
						// its other edge at cur. With cur at locV-1 that edge is neighbour entry
						// locV-3 and the next anchor is the corner at locV-2; otherwise it is
						// entry locV and the anchor is corner locV+2. A walk ends on reaching
						// next, or sets its exit flag when neither star neighbour matches, which
						// means an open star has reached its border.
						int exitUp = 0, exitLow = 0;
						// walk along upper path, elements go to right side
						while(exitUp == 0 && upper != next){
							right[kUp] = true;
							PiVector tempi1 = element[starV.m_data[kUp]];
							PiVector tempi2 = loc[starV.m_data[kUp]];
							int numT = tempi1.getSize();
							// location of current vertex
							for(int o = 0; o < numT; o++){
								if(tempi1.m_data[o] == upper) locV = o;
							}
							if(tempi1.m_data[(locV - 1 + numT) % numT] == cur){
								if(starV.m_data[(kUp + 1) % numR] == tempi2.m_data[(locV - 3 + numT) % numT]){ 
									kUp = (kUp + 1) % numR;
								} else if(starV.m_data[(kUp - 1 + numR) % numR] == tempi2.m_data[(locV - 3 + numT) % numT]){
									kUp = (kUp - 1 + numR) % numR;
								} else {
									// no subsequent element in star
									exitUp = 1;
								}
								upper = tempi1.m_data[(locV - 2 + numT) % numT];
							} else {
								if(starV.m_data[(kUp + 1) % numR] == tempi2.m_data[locV]){ 
									kUp = (kUp + 1) % numR;
								} else if(starV.m_data[(kUp - 1 + numR) % numR] == tempi2.m_data[locV]){
									kUp = (kUp - 1 + numR) % numR;
								} else {
									// no subsequent element in star
									exitUp = 1;
								}
								upper = tempi1.m_data[(locV + 2) % numT];
							}
						}
				
						// walk along lower path, elements go to left side
						while(exitLow == 0 && lower != next){
							// The lower walk does the same from the other side of the cut edge and
							// marks its elements false.
							right[kLow] = false;
							PiVector tempi1 = element[starV.m_data[kLow]];    
							PiVector tempi2 = loc[starV.m_data[kLow]];
							int numT = tempi1.getSize();
							for(int o = 0; o < numT; o++){
								if(tempi1.m_data[o] == lower) locV = o;
							}
							if(tempi1.m_data[(locV - 1 + numT) % numT] == cur){
								if(starV.m_data[(kLow + 1) % numR] == tempi2.m_data[(locV - 3 + numT) % numT]){
									kLow = (kLow + 1) % numR;
								} else if(starV.m_data[(kLow - 1 + numR) % numR] == tempi2.m_data[(locV - 3 + numT) % numT]){
									kLow = (kLow - 1 + numR) % numR;
								}
								else exitLow = 1;
								lower = tempi1.m_data[(locV - 2 + numT) % numT];
							} else{
								if(starV.m_data[(kLow + 1) % numR] == tempi2.m_data[locV]){
									kLow = (kLow + 1) % numR;
								} else if(starV.m_data[(kLow - 1 + numR) % numR] == tempi2.m_data[locV]){
									kLow = (kLow - 1 + numR) % numR;
								}
								else exitLow = 1;
								lower = tempi1.m_data[(locV + 2) % numT];
							}
						}
		
						// In an open star one walk can reach the border before next. The other
						// walk then keeps going past next to the opposite border, so the elements
						// beyond next get that walk's opposite side. After an exitUp, for example,
						// the lower walk marks them true from next onward.
						if(exitLow != 0){
							// lower path hit the border: move remaining elements of upper path to left side
							while(exitUp == 0){
								right[kUp] = false;
								PiVector tempi1 = element[starV.m_data[kUp]];    
								PiVector tempi2 = loc[starV.m_data[kUp]];
								int numT = tempi1.getSize();
								for(int o = 0; o < numT; o++){
									if(tempi1.m_data[o] == upper) locV = o;
								}
								if(tempi1.m_data[(locV - 1 + numT) % numT] == cur){
									if(starV.m_data[(kUp + 1) % numR] == tempi2.m_data[(locV - 3 + numT) % numT]){
										kUp = (kUp + 1) % numR;
									} else if(starV.m_data[(kUp - 1 + numR) % numR] == tempi2.m_data[(locV - 3 + numT) % numT]){
										kUp = (kUp - 1 + numR) % numR;
									} else {
										exitUp = 1;
									}
									upper = tempi1.m_data[(locV - 2 + numT) % numT];
								} else {
									if(starV.m_data[(kUp + 1) % numR] == tempi2.m_data[locV]){
										kUp = (kUp + 1) % numR;
									} else if(starV.m_data[(kUp - 1 + numR) % numR] == tempi2.m_data[locV]){
										kUp = (kUp - 1 + numR) % numR;	
									} else {
										exitUp = 1;
									}
									upper = tempi1.m_data[(locV + 2) % numT];
								}
							}
						} else if(exitUp != 0){
							// upper path hit the border: move remaining elements of lower path to right side
							while(exitLow == 0){
								right[kLow] = true;
								PiVector tempi1 = element[starV.m_data[kLow]];    
								PiVector tempi2 = loc[starV.m_data[kLow]];
								int numT = tempi1.getSize();
								for(int o = 0; o < numT; o++){
									if(tempi1.m_data[o] == lower) locV = o;
								}
								if(tempi1.m_data[(locV - 1 + numT) % numT] == cur){
									if(starV.m_data[(kLow + 1) % numR] == tempi2.m_data[(locV - 3 + numT) % numT]){
										kLow = (kLow + 1) % numR;
									} else if(starV.m_data[(kLow - 1 + numR) % numR] == tempi2.m_data[(locV - 3 + numT) % numT]){
										kLow = (kLow - 1 + numR) % numR;
									} else {
										exitLow = 1;
									}
									lower = tempi1.m_data[(locV - 2 + numT) % numT];
								} else {
									if(starV.m_data[(kLow + 1) % numR] == tempi2.m_data[locV]){
										kLow = (kLow + 1) % numR;
									} else if(starV.m_data[(kLow - 1 + numR) % numR] == tempi2.m_data[locV]){
										kLow = (kLow - 1 + numR) % numR;	
									} else {
										exitLow = 1;
									}
									lower = tempi1.m_data[(locV + 2) % numT];
								}
							}
						}

						// orig equals cur. The copy takes index numVert+numV, and newpoly is given
						// the copy, so the rewritten polyline follows the right-hand side.
						int orig = check.m_data[ee];
						int numCur = numVert + numV;
						numV++;
						vertex.addElement(PdVector.copyNew(geom.getVertex(orig)));
						if(withColor)  color.addElement(geom.getVertexColor(orig));
						if(withNormal) normal.addElement(geom.getVertexNormal(orig).clone());
						if(withTex)    tex.addElement(PdVector.copyNew(geom.getVertexTexture(orig)));
						for(int ii = 0; ii < nVf; ii++){
							if(copyArr[ii]){
								vf[ii].addElement(PdVector.copyNew(geom.getVectorField(ii).getVector(orig)));
							}
						}
						newpoly.m_data[ee] = numCur;
						// Clearing the count keeps inner vertices out of the second splitting
						// phase; only end vertices and vertices of two-vertex polylines stay
						// touched.
						one.m_data[cur] = 0;

						// elements on the right side get the new vertex
						for(int ii = 0; ii < numR; ii++){
							// Elements are edited in place through the shared element array, so
							// later star walks see the new index.
							if(right[ii]){
								PiVector tempi3 = element[starV.m_data[ii]];    	
								int size2 = tempi3.getSize();
								for(int o = 0; o < size2; o++){
									if(tempi3.m_data[o] == cur){
										tempi3.m_data[o] = numCur;
									}
								}
							}
						}
						// next is only advanced while another polyline vertex exists. At the
						// following vertex the cut edge back is now two edges, to orig on the left
						// and to numCur on the right, which become the new walk anchors.
						cur = next;
						if(ee < size - 2) next = check.m_data[ee + 2];
						lower = orig;
						upper = numCur;
					} // ee
				} 
      
				// If all vertices of a polygon are split a 'diagonal' polygon of two
				// split vertices appears, which is kept only if both vertices share two elements.
				if(newpoly.getSize() == 2 && geom.hasTagVertex(newpoly.m_data[0], 14) 
						&& geom.hasTagVertex(newpoly.m_data[1], 14)){
					// Counts how often the second vertex appears in elements of the first vertex's
					// star. Exactly 2, as for an edge shared by two elements, keeps this
					// two-vertex polyline.
					PiVector tempi1 = star[newpoly.m_data[0]];
					int dimTp1 = tempi1.getSize();
					int count = 0;
        
					for(int s = 0; s < dimTp1; s++){
						PiVector tempi2 = element[tempi1.m_data[s]];
						int dimTp2 = tempi2.getSize();
						for(int t = 0; t < dimTp2; t++)
							if(tempi2.m_data[t] == newpoly.m_data[1]) count++;
					}
					if(count == 2){
						// Kept polylines are appended after the num originals, so splitPg grows by
						// one slot each time.
						splitPg.setNumPolygons(num + numNewPoly + 1);
						splitPg.setPolygon(num + numNewPoly, newpoly); 
						numNewPoly += 1;
					}
				} else {
					splitPg.setNumPolygons(num + numNewPoly + 1);
					splitPg.setPolygon(num + numNewPoly, newpoly); 
					numNewPoly += 1;
				}
			}

			// set new vertices
			int numSp = splitPg.getNumPolygons();
			// pts holds both the original polylines and the appended rewritten ones, and the
			// second phase searches all of them.
			PiVector pts[] = splitPg.getPolygons();
			// First and last vertices of each boundary polygon carry tag 1 until tag 1 is cleared
			// on all vertices at the end.
			if(geom.hasBoundary()){
				PgBndPolygon[] bnd = geom.getBoundaries();
				for(PgBndPolygon bndp : bnd) {
					PiVector ind = bndp.getVertexInd();
					int sizek = ind.getSize();
					geom.setTagVertex(ind.m_data[0], 1);
					geom.setTagVertex(ind.m_data[sizek - 1], 1);
				}
			}
			// Stores the first-phase copies. Second-phase vertices are added with addVertex after
			// them, so the attribute buffers keep matching new indices in order.
			geom.setNumVertices(numVert + numV);
			for(int i = 0; i < numV; i++){
				geom.setVertex(numVert + i, (PdVector) vertex.elementAt(i));
			}
			
			// identical vertices of different stars must be distinct	
			for(int i = 0; i < numVert; i++){
				// Second phase: each vertex still touched by a polyline end is split into one
				// vertex per wedge of its star bounded by cut edges.
				if(one.m_data[i] > 0){
					PiVector tempi1 = star[i]; 
					int dimTp1 = tempi1.getSize();
					PiVector locInd = new PiVector(dimTp1);
					PiVector tp2 = new PiVector(2 * dimTp1);
					tp2.setConstant(-1);
					boolean countFlat[] = new boolean[numSp];
					boolean countPpPx[] = new boolean[numSp];
					for(int k = 0; k > numSp; k++){ countFlat[k] = false; countPpPx[k] = false; }
					// For star element k, locInd[k] is the position of i in it. tp2[2k] records a
					// polyline edge lying on the element's edge to its previous corner, and
					// tp2[2k+1] one on its edge to the next corner. The value 2*kp means polyline
					// kp starts at i, 2*kp+1 means it ends at i, and -1 means no cut. countFlat
					// and countPpPx attach each polyline start and end only to the first element
					// found.
					for(int k = 0; k < dimTp1; k++){
						PiVector tempi3 = element[tempi1.m_data[k]];
						int dimTp2 = tempi3.getSize();
						// locate vertex in element
						for(int j = 0; j < dimTp2; j++){
							if(tempi3.m_data[j] == i){
								boolean pp = false, pw = false;
								locInd.m_data[k] = j;
								for(int kp = 0; kp < numSp; kp++){
									if(!countFlat[kp] && pts[kp].m_data[0] == i){
										if(!pp && tempi3.m_data[(j - 1 + dimTp2) % dimTp2] == pts[kp].m_data[1]){
											countFlat[kp] = true;
											tp2.m_data[2 * k] = 2 * kp;
											pp = true;
										} else if(!pw && tempi3.m_data[(j + 1) % dimTp2] == pts[kp].m_data[1]){
											countFlat[kp] = true;
											tp2.m_data[2 * k + 1] = 2 * kp;
											pw = true;
										}
									}
									if(!countPpPx[kp]){
										int ll = pts[kp].getSize() - 2;
										// special case: one edge is part of polygon
										// and begin of other polygon 
										if(pts[kp].m_data[ll + 1] == i){
											if(!pp && tempi3.m_data[(j - 1 + dimTp2) % dimTp2] == pts[kp].m_data[ll]){
												countPpPx[kp] = true;
												tp2.m_data[2 * k] = 2 * kp + 1;
												pp = true;
											} else if(!pw && tempi3.m_data[(j + 1) % dimTp2] == pts[kp].m_data[ll]){
												countPpPx[kp] = true;
												tp2.m_data[2 * k + 1] = 2 * kp + 1;
												pw = true;
											}
										}
									}
								}
							}
						}
					}

					// t is the star position where grouping starts, and w is 1 while the walk sits
					// just after a cut.
					int t = 0;
					int w;
					// In a closed star, t skips elements without cuts on both edges. It stops
					// early at an element with one cut edge whose uncut edge is shared with the
					// next star element, so the cut lies just before t.
					if(closedStar[i]){
						for(; tp2.m_data[2 * t] == -1 || tp2.m_data[2 * t + 1] == -1; t++){
							if(tp2.m_data[2 * t] != -1){
								PiVector ele1 = element[tempi1.m_data[t]];
								int dimTp2 = ele1.getSize();
								PiVector ele2 = element[tempi1.m_data[(t + 1) % dimTp1]];
								int size = ele2.getSize();
								if(ele1.m_data[(locInd.m_data[t] + 1) % dimTp2] == ele2.m_data[(locInd.m_data[(t + 1) % dimTp1] + 1) % size] ||
										ele1.m_data[(locInd.m_data[t] + 1) % dimTp2] == ele2.m_data[(locInd.m_data[(t + 1) % dimTp1] - 1 + size) % size]){
									break;
								}
							}
							if(tp2.m_data[2 * t + 1] != -1){
								PiVector ele1 = element[tempi1.m_data[t]];
								int dimTp2 = ele1.getSize();
								PiVector ele2 = element[tempi1.m_data[(t + 1) % dimTp1]];
								int size = ele2.getSize();
								if(ele1.m_data[(locInd.m_data[t] - 1 + dimTp2) % dimTp2] == ele2.m_data[(locInd.m_data[(t + 1) % dimTp1] + 1) % size] ||
										ele1.m_data[(locInd.m_data[t] - 1 + dimTp2) % dimTp2] == ele2.m_data[(locInd.m_data[(t + 1) % dimTp1] - 1 + size) % size]){
									break;
								}
							}
						}
						w = 1;
					}
					else {
						// In an open star, grouping starts at the first element, and w starts at 1
						// only when that element's border edge at i is itself a cut.
						PiVector nb = loc[tempi1.m_data[0]];
						int dimTp2 = nb.getSize();
						if(nb.m_data[(locInd.m_data[0] - 1 + dimTp2) % dimTp2] == -1){
							if(tp2.m_data[1] == -1) w = 0; else w = 1;
						}
						else{
							if(tp2.m_data[0] == -1) w = 0; else w = 1;
						}
						t = 0;
					}
            
					// An element with cuts on both edges closes its own group, an element with one
					// cut while w is 0 closes the current group, and an uncut element stays in it.
					// Example: a closed star of six with cuts between elements 1|2 and 4|5 starts
					// at t=2 and gives groups {2,3,4} and {5,0,1}, so count is 2.
					int count = 0;
					PiVector group = new PiVector(dimTp1);
					for(int j = 0; j < dimTp1; j++){
						int k = (j + t) % dimTp1;
						group.m_data[k] = count;
						if(w == 1){
							if(tp2.m_data[2 * k] != -1 && tp2.m_data[2 * k + 1] != -1){
								w = 1;
								count++;
							}
							else w = 0;
						}
						else if(tp2.m_data[2 * k] == -1 && tp2.m_data[2 * k + 1] == -1){
							w = 0;
						}
						else {
							w = 1;
							count++;
						}
					}

					// For an open star, the trailing group is counted when the last element's
					// border-side edge is not a cut, and a star with no cuts still yields one
					// vertex.
					if(closedStar[i] == false){     
						PiVector nb = loc[tempi1.m_data[dimTp1 - 1]];
						int dimTp2 = nb.getSize();
						if(nb.m_data[(locInd.m_data[dimTp1 - 1] - 1 + dimTp2) % dimTp2] == -1){
							if(tp2.m_data[2 * dimTp1 - 1] == -1
									&& nb.m_data[(locInd.m_data[dimTp1 - 1] - 2 + dimTp2) % dimTp2] != -1) count++;
						}
						else if(tp2.m_data[2 * dimTp1 - 2] == -1) count++;
		
						if(count == 0) count = 1;
					}
		
					// Group 0 keeps the original index i, and groups 1 to count-1 get new copies
					// with queued attributes; count 2 adds one vertex.
					PiVector newInd = new PiVector(count);
					newInd.m_data[0] = i;
					for(int jp = 1; jp < count; jp++){
						newInd.m_data[jp] = geom.addVertex(PdVector.copyNew(geom.getVertex(i)));
						numV++;
						if(withColor)  color.addElement(geom.getVertexColor(i));
						if(withNormal) normal.addElement(geom.getVertexNormal(i).clone());
						if(withTex)    tex.addElement(PdVector.copyNew(geom.getVertexTexture(i)));
						for(int jj = 0; jj < nVf; jj++){
							if(copyArr[jj]){
								vf[jj].addElement(PdVector.copyNew(geom.getVectorField(jj).getVector(i)));
							}
						}
					}
					// The copies get tag 1 unless i carries tag 14 and ended with a single group.
					if(!geom.hasTagVertex(i, 14) || count != 1){
						for(int jp = 0; jp < count; jp++) geom.setTagVertex(newInd.m_data[jp], 1);
					}

					// Each star element's corner is set to its group's vertex. Any polyline start
					// or end recorded in tp2 is set to the same vertex: value 7 decodes to
					// polyline 3, last entry.
					for(int k = 0; k < dimTp1; k++){
						int nv = newInd.m_data[group.m_data[k]];
						element[tempi1.m_data[k]].m_data[locInd.m_data[k]] = nv;
						if(tp2.m_data[2 * k] != -1){
							int ll = tp2.m_data[2 * k];
							int jp = ll / 2;
							int kp = ll % 2;
							PiVector poly = splitPg.getPolygon(jp);
							int dimTp2 = poly.getSize();
							if(kp == 0) poly.m_data[0] = nv;
							else poly.m_data[dimTp2 - 1] = nv; 
						}  
						if(tp2.m_data[2 * k + 1] != -1){
							int ll = tp2.m_data[2 * k + 1];
							int jp = ll / 2;
							int kp = ll % 2;
							PiVector poly = splitPg.getPolygon(jp);
							int dimTp2 = poly.getSize();
							if(kp == 0) poly.m_data[0] = nv;
							else poly.m_data[dimTp2 - 1] = nv; 
						}  
					}
				}
			}

			// update vectors
			for(int i = 0; i < numV; i++){
				// Writes queued attributes for all new vertices of both phases, in the order they
				// were created.
				if(withColor)  geom.setVertexColor(numVert + i, (Color) color.elementAt(i));
				if(withNormal) geom.setVertexNormal(numVert + i, (PdVector) normal.elementAt(i));
				if(withTex)    geom.setVertexTexture(numVert + i, (PdVector) tex.elementAt(i));	
			}
			for(int j = 0; j < nVf; j++){
				if(copyArr[j]){
					// Resizes each copied vector field to the new vertex count before writing its
					// new vectors.
					geom.getVectorField(j).setNumVectors(numV + numVert);
					for(int i = 0; i < numV; i++){
						geom.getVectorField(j).setVector(numVert + i, (PdVector) vf[j].elementAt(i));
					}
				}
			} 
			int total = numVert + numV;
			// The array was edited in place; it is set again so the element set takes the changed
			// indices.
			geom.setElements(element);
			// vertex neighbourhood table needed to get border
			geom.makeNeighbour();
			if(geom.hasBoundary())
				geom.removeBoundaries();
			// boundary structure might be changed by relocating of element indices.
			PwBoundary.makeBoundary(geom);
			int numVertNew = geom.getNumVertices();
			// Clears tag 1 on every vertex, new ones included.
			for(int i = 0; i < numVertNew; i++) 
				geom.clearTagVertex(i, 1);
			return;
		}
		// Reached only when geom or polygonSet is null.
		PsDebug.warning(PsConfig.getMessage(65000));
	}
  
  
  /**
   * Splits vertices whose elements form more than one fan. vec0 counts element corners per vertex.
   * When the star built from the current element covers fewer corners than the vertex still has,
   * that fan's elements are moved to a fresh copy with copied attributes, and the count drops by
   * the fan size. The fan that covers the rest keeps the original index. Example: a vertex with 8
   * corners whose first star has 5 moves those 5; a later star of 3 matches and is kept.
   */
  public static  void makeManifold(PgElementSet geom) {
		
    // number of elements
	int numEle   = geom.getNumElements();
    // number of vertices
	int numVert  = geom.getNumVertices();

    int i, j, k, p, nov = numVert;
    PgVertexStar PvS = new PgVertexStar();
    // Holds the number of element corners still attached to each original vertex.
    PiVector vec0 = new PiVector(numVert);
    PiVector vec1 = null;
    PiVector einzu = null;
    // get elements
    PiVector element[] = geom.getElements();

    // count number of elements adjacent to each vertex
    for(i = 0; i < numEle; i++) { 
      int size = element[i].getSize();
      for(p = 0; p < size; p++) 
	vec0.m_data[element[i].m_data[p]]++;
    }

	// been_there marks original vertices whose last fan has been reached, so their star is not
	// rebuilt.
	boolean been_there[] = new boolean[numVert];
    for(i = 0; i < numVert; i++) been_there[i] = false;
	 for(i = 0; i < numEle; i++) { 
      int size = element[i].getSize();
      for(k = 0; k < size; k++) {
		int ver = element[i].m_data[k];
		// Indices at or above nov are copies made here and are never split again.
		if(ver < nov){
		if(!been_there[ver]){
		  PvS.makeVertexStar(geom, ver, i);
		  vec1 = PvS.getElement();
		  int vec1Size = vec1.getSize();
		  if(vec1Size < vec0.m_data[ver]){
		  for(p = 0; p < vec1Size; p++){
			 einzu = element[vec1.m_data[p]];
			 int einzuSize = einzu.getSize();   
		     for(j = 0; j < einzuSize; j++){
		     if(einzu.m_data[j] == ver){
					einzu.m_data[j] = numVert;
		     }
		    }
		  }
		  vec0.m_data[ver] = vec0.m_data[ver] - vec1Size;
		  // The copy gets index numVert, which is assumed equal to the index addVertex assigns,
		  // because the attribute copies below use numVert directly.
		  geom.addVertex(PdVector.copyNew(geom.getVertex(ver)));
		  if(geom.hasVertexNormals())
			geom.setVertexNormal(numVert,PdVector.copyNew(geom.getVertexNormal(ver)));
		  if(geom.hasVertexColors())
			geom.setVertexColor(numVert,geom.getVertexColor(ver));
		  if(geom.hasVertexTextures())
			geom.getVertexTextures()[numVert] = PdVector.copyNew(geom.getVertexTextures()[ver]);
		  if(geom.getNumVectorFields() > 0){
			int nVf = geom.getNumVectorFields();
			for(j = 0; j < nVf; j++){
				PgVectorField geVf = geom.getVectorField(j);
				if(geVf.getBasedOn() ==0){
					// Each vertex-based vector field grows by one vector for the copy.
					geVf.setNumVectors(numVert + 1);
					geVf.setVector(numVert, PdVector.copyNew(geVf.getVector(ver)));
				}
			}
		  }
		  // For an open fan, boundary polygon entries that belong to the fan's first or last
		  // element and name ver are moved to the copy, because the border at those elements now
		  // runs through it.
		  if(!PvS.isClosed()){
			if(geom.hasBoundary()){
			  // new vertex may have become boundary point: fix it
			  PgBndPolygon[] bnds = geom.getBoundaries();
			  int bndNum = geom.getNumBoundaries();
			  int killElem1 = vec1.m_data[0];
			  int killElem2 = vec1.m_data[vec1Size - 1];
			  for(int b = 0; b < bndNum; b++){
			    int sizeK = bnds[b].getNumVertices();
			    PiVector bndI = bnds[b].getElementInd();
			    PiVector bndV = bnds[b].getVertexInd();
			    for(j = 0; j < sizeK - 1; j++){
				  if(bndI.m_data[j] == killElem1 || bndI.m_data[j] == killElem2){
				    if(bndV.m_data[j] == ver)
					  bndV.m_data[j] = numVert;
				    if(bndV.m_data[j + 1] == ver)
					  bndV.m_data[j + 1] = numVert;
				  }
			    }
			  }
			}
		  }
		  // numVert now counts the copies, so the next copy gets the next free index.
		  numVert = numVert + 1;
		  k--;
		}
		else if(ver < nov)
		    been_there[ver] = true;
		}
		}
      }
    }
  }


  /** computed mark edges which define planar elements
   */
  protected int markFlatEdges(double maxAngle){
    // Returns -1 and warns when the geometry is not an element set.
    if(!(m_geom instanceof PgElementSet)){
      PsDebug.warning("geometry must be an element set");
      return -1;
    }
    else return markFlatEdges((PgElementSet)m_geom, maxAngle);
  }
  
  /** computed mark edges which define planar elements
   */
  public static int markFlatEdges(PgElementSet elementSet, double maxAngle) {
    if (elementSet == null) return 0;
    // Clearing earlier marks is needed because tag 2 decides which elements may still pair.
    removeMarks(elementSet);    
    
    int numElements = elementSet.getNumElements();
    PiVector[] elements   = elementSet.getElements();
    PiVector[] neighbours = elementSet.getNeighbours();
    
    if (!elementSet.hasElementNormals()) 
        elementSet.makeElementNormals();
    PdVector[] normals = elementSet.getElementNormals();
    
    PiVector changed = new PiVector(numElements);
    int i, j, ele;
    for(i = 0; i < numElements; i++) changed.setEntry(i,i);
	
	for(i = 0; i < numElements; i++){
      if(elementSet.hasTagElement(i,2) == false){
        int elementSize = elements[i].getSize();
        for(j = 0; j < elementSize; j++){
		  ele = neighbours[i].getEntry(j);
		  if(ele >= i){
		    if(!elementSet.hasTagElement(ele, 2)){
		      double angle = PdVector.angle(normals[i], normals[ele]);
		      if(!(Math.abs(angle) > maxAngle)){
			    elementSet.setTagElement(i,1);
			    elementSet.setTagElement(ele,1);
			    elementSet.setTagElement(ele,2);
			    break; 
		      }
		    }
		  }
        }
      }
    }
	
	int count = 0;
	for(j = 0; j < numElements; j++){
		if(elementSet.hasTagElement(j, 2)){
			elementSet.clearTagElement(j, 2);
			count += 1;
		}
    }
    return count; 
  }


  /** Mark elements around vertices with small Gauss curvature.
  */
  protected int markFlatRegions(double maxCurv){
    // Returns -1 and warns when the geometry is not an element set.
    if(!(m_geom instanceof PgElementSet)){
      PsDebug.warning("geometry must be an element set");
      return -1;
    }
    else return markFlatRegions((PgElementSet)m_geom, maxCurv);
  }
  
  /** Mark elements around vertices with small Gauss curvature.
   */
  public static int markFlatRegions(PgElementSet geom, double maxCurv){
    if (geom == null) return 0;
    removeMarks(geom);    
    
    int numVert = geom.getNumVertices();
    int numElement = geom.getNumElements();
    PiVector[] element = geom.getElements();
    PiVector[] loc = geom.getNeighbours();

    PiVector[] cyl = new PiVector[numElement];
    
    int cur = 1, other = 0;
    // count holds flags, not counts: entries equal to cur belong to a star already taken, which
    // keeps chosen stars from overlapping.
    PiVector count = new PiVector(numVert);
    count.setConstant(other);

	PdVector curv = new PdVector(numVert);
	PwCurvature.getGaussCurvature(geom, curv);
    PgVertexStar PvS = new PgVertexStar();
    
    // select vertices with small curvature: compute link and fill all elements
	for(int i = 0; i < numElement; i++){
       if(geom.hasTagElement(i, 2) == false){
          int size = element[i].getSize();
          // densely adjacent boundary edges ?
          for(int j = 0; j < size; j++){
            // Neighbour entries j-1 and j-2 lie across the two edges meeting at corner j, so both
            // must be interior before its star is tested.
            if(loc[i].getEntry((j-2+size)%size) != -1 && loc[i].getEntry((j-1+size)%size) != -1){
              int vertInd = element[i].getEntry(j);

              // get link
              if(count.getEntry(vertInd) != cur){
                PvS.makeVertexStar(geom, vertInd, i);
                // The not-greater test lets a NaN curvature pass as flat.
                if(PvS.isClosed() && !(Math.abs(curv.getEntry(vertInd)) > maxCurv)){
					geom.setTagVertex(vertInd, 1);
                  cyl[i] = PvS.getLink();
		          int clSize = cyl[i].getSize();
                  for(int k = 0; k < clSize; k++)
                    count.setEntry(cyl[i].getEntry(k), cur);
                  count.setEntry(vertInd, cur);

                  PiVector element1 = PvS.getElement();
				  int ele1Size = element1.getSize();
                  for(int k = 0; k < ele1Size; k++){
                    int res = element1.getEntry(k);
                    geom.setTagElement(res,2);
                    geom.setTagElement(res,1);
                  }
                  // The starting element is cleared of both tags, so it is neither counted nor
                  // shown as marked.
                  geom.clearTagElement(i,2);
                  geom.clearTagElement(i,1);
                  break;
                }
              }
            }
          }
       }
    }

	int count1 = 0;
	for(int j1 = 0; j1 < numElement; j1++){
		if(geom.hasTagElement(j1, 2)){
			geom.clearTagElement(j1, 2);
			count1 += 1;
		}
    }
    return count1; 
  }

  /**
   * Collapse edges of geometry which are shorter than a given length.
   */
    public static void collapseEdges(PgElementSet geom, double maxLength) {
	if (geom == null) return;
	
	double maxL2 = maxLength * maxLength;

	PiVector elementInd[] = geom.getElements();
	PdVector vertex[] = geom.getVertices();
	
	PgVertexStar VS = new PgVertexStar();
	int i, j, k, l, size;
	int numElem = geom.getNumElements();
	int a,b;

	boolean hasChanged = false;
	
	for (i=0; i<numElem; i++) {
	    size = elementInd[i].getSize();
	    for (j=0; j<size; j++) {
		a = elementInd[i].m_data[j];
		b = elementInd[i].m_data[(j+1)%size];
		// After a collapse the element repeats a, so a zero-length pair is skipped.
		if (a==b) continue;
		else if (PdVector.sqrDist(vertex[a], vertex[b]) >= maxL2) continue;
		else {
		    hasChanged = true;
		    geom.setTagVertex(b,2);
		    VS.makeVertexStar(geom, b, i);
		    PiVector star = VS.getElement();
		    int starStart = star.getSize();
		    for (k=0; k<starStart; k++) {
			int elSize = elementInd[star.m_data[k]].getSize();
			for (l=0; l<elSize; l++) {
			    if (elementInd[star.m_data[k]].m_data[l] == b) {
				elementInd[star.m_data[k]].m_data[l] = a;     
			    }
			}
		    }
		}
	    }
	}
	if (hasChanged) {
	    geom.removeMarkedVertices();
	    // Elements that collapsed to fewer distinct corners are removed here.
	    PwCleanMesh.removeDegenerateElements(geom);
	}
    }
  
  protected void markCornerVertices(double epsilon) {
    markCornerVertices((PgElementSet)m_geom, epsilon);
  }
  
  /**
   * Sums the interior angle at each vertex over all its elements and tags with 1 the vertices on a
   * border edge whose sum is within epsilon of 0 or of 360. The comparison with 360 treats the
   * sums as degrees. With epsilon 1, border sums of 0.5 and 359.5 are tagged, while an interior
   * vertex is never tagged.
   */
  protected static void markCornerVertices(PgElementSet elementSet, double epsilon) {
    PdVector angleSum = new PdVector(elementSet.getNumVertices());

    boolean[] isCorner = new boolean[elementSet.getNumVertices()];
    for (int i=0; i<elementSet.getNumVertices(); i++)
      isCorner[i] = false;
    int c0, c1, c2;
    for (int el=0; el<elementSet.getNumElements(); el++) {
      PiVector elementEl = elementSet.getElement(el);
      PiVector neighbourEl = elementSet.getNeighbour(el);
      int tic = elementEl.getSize();
      for (int j=0; j<tic; j++) {
	c0 = j;
	c1 = (j+1) % tic;
	c2 = (j+2) % tic;
	PdVector v0 = elementSet.getVertex(elementEl.m_data[c0]);
	PdVector v1 = elementSet.getVertex(elementEl.m_data[c1]);
	PdVector v2 = elementSet.getVertex(elementEl.m_data[c2]);
	PdVector v01 = PdVector.subNew(v0, v1);
	PdVector v21 = PdVector.subNew(v2, v1);
	angleSum.m_data[elementEl.m_data[c1]] += PdVector.angle(v01,v21);
	// Neighbour entry c0 lies across the edge from corner c1 to c2, so -1 puts both of those
	// vertices on the border.
	if(neighbourEl.m_data[c0] == -1){
	  isCorner[elementEl.m_data[c1]] = true;
	  isCorner[elementEl.m_data[c2]] = true;
	}
      }
    }
    int i = elementSet.getNumVertices();
    for (i=0; i<elementSet.getNumVertices(); i++) {
      if (isCorner[i])
	if (    angleSum.m_data[i] < epsilon
		|| (360.0 - angleSum.m_data[i]) < epsilon) {
	    elementSet.setTagVertex(i, 1);
	}
    }
  }
  
  /** 
   * Set orientation of all elements compatible for element sets
   * with polygon elements. The algorithm uses the neighbourhood
   * graph, so neighbours must be set making method 
   * (makeNeighbours()) before calling this method.
   * @param elementSet PgElementSet the element set are gauged
   */
  public static void orientate(PgElementSet elementSet) {

    int numElements = elementSet.getNumElements();
    if (numElements == 0)
      return;
    PiVector[] ep = elementSet.getElements();
    PiVector[] nb = elementSet.getNeighbours();
    PiVector dumi = null, dumi2 = null;
	
    int i, j, size, sizeEl0, sizeEl1;
			
    //breadth first traversal
    int front = 1;
    int back = 0;
    boolean[] quadk = new boolean[numElements];
    for (i = 1; i < numElements; i++)
      quadk[i] = false;

    // old is the queue: entries from back to front are waiting. Its first entry is 0, the seed of
    // the first component.
    PiVector old = new PiVector(numElements);
    quadk[0] = true;
    while (back < numElements) {
      for (; back != front; back++) {
	size = nb[old.m_data[back]].getSize();
	for (j = 0; j < size; j++) {
	  PiVector nbEl = nb[old.m_data[back]];
	  // already visited?
	  if (nbEl.m_data[j] != -1 && !quadk[nbEl.m_data[j]]) {
	    // no, so check orientation
	    PiVector el0 = ep[old.m_data[back]];
	    sizeEl0 = el0.getSize();
	    // The shared edge runs from vec0 to vec1 in the current element; if the neighbour also
	    // lists vec1 right after vec0, it is reversed.
	    int vec0  = el0.m_data[(j + 1) % sizeEl0];
	    int vec1  = el0.m_data[(j + 2) % sizeEl0];
	    PiVector el1 = ep[nbEl.m_data[j]];
	    sizeEl1 = el1.getSize();
		
	    int numD = -1;
	    for (int k = 0; k < sizeEl1; k++) {
	      if (el1.m_data[k] == vec0) numD = k;
	    }
	    if (el1.m_data[(numD + 1) % sizeEl1] == vec1) {
	      // different orientation -> change
	      dumi = (PiVector) el1.clone();
	      dumi2 = new PiVector(sizeEl1);
	      PiVector nb1 = nb[nbEl.m_data[j]];
	      for (int k = 0; k < sizeEl1; k++) {
		// Vertex k becomes old vertex -k, so [a,b,c,d] becomes [a,d,c,b]. The neighbour entry
		// moves from old index -k-3 so each entry stays across its edge.
		dumi.m_data[k] = el1.m_data[(sizeEl1 - k) % sizeEl1];
		dumi2.m_data[k] = nb1.m_data[(2 * sizeEl1 - 3 - k) % sizeEl1];
	      }
	      el1.copy(dumi);
	      nb1.copy(dumi2);
	    }
	    // The neighbour is marked visited after any flip, so its own neighbours are compared
	    // against the corrected order.
	    quadk[nbEl.m_data[j]] = true;
	    old.m_data[front] = nbEl.m_data[j];
	    front++;
	  }
	}
      }
      // start new component

      if (back < numElements) {
	// When a component is done, back equals front, and the first unvisited element starts the next
	// one.
	for (i = 0; quadk[i]; i++) {}
	old.m_data[back] = i;
	quadk[i] = true;
	front++;
      }
    }
    elementSet.makeElementNormals();
    elementSet.makeVertexNormals();
  }
  
  /**
   * Remove all marks.
   */
  protected void removeMarks() {
    // Clears the marks on the workshop geometry.
    removeMarks(m_geom);
  }
  
  /**
   * Remove all marks.
   */
  public static void removeMarks(PgGeometry geom) {
    if (geom == null) return;
	if (geom instanceof PgPointSet) {
	    PgPointSet pointSet = (PgPointSet)geom;
	    int numVertices = pointSet.getNumVertices();
	    for (int i=0; i<numVertices; i++)
		    pointSet.clearTagVertex(i, 1);
	}
    if (geom instanceof PgElementSet) {
      PgElementSet elementSet = (PgElementSet)geom;
      int numElements = elementSet.getNumElements();
      for (int i=0; i<numElements; i++) {
	  elementSet.clearTagElement(i, 2);
	  elementSet.clearTagElement(i, 1);
	}	
    }
  }
  

  /** 
   * Fill are holes with triangulated polygons.
   * @param elementSet PgElementSet the element set may have boundaries.
   */
    public static void closeHoles(PgElementSet elementSet) {
	// Do we need to remake the boundary structure?
	if (!elementSet.checkNeighbour(false)) {
	    // Neighbours are rebuilt only when the current table fails checkNeighbour, because the
	    // boundary structure is derived from it.
	    elementSet.makeNeighbour();    
	}
	PwBoundary.makeBoundary(elementSet);
	PgBndPolygon[] bnd = elementSet.getBoundaries();
	PgPolygonSet polygonSet = new PgPolygonSet();
	polygonSet.setNumVertices(elementSet.getNumVertices());
	polygonSet.setVertices(elementSet.getVertices());
	int patchNum = bnd.length;
	if (patchNum == 0)
		return;
	polygonSet.setNumPolygons(patchNum);
	for (int i=0; i<patchNum; i++) {
		polygonSet.setPolygon(i, bnd[i].getVertexInd());
	}
	PwCleanMesh.joinPolygons(polygonSet);
	PiVector triElements[] = polygonSet.triangulate(); 
	
	// Put into element set
	int patchNumElements = triElements.length;
	int oldNumElements = elementSet.getNumElements();
	elementSet.setNumElements(oldNumElements + patchNumElements);
	// Appended triangles mix with other polygon sizes unless the mesh is already triangular, so
	// the element dimension is set to -1.
	if (elementSet.getDimOfElements() != 3) elementSet.setDimOfElements(-1);
	for (int i=0; i<patchNumElements; i++) {
	    elementSet.setElement(oldNumElements + i, triElements[i]);
	}
	
	// Remove all boundaries 
	elementSet.removeBoundaries();
	
	// Set correct neighbours
	PiVector[] locNeighbour = new PiVector[oldNumElements + patchNumElements];
	PiVector loc1, loc2, ele;
	int i0, j0, j1, size, a, b;
	for (i0 = 0; i0 < oldNumElements; i0++) {
	    locNeighbour[i0] = elementSet.getNeighbour(i0);
	}
	// New triangles start with all neighbour entries -1, and the edge list below fills them in.
	for (i0 = oldNumElements; i0 < oldNumElements + patchNumElements; i0++) {
	    locNeighbour[i0] = new PiVector(3);
	    locNeighbour[i0].setConstant(-1);
	}
	elementSet.setNeighbours(locNeighbour);
	
	PgElementEdge[] edgeArr = elementSet.getEdgeList();
	int[] vertex;
	
	for (i0 = 0; i0 < edgeArr.length; i0++) {
	    vertex = edgeArr[i0].getElements();
		if (vertex != null) {
		size = edgeArr[i0].getSize();
		// An edge used once is a border, an edge used twice links its two elements, and an edge
		// used more often is paired in list order among elements whose entry is still -1; an
		// unpaired one stays -1.
		if (size == 1) {
	
		    //Border edge
		    loc1 = elementSet.getNeighbour(vertex[0]);
		    loc1.setEntry(edgeArr[i0].getNeighbourLocInd(0), -1);

		} else if (size == 2) {

		    //Standard 2-fold edge
		    // magic: edge defines position in neighbour table
		    loc1 = elementSet.getNeighbour(vertex[0]);
		    loc2 = elementSet.getNeighbour(vertex[1]);
		    loc1.setEntry(edgeArr[i0].getNeighbourLocInd(0), vertex[1]);
		    loc2.setEntry(edgeArr[i0].getNeighbourLocInd(1), vertex[0]);
		} else if (size > 2) {

		    //Multiple edge: pair free element entries.

		    a = -1;
		    for (j0 = 0; j0 < size; j0++) {
			loc1 = elementSet.getNeighbour(vertex[j0]);
			if (loc1.m_data[edgeArr[i0].getNeighbourLocInd(j0)] == -1) {
			    if (a == -1) {
				a = j0;
			    } else {
				loc1 = elementSet.getNeighbour(vertex[a]);
				loc2 = elementSet.getNeighbour(vertex[j0]);
				loc1.setEntry(edgeArr[i0].getNeighbourLocInd(a), vertex[j0]);
				loc2.setEntry(edgeArr[i0].getNeighbourLocInd(j0), vertex[a]);
				a = -1;
			    }
			}

		    }
		    if (a != -1) {
			loc1 = elementSet.getNeighbour(vertex[a]);
			loc1.setEntry(edgeArr[i0].getNeighbourLocInd(a), -1);
		    }
		}

	    }

	}
	
	// Tag 1 marks patch triangles whose orientation has not been settled yet.
	for (int i=oldNumElements; i<oldNumElements + patchNumElements; i++) {
	    elementSet.setTagElement(i,1);
	}
	int changed = 1;
	// Each pass settles any tagged triangle that has a neighbour which is either untagged or an
	// original element. A triangle whose shared edge runs the same way as that neighbour's gets
	// vertices 1 and 2 swapped, together with neighbour entries 1 and 2, which keeps entry k
	// across edge k+1 to k+2. Orientation spreads inward from the hole border until a pass changes
	// nothing, and triangles never reached keep tag 1.
	while (changed != 0) {
	    changed = 0;
	    for (a=oldNumElements; a<oldNumElements + patchNumElements; a++) {
		if (elementSet.hasTagElement(a, 1)) {
		    loc1 = elementSet.getNeighbour(a);
		    for (b = 0; b < 3; b++) {
			if (loc1.m_data[b] != -1 && !elementSet.hasTagElement(loc1.m_data[b], 1) ||
			    loc1.m_data[b] < oldNumElements && loc1.m_data[b] != -1) {
			    //exchange vertices 1 and 2
			    loc2 = elementSet.getElement(a);
			    ele = elementSet.getElement(loc1.m_data[b]);
			    size = ele.getSize();
			    if (loc2.m_data[(b + 1)%3] == ele.m_data[(elementSet.getOppVertexLocInd(a, b)+1)%size]) {
				j1 = loc2.m_data[2];
				loc2.m_data[2] = loc2.m_data[1];
				loc2.m_data[1] = j1;
				j1 = loc1.m_data[2];
				loc1.m_data[2] = loc1.m_data[1];
				loc1.m_data[1] = j1;
			    }
			    elementSet.clearTagElement(a,1);
			    changed = 1;
			    break;
			}
		    }
		}
	    }
	}

	if (elementSet.hasVertexNormals())  elementSet.makeVertexNormals();
	if (elementSet.hasElementNormals())	elementSet.makeElementNormals();
    }

    /**
		Identify vertices which are equal (within some tolerance).
     */
	protected int identifyVertices(double epsilon){
		// The instance form passes true as the third argument to PuCleanMesh, while the static
		// form uses its two-argument overload.
		return PuCleanMesh.identifyVertices((PgPointSet)m_geom, epsilon, true);		
	}
	/**
		Identify vertices which are equal (within some tolerance).
     */
	public static int identifyVertices(PgPointSet pointSet, double epsilon) {
		return PuCleanMesh.identifyVertices(pointSet, epsilon);		
	}

    /**
		Remove degenerated elements of an element set.
     */
    public static void removeDegenerateElements(PgElementSet geomEleSet) {
		PuCleanMesh.removeDegenerateElements(geomEleSet); 
	}
	/**
	Split element set into connectivity components.
		@param geom input element set.
		@return array of components.
	*/
	public static PgElementSet[] splitIntoComponents(PgElementSet geom) {
		int numElements = geom.getNumElements();
		if(numElements <= 1)
			return new PgElementSet[] {geom};
		PiVector element = new PiVector(numElements);
		int numCp = computeConnectivityComponents(geom, element);
		PgElementSet[] compArr = new PgElementSet[numCp];
		
		if (numCp == 1) compArr[0] = geom;
		else {
			boolean isBoundary = geom.hasBoundary();
			for(int j = 0; j < numCp; j++){
				PgElementSet cp = (PgElementSet)geom.clone();
				for(int i = 0; i < numElements; i++)
					if(element.m_data[i] != j) cp.setTagElement(i, 2);
				if(isBoundary) markBoundaryEndPoints(cp);
				if(j > 0) cp.setName(geom.getName()+ " " + PsConfig.getMessage(45003) + " " + j);
				cp.removeMarkedElements();
				cp.removeUnusedVertices();
				if(isBoundary)
					PwBoundary.makeBoundary(cp);
				removeMarks(cp);
				compArr[j] = cp;
			}
		}
		return compArr;
    }	

  // mark end points of boundary polygons
  protected void markBoundaryEndPoints() {
	markBoundaryEndPoints((PgElementSet)m_geom);
  }
  /**
   * Clears vertex tag 1 everywhere, then tags the first and last vertex of each boundary polygon;
   * a mesh without boundary ends up with no tagged vertices.
   */
  public static void markBoundaryEndPoints(PgElementSet geom) {
	int numVert= geom.getNumVertices();
	for(int i = 0; i < numVert; i++)
	  geom.clearTagVertex(i, 1);
	
	if(!geom.hasBoundary()) return;
	
	// Get boundary structure
	PgBndPolygon bnd[] = geom.getBoundaries();
	int numPatch = bnd.length;
	for(int i = 0; i < numPatch; i++){
	  PiVector ind = bnd[i].getVertexInd();
	  int numBndVert = bnd[i].getNumVertices();
	  if(numBndVert > 0){
		geom.setTagVertex(ind.m_data[0], 1);
		geom.setTagVertex(ind.m_data[numBndVert-1], 1);
	  }
    }
  }
	
	/** Refine the parameter lines of an element set.
    */
   public static void refineParameterLines(PgElementSet pois, int density) {
	 PwParameterLines.refineParameterLines(pois, density);
   }
  
  /** 
   * Identify the flat edges of the element set.
   * @return number of removed elements.
   */
  protected int identifyFlatEdges(double maxAngle){
    // Returns -1 and warns when the geometry is not an element set.
    if(!(m_geom instanceof PgElementSet)){
      PsDebug.warning("geometry must be an element set");
      return -1;
    }
    else return identifyFlatEdges((PgElementSet)m_geom, maxAngle);
  }
  
  public void close(){
  	// Marks are cleared so the geometry is not left showing workshop tags after the dialog closes.
  	removeMarks(m_geom);
  	update(this);
  	super.close();
  }
  
  /** 
   * Merge adjacent elements whose normals differ by at most a given angle.
   * @return number of removed elements.
   */
    public static int identifyFlatEdges(PgElementSet elementSet, double maxAngle) {
	if (elementSet == null) return 0;
	removeMarks(elementSet);
	
	int numElements = elementSet.getNumElements();
	PiVector[] elements   = elementSet.getElements();
	PiVector[] neighbours = elementSet.getNeighbours();
		

	if (!elementSet.hasElementNormals()) elementSet.makeElementNormals();
	PdVector[] normals = elementSet.getElementNormals();
    
	PiVector changed = new PiVector(numElements);
	int i;
	for(i = 0; i < numElements; i++) changed.setEntry(i,i);
	
	int j;
	for(i = 0; i < numElements; i++){
	    if(elementSet.hasTagElement(i, 2) == false){
		int elementSizej = elements[i].getSize();
		for(j = 0; j < elementSizej; j++){
		    int ele = neighbours[i].getEntry(j);
		    if(ele >= i){
			if(elementSet.hasTagElement(ele,2) == false){
			    double angle = PdVector.angle(normals[i], normals[ele]);
			    // The not-greater test lets a NaN angle count as flat.
			    if(!(Math.abs(angle) > maxAngle)){
				// The shared edge is entry j of element i, from corner j+1 to j+2. The merged
				// polygon starts at corner j+2, runs once around element i, then appends the
				// neighbour's corners after its shared edge. Example: [p,q,r] sharing q-r with
				// [s,r,q] (v1 0) gives [r,p,q,s].
				int v1 = elementSet.getOppVertexLocInd(i, j);
				int newElementSize = elementSizej + elements[ele].getSize() - 2;
				PiVector final1 = new PiVector(newElementSize); 
				PiVector final2 = new PiVector(newElementSize);
				if(true){
				    for(int k = 0; k < elementSizej; k++){
					int offset = (j+2+k)%elementSizej;
					final1.setEntry(k, elements[i].getEntry(offset));
					final2.setEntry(k, neighbours[i].getEntry(offset));
				    }
				    for(int l = 0; l < elements[ele].getSize() - 2; l++){
					final1.setEntry(elementSizej+l, 
							elements[ele].getEntry((v1+3+l)%(elements[ele].getSize())));
					// final2 is overlaid from index n-2 so that each entry lies across the
					// matching edge of final1. In the example this gives p-q from element i, then
					// q-s and s-r from the neighbour, then r-p from element i.
					final2.setEntry(elementSizej+l-2, 
							neighbours[ele].getEntry((v1+1+l)%(elements[ele].getSize())));
				    }
				    final2.setEntry(newElementSize - 2, neighbours[ele].getEntry((v1-1+(elements[ele].getSize()))%(elements[ele].getSize())));
				    final2.setEntry(newElementSize - 1, neighbours[i].getEntry((j+1)%elementSizej));
				}
				elementSet.setElement(i, final1);
				// changed maps the absorbed element to the one it merged into, for the redirect
				// pass below.
				changed.setEntry(ele, i);
				elementSet.setNeighbour(i, final2);
				elementSet.setTagElement(ele, 2);	    
				break; 
			    }
			}
		    }
		}
	    }
	}

	int count = 0;
	for(i = 0; i < numElements; i++){
	    if(!elementSet.hasTagElement(i, 2)){
		int elementSizej = elements[i].getSize();
		for(j = 0; j < elementSizej; j++){
		    int ele = neighbours[i].getEntry(j);
		    if(ele != -1){
			// References from surviving elements to absorbed ones are redirected to the merged
			// element.
			neighbours[i].setEntry(j, changed.getEntry(ele));   
		    }
		}
	    }
	    else {
		// Absorbed elements lose all neighbour links before removal and are counted.
		neighbours[i].setConstant(-1);
		count++;
	    }
	}

	elementSet.removeMarkedElements();
	// Merged polygons differ in size, so the element dimension is recomputed.
	elementSet.assureDimOfElements();
	return count; 
  }

  
  /** 
   * Merge the elements around closed vertex stars with small Gauss curvature
   * into single polygons.
   */
  protected int identifyFlatRegions(double maxCurv){
    if(!(m_geom instanceof PgElementSet)){
      PsDebug.warning("geometry must be an element set");
      return -1;
    }
    else return identifyFlatRegions((PgElementSet)m_geom, maxCurv);
  }
 
  /** 
   * Merge the elements around closed vertex stars with small Gauss curvature
   * into single polygons.
   * @return number of removed elements.
   */
  public static int identifyFlatRegions(PgElementSet geom, double maxCurv) {
    if (geom == null) return 0;
    
    int dimEl = geom.getDimOfElements();
    if (dimEl != 3) {
        PsDebug.error("Geometry must be triangulated");
        return 0;
    }
    
    int numVert = geom.getNumVertices();
    int numElement = geom.getNumElements();
    PiVector[] element = geom.getElements();
    PiVector[] loc = geom.getNeighbours();
    PiVector[] cylinders = new PiVector[numElement];
    
    int cur = 1, other = 0;
    PiVector count = new PiVector(numVert);
    count.setConstant(other);
    
    PiVector changed = new PiVector(numElement); 
    int i, j;
    for(i = 0; i < numElement; i++) changed.setEntry(i,i);

    PdVector curv = new PdVector(numVert);
	PwCurvature.getGaussCurvature(geom, curv);
    PgVertexStar PvS = new PgVertexStar();
    
    for(i = 0; i < numElement; i++){
       if(geom.hasTagElement(i, 2) == false){
          int size = element[i].getSize();
          // densely adjacent boundary edges ?
          for(j = 0; j < size; j++){
            if(loc[i].getEntry((j-2+size)%size) != -1 && loc[i].getEntry((j-1+size)%size) != -1){
              int vertInd1 = element[i].getEntry(j);

              // get link
              if(count.getEntry(vertInd1) != cur){
                PvS.makeVertexStar(geom, vertInd1, i);
                if(PvS.isClosed() && !(Math.abs(curv.getEntry(vertInd1)) > maxCurv)){
                  // The link is cloned because the star object is reused for every vertex.
                  cylinders[i] = (PiVector)PvS.getLink().clone();
		  int clSize = cylinders[i].getSize();
                  for(int l = 0; l < clSize; l++)
                    count.setEntry(cylinders[i].getEntry(l), cur);
                  count.setEntry(vertInd1, cur);

                  // change element index
                  PiVector element1 = PvS.getElement();
				  int ele1Size = element1.getSize();
                  for(int l = 0; l < ele1Size; l++){
                    int res = element1.getEntry(l);
                    geom.setTagElement(res, 2);
                    // changed maps each removed star element to the element that will hold the
                    // link polygon.
                    changed.setEntry(res, i);
                  }
                  geom.clearTagElement(i,2);
                  break;
                }
              }
            }
          }
       }
    }
    
    // After link polygons replace triangles the elements have mixed sizes.
    geom.setDimOfElements(-1);
    
    int count1 = 0;
    for(i = 0; i < numElement; i++){
      if(geom.hasTagElement(i, 2) == false){
        int size1 = element[i].getSize();
        for(j = 0; j < size1; j++){
          int ele1 = loc[i].getEntry(j);
          if(ele1 != -1){
            loc[i].setEntry(j, changed.getEntry(ele1));   
          }
        }
        // The link replaces the starting element only after its neighbours are redirected;
        // makeNeighbour rebuilds the table afterwards anyway.
        if(cylinders[i] != null) geom.setElement(i, cylinders[i]);
      }
      else count1++;
    }

    geom.removeMarkedElements();
	geom.assureDimOfElements();
	geom.makeNeighbour();
    return count1; 
  }

  /** 
   * Mark double occurrences of vertices.
   */
    protected void markVertices(double epsilon) {
	markVertices((PgPointSet)m_geom, epsilon);		
    }
    
    public void reset() {
    	super.reset();
    	// Restores the geometry saved when the workshop opened and redraws it.
    	m_geom.copy(m_geomSave);
    	update(this);
	}

	/**
	 * Identify vertices of a point set which cluster within a given tolerance.
	 * @param pointSet point set one identifies vertices.
	 * @param epsilon maximal distance of vertices considered as identical.
	 */
    public static void markVertices(PgPointSet pointSet, double epsilon) {
	if (pointSet == null) return;
	if (pointSet.getNumVertices() == 0) return;
	
	PdVector[] bounds = pointSet.getAmbientBounds();
	if (bounds == null) return;
	
	int n = pointSet.getDimOfVertices();
	int numVertices = pointSet.getNumVertices();
	PdVector[] vertices = pointSet.getVertices();
	
	// m[i] is the representative vertex of i; a vertex already assigned to another never becomes a
	// representative.
	int[] m = new int[numVertices];
	int[] index = new int[numVertices];
	PdVector v0 = PdVector.subNew(bounds[1], bounds[0]);
	v0.setLength(1.0);
	double[] p = new double[numVertices];
	
	// Project vertices onto the diagonal of the bounding box
	int i, j, k, kk, l;
	for (i=0; i<numVertices; i++) {
	    m[i] = i;
	    p[i] = PdVector.dot(v0, vertices[i]);
	}
	
	// The early break below relies on index listing vertices by ascending projection p.
	PuMath.heapsort(numVertices, p, index);
	boolean identical;
	for (i=0; i<numVertices; i++) {
	    k = index[i];
	    l = m[k];
	    
	    // Loop over other points to check for possible identical pairs.
	    if(l == k){
			for (j=(i+1); j<numVertices; j++) {
				kk = index[j];
	    
	    		// If all further points are too far away in composant just break out. Coordinates
				// within epsilon each are up to epsilon*sqrt(n) apart along the diagonal.
				if(p[kk] > p[k] + epsilon*Math.sqrt(n)) break;
		
				for (l=0, identical = true; l<n && identical; l++) {
		    		if(Math.abs(vertices[k].m_data[l] - vertices[kk].m_data[l]) > epsilon)
						identical = false;
				}
				if (identical) m[kk] = k;
	    	}
		}
	}
	
	// Handle pairs.
	PwCleanMesh.removeMarks(pointSet);    
	for (i=0; i<numVertices; i++) {
	    if (m[i] == i)
		continue;
	    
	    // Mark vertices
	    pointSet.setTagVertex(i, 1);
	    pointSet.setTagVertex(m[i], 1);
	}
	return;
    }
    /**
	Check whether the element set contains degenerated elements, i.e. elements
	with less than three vertices or with an edge of (almost) zero length.
     */
	public static boolean isDegenerated(PgElementSet ELS){
		if (ELS == null)
			return false;
		PiVector[] elements = ELS.getElements();
		PiVector[] neighbours = ELS.getNeighbours();
		PdVector[] vertices = ELS.getVertices();
		int numElements = ELS.getNumElements();
		for (int i = 0; i < numElements; i++) {
			int size = elements[i].getSize();
			if (size < 3)
				return true;
			int[] data = elements[i].m_data;
			for (int j = 0; j < size; j++) {
				if (neighbours[i].m_data[(j + size - 1) % size] < i
						&& PdVector.dist(vertices[data[j]], vertices[data[(j + 1) % size]]) < 1e-10)
					return true;
			}
		}
		return false;
	}
	/**
	Remove identical elements.
    
    Identical elements found if vertex indices build identical polygons:
    (1) equal indices
    (2) reversed direction
     */
	public static void identifyEqualElements(PgElementSet ELS){
		if (ELS == null)
			return;
		PiVector[] elements = ELS.getElements();
		int numVertices = ELS.getNumVertices();
		int numElements = ELS.getNumElements();
		// elements sorted by their lowest vertex index
		PiVector[] byMinVertex = new PiVector[numVertices];
		for (int i = 0; i < numElements; i++) {
			int size = elements[i].getSize();
			int minVert = elements[i].m_data[0];
			for (int j = 1; j < size; j++) {
				if (elements[i].m_data[j] < minVert)
					minVert = elements[i].m_data[j];
			}
			if (byMinVertex[minVert] == null)
				byMinVertex[minVert] = new PiVector(0);
			int len = byMinVertex[minVert].getSize();
			byMinVertex[minVert].setSize(len + 1);
			byMinVertex[minVert].m_data[len] = i;
		}
		for (int v = 0; v < numVertices; v++) {
			if (byMinVertex[v] != null) {
				int size = byMinVertex[v].getSize();
				for (int a = 0; a < size - 1; a++) {
					int e1 = byMinVertex[v].m_data[a];
					if (!ELS.hasTagElement(e1, 2)) {
						for (int b = a + 1; b < size; b++) {
							int e2 = byMinVertex[v].m_data[b];
							if (!ELS.hasTagElement(e2, 2)) {
								PiVector el1 = elements[e1];
								PiVector el2 = elements[e2];
								int size1 = el1.getSize();
								if (size1 == el2.getSize()) {
									int loc1 = -1;
									int loc2 = -1;
									for (int k = 0; k < size1; k++) {
										if (el1.m_data[k] == v)
											loc1 = k;
										if (el2.m_data[k] == v)
											loc2 = k;
									}
									boolean equal = true;
									for (int k = 1; k < size1; k++) {
										if (el1.m_data[(k + loc1) % size1] != el2.m_data[(k + loc2) % size1]) {
											equal = false;
											break;
										}
									}
									if (!equal) {
										// test reversed direction
										equal = true;
										for (int k = 1; k < size1; k++) {
											if (el1.m_data[(k + loc1) % size1] != el2.m_data[(loc2 + size1 - k) % size1]) {
												equal = false;
												break;
											}
										}
									}
									if (equal)
										ELS.setTagElement(e2, 2);
								}
							}
						}
					}
				}
			}
		}
		ELS.removeMarkedElements();
		ELS.makeNeighbour();
	}

	/**
	 * Passes null so only the component count is returned.
	 */
	public static int getNumComponents(PgElementSet geom) {
		return computeConnectivityComponents(geom, null);
	}

	/**
	 * Compute the connectivity components of an element set.
	 * @param geom element set.
	 * @param component receives the component index of each element, may be null.
	 * @return number of components.
	 */
	public static int computeConnectivityComponents(PgElementSet geom, PiVector component) {
		int numElements = geom.getNumElements();
		if (component == null)
			component = new PiVector(numElements);
		else if (component.getSize() < numElements)
			component.setSize(numElements);
		if (numElements <= 1) {
			if (numElements == 1)
				component.setEntry(0, 0);
			return numElements;
		}
		PiVector[] neighbours = geom.getNeighbours();
		boolean[] visited = new boolean[numElements];
		for (int i = 0; i < numElements; i++)
			visited[i] = false;
		// One queue serves all components. back never resets, and the loop ends once every element
		// has been queued.
		PiVector queue = new PiVector(numElements);
		int numComp = 0;
		int start = 0;
		int back = 0;
		// breadth first traversal of each component
		while (back < numElements) {
			// Every element before start is already visited, so the scan for the next seed resumes
			// from there.
			for (; visited[start]; start++) {}
			queue.m_data[back] = start;
			visited[start] = true;
			component.m_data[start] = numComp;
			int front = back + 1;
			for (; back != front; back++) {
				PiVector nb = neighbours[queue.m_data[back]];
				int size = nb.getSize();
				for (int k = 0; k < size; k++) {
					int ele = nb.m_data[k];
					if (ele != -1 && !visited[ele]) {
						component.m_data[ele] = numComp;
						visited[ele] = true;
						queue.m_data[front] = ele;
						front++;
					}
				}
			}
			numComp++;
		}
		return numComp;
	}

	/**
	 * Join the polygons of a polygon set into maximal chains. Chains end at
	 * vertices which do not have exactly two neighbours or which are marked.
	 */
	public static void joinPolygons(PgPolygonSet polygonSet) {
		int numVertices = polygonSet.getNumVertices();
		int numPolygons = polygonSet.getNumPolygons();
		// adjacent vertices of each vertex
		PiVector[] adj = new PiVector[numVertices];
		for (int i = 0; i < numVertices; i++)
			adj[i] = new PiVector(0);
		Color[][] adjColor = new Color[numVertices][];
		if (polygonSet.hasPolygonColors()) {
			for (int i = 0; i < numVertices; i++)
				adjColor[i] = new Color[0];
		}
		for (int i = 0; i < numPolygons; i++) {
			PiVector polygon = polygonSet.getPolygon(i);
			int size = polygon.getSize();
			for (int j = 1; j < size; j++) {
				int a = polygon.m_data[j - 1];
				int b = polygon.m_data[j];
				if (a != b) {
					PiVector adjA = adj[a];
					PiVector adjB = adj[b];
					boolean found = false;
					int sizeA = adjA.getSize();
					int sizeB = adjB.getSize();
					// Checking only a's list is enough, because each segment is added to both
					// lists together.
					for (int k = 0; k < sizeA; k++) {
						if (adjA.m_data[k] == b)
							found = true;
					}
					if (!found) {
						adjA.setSize(sizeA + 1);
						adjA.m_data[sizeA] = b;
						adjB.setSize(sizeB + 1);
						adjB.m_data[sizeB] = a;
						if (polygonSet.hasPolygonColors()) {
							adjColor[a] = PdColor.realloc(adjColor[a], sizeA + 1);
							adjColor[b] = PdColor.realloc(adjColor[b], sizeB + 1);
							adjColor[a][sizeA] = polygonSet.getPolygonColor(i);
							adjColor[b][sizeB] = polygonSet.getPolygonColor(i);
						}
					}
				}
			}
		}
		Vector polygons = new Vector();
		Vector colors = new Vector();
		// open chains start at vertices which are not inner vertices of a chain
		for (int i = 0; i < numVertices; i++) {
			PiVector adjI = adj[i];
			int size = adjI.getSize();
			// Unused adjacency entries are set to -1 on both ends as a chain walks them, so each
			// segment goes into exactly one chain.
			if (size != 2 && size != 0 || polygonSet.hasTagVertex(i, 1)) {
				for (int j = 0; j < size; j++) {
					if (adjI.m_data[j] != -1) {
						int v = adjI.m_data[j];
						PiVector poly = new PiVector(i, v);
						if (polygonSet.hasPolygonColors())
							colors.addElement(adjColor[i][j]);
						int len = 2;
						PiVector adjV = adj[v];
						adjI.m_data[j] = -1;
						int sizeV = adjV.getSize();
						for (int k = 0; k < sizeV; k++) {
							if (adjV.m_data[k] == i)
								adjV.m_data[k] = -1;
						}
						// The walk continues only through untagged vertices with exactly two
						// neighbours, so a tagged vertex splits a chain even in the middle of a
						// cycle.
						while (sizeV == 2 && !polygonSet.hasTagVertex(v, 1)) {
							int prev = v;
							poly.setSize(len + 1);
							if (adjV.m_data[0] == -1) {
								v = adjV.m_data[1];
								adjV.m_data[1] = -1;
							} else {
								v = adjV.m_data[0];
								adjV.m_data[0] = -1;
							}
							poly.m_data[len] = v;
							len++;
							adjV = adj[v];
							sizeV = adjV.getSize();
							for (int k = 0; k < sizeV; k++) {
								if (adjV.m_data[k] == prev)
									adjV.m_data[k] = -1;
							}
						}
						polygons.addElement(poly);
					}
				}
			}
		}
		// remaining closed chains
		for (int i = 0; i < numVertices; i++) {
			PiVector adjI = adj[i];
			int size = adjI.getSize();
			// After the first pass only cycles of degree-2 untagged vertices still have entries
			// left, and each cycle is walked once until it returns to i.
			if (size == 2) {
				for (int j = 0; j < size; j++) {
					if (adjI.m_data[j] != -1) {
						int v = adjI.m_data[j];
						PiVector poly = new PiVector(i, v);
						if (polygonSet.hasPolygonColors())
							colors.addElement(adjColor[i][j]);
						int len = 2;
						PiVector adjV = adj[v];
						adjI.m_data[j] = -1;
						int sizeV = adjV.getSize();
						for (int k = 0; k < sizeV; k++) {
							if (adjV.m_data[k] == i)
								adjV.m_data[k] = -1;
						}
						while (v != i) {
							int prev = v;
							poly.setSize(len + 1);
							if (adjV.m_data[0] == -1) {
								v = adjV.m_data[1];
								adjV.m_data[1] = -1;
							} else {
								v = adjV.m_data[0];
								adjV.m_data[0] = -1;
							}
							poly.m_data[len] = v;
							len++;
							adjV = adj[v];
							int sizeW = adjV.getSize();
							for (int k = 0; k < sizeW; k++) {
								if (adjV.m_data[k] == prev)
									adjV.m_data[k] = -1;
							}
						}
						polygons.addElement(poly);
					}
				}
			}
		}
		int size = polygons.size();
		// The old polygons are replaced by the collected chains, with colours set in the same
		// order when the set has polygon colours.
		polygonSet.setNumPolygons(size);
		polygonSet.removeMarkedPolygons();
		for (int i = 0; i < size; i++)
			polygonSet.setPolygon(i, (PiVector) polygons.elementAt(i));
		if (polygonSet.hasPolygonColors()) {
			for (int i = 0; i < size; i++)
				polygonSet.setPolygonColor(i, (Color) colors.elementAt(i));
		}
	}

	public void ok() {
		// Confirming the dialog closes it, which also clears the marks.
		close();
	}
}
