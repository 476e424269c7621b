/*
 * Holds the settings for exporting the current viewer display and writes the chosen files. Most
 * choices live in static fields, so every instance shares them and they carry over from one dialog
 * to the next. setViewer fills the author info, geometry info and title from the display. The
 * setters and setImageType change the choices. ok() writes this data back into the geometries and
 * saves each requested format, through a PgLoader for geometry and display files and through the
 * viewer for images. It then records the last project file name and passes control on to the
 * superclass.
 */
package jvx.loader;

import java.awt.Frame;

import jv.loader.PgLoader;
import jv.loader.PsImageWriter;
import jv.loader.PvDisplayOption;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsUtil;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;
import jv.rsrc.PsJavaView;

import jvx.project.PjWorkshop;

/**
 * This panel contains all general information required to export JavaView
 * geometries. It stores among other things the author info and geometry info.
 */

public class PsExportInfo extends PjWorkshop	{
/** data file sizes */
	public static final int FILE_SIZE_USER		= -1;
	/**
	 * Sizes 0 to 7 index the rows of IMAGE_SIZE_LAND, IMAGE_SIZE_PORT, IMAGE_SIZE_SQUARE and
	 * IMAGE_SIZE_EXT. FILE_SIZE_USER lies outside that range, and setImageType handles it
	 * separately.
	 */
	public static final int FILE_SIZE_SCRN		=  0;
	public static final int FILE_SIZE_PAL		=  1;
	public static final int FILE_SIZE_NTSC		=  2;
	public static final int FILE_SIZE_MED		=  3;
	public static final int FILE_SIZE_BOOK		=  4;
	public static final int FILE_SIZE_SGL		=  5;
	public static final int FILE_SIZE_SML		=  6;
	public static final int FILE_SIZE_TINY		=  7;
/** data file formats */		
	public static final int FILE_FORMAT_BYU		=  0;
	/**
	 * Values 0 to 10 appear in GEOM_FORMAT and values 11 to 14 in IMAGE_FORMAT. getFileDialog
	 * turns each one into the type code that the switch in ok() dispatches on.
	 */
	public static final int FILE_FORMAT_FE		=  1;
	public static final int FILE_FORMAT_JVX		=  2;
	public static final int FILE_FORMAT_JVD		=  3;
	public static final int FILE_FORMAT_MGS		=  4;
	public static final int FILE_FORMAT_MPL		=  5;
	public static final int FILE_FORMAT_OBJ		=  6;
	public static final int FILE_FORMAT_OFF		=  7;
	public static final int FILE_FORMAT_STL		=  8;
	public static final int FILE_FORMAT_WRL		=  9;
	public static final int FILE_FORMAT_HTML	= 10;
	public static final int FILE_FORMAT_GIF		= 11;
	public static final int FILE_FORMAT_PPM		= 12;
	public static final int FILE_FORMAT_EPS		= 13;
	public static final int FILE_FORMAT_PS		= 14;
/** geometry data sets */		
	public static final int GEOM_DATA_HEADER	=  0;
	/**
	 * ok() passes these values to PgLoader.setTag as tag indices, to choose which data the saved
	 * geometry files contain.
	 */
	public static final int GEOM_DATA_AUTHOR	=  1;
	public static final int GEOM_DATA_INFO		=  2;
	public static final int GEOM_DATA_NORMALS	=  3;
	public static final int GEOM_DATA_COLORS	=  4;
	public static final int GEOM_DATA_TEXTURE	=  5;
	public static final int GEOM_DATA_VECTORS	=  6;

	/**
	 * Parallel to GEOM_DATA_FORMAT_EXT. getDataName reads the name at the same position, so both
	 * arrays must keep the same order and length.
	 */
	protected int[] GEOM_DATA_FORMAT			= new int[]{GEOM_DATA_HEADER, 
														    GEOM_DATA_AUTHOR,
														    GEOM_DATA_INFO,
														    GEOM_DATA_NORMALS,
														    GEOM_DATA_COLORS,
														    GEOM_DATA_TEXTURE,
														    GEOM_DATA_VECTORS};
	protected String[] GEOM_DATA_FORMAT_EXT		= new String[]{"Header",
	    													   "Author", 
	    													   "Info",
	    													   "Normal",
	    													   "Color",
	    													   "Texture",
	    													   "Vector"};

	/**
	 * Parallel to GEOM_FORMAT_EXT. getFileExtension finds a format's position here and returns the
	 * name at that position, so reordering one array without the other gives wrong file
	 * extensions.
	 */
	protected int[] GEOM_FORMAT						= new int[]{FILE_FORMAT_BYU,
																FILE_FORMAT_FE,
																FILE_FORMAT_JVX,
																FILE_FORMAT_JVD,
																FILE_FORMAT_MGS,
																FILE_FORMAT_MPL,
																FILE_FORMAT_OBJ,
																FILE_FORMAT_OFF,
																FILE_FORMAT_STL,
																FILE_FORMAT_WRL,
																FILE_FORMAT_HTML};

	protected String[] GEOM_FORMAT_EXT			= new String[]{"BYU",
	    													   "FE",
	    													   "JVX",
	    													   "JVD",
	    													   "MGS",
	    													   "MPL",
	   														   "OBJ",
	   														   "OFF",
	   														   "STL",
	   														   "WRL",
	   														   "HTML"};
	   																							
	/**
	 * Parallel to IMAGE_FORMAT_EXT, in the same way as the geometry arrays. getFileExtension
	 * searches it only after GEOM_FORMAT has no match.
	 */
	protected int[] IMAGE_FORMAT					= new int[]{FILE_FORMAT_GIF,
																FILE_FORMAT_PPM,
																FILE_FORMAT_EPS,
																FILE_FORMAT_PS};

	protected String[] IMAGE_FORMAT_EXT			= new String[]{"GIF",
																"PPM",
																"EPS",
																"PS"};
																
	/** Size of images. */	   															
	protected int[] IMAGE_SIZE						= new int[]{FILE_SIZE_SCRN,
																FILE_SIZE_PAL,
																FILE_SIZE_NTSC,
																FILE_SIZE_MED,
																FILE_SIZE_BOOK,
																FILE_SIZE_SGL,
																FILE_SIZE_SML,
																FILE_SIZE_TINY,
																FILE_SIZE_USER};

	/**
	 * There is one suffix for each size 0 to 7, used as IMAGE_SIZE_EXT[type]. For example,
	 * FILE_SIZE_PAL (1) gives "_pal", so an image is written as geom_pal.gif.
	 */
	protected static String[] IMAGE_SIZE_EXT	= new String[]{"_scrn",
																"_pal",
																"_ntsc",
																"_med",
																"_book",
																"_sgl",
																"_sml",
																"_tiny"};
	protected static String IMAGE_SIZE_EXT_USER	= "_user";
	/**
	 * setImageType rejects types at or above this bound. It must not exceed the eight rows of the
	 * size tables, or the table lookups would go out of range.
	 */
	protected int m_maxNumImageTypes 				= 8;
	protected static final int IMAGE_RATIO_LANDSCAPE	= 0;
	protected static final int IMAGE_RATIO_PORTRAIT		= 1;
	protected static final int IMAGE_RATIO_SQUARE		= 2;
	/**
	 * Each row is {width, height}. The portrait rows keep the landscape height with a narrower
	 * width, and the square rows use the height for both values.
	 */
	protected int[][] IMAGE_SIZE_LAND				= new int[][]{
									new int[]{1280, 1024},
									new int[]{720, 576},
									new int[]{720, 480},
									new int[]{640, 512},
									new int[]{480, 384},
									new int[]{320, 256},
									new int[]{240, 192},
									new int[]{160, 128}
								};
	protected int[][] IMAGE_SIZE_PORT				= new int[][]{
									new int[]{768, 1024},
									new int[]{432, 576},
									new int[]{360, 480},
									new int[]{384, 512},
									new int[]{288, 384},
									new int[]{192, 256},
									new int[]{144, 192},
									new int[]{96, 128}
								};
	protected int[][] IMAGE_SIZE_SQUARE				= new int[][]{
									new int[]{1024, 1024},
									new int[]{576, 576},
									new int[]{480, 480},
									new int[]{512, 512},
									new int[]{384, 384},
									new int[]{256, 256},
									new int[]{192, 192},
									new int[]{128, 128}
								};

	/**
	 * These start as the very arrays declared above. The setters replace them with clones, or with
	 * an empty array for null, and never change the constants.
	 */
	protected int[] m_dataFormat					= GEOM_DATA_FORMAT;
	protected int[] m_geomFormat					= GEOM_FORMAT;
	protected int[] m_imageFormat					= IMAGE_FORMAT;
	/**
	 * Static, so the directory, file name and selections are shared by all instances and persist
	 * between dialogs.
	 */
	protected static String m_baseDirectory;
	protected static String m_baseFileName		= "geom";
	protected static int[] m_bFormatSelection;			
	/**
	 * By default all seven data fields are exported.
	 */
	protected static int[] m_exportedFields		= new int[]{GEOM_DATA_HEADER,
															GEOM_DATA_AUTHOR,
															GEOM_DATA_INFO,
															GEOM_DATA_NORMALS,
															GEOM_DATA_COLORS,
															GEOM_DATA_TEXTURE,
															GEOM_DATA_VECTORS};	

	/**
	 * By default ok() writes a JVX file and a JVD file.
	 */
	protected static int[] m_exportedFile			= new int[] {FILE_FORMAT_JVX,
															FILE_FORMAT_JVD};	

	protected static boolean m_bFilePerField		= false;
	protected static boolean m_bConfigImage			= true;
	protected static int m_defImageType			= FILE_SIZE_SCRN;
	/**
	 * init treats -1 as "not yet chosen". Because -1 is also the value of FILE_SIZE_USER, the next
	 * init resets a user size to m_defImageType. In the same way, setImageType(FILE_SIZE_USER)
	 * returns early while the type is still -1, so m_imageSuffix is not set.
	 */
	protected static int m_imageType				= -1;
	protected static int m_imageWidth;
	protected static int m_imageHeight;
	protected static String[] m_imageTypeExt		= IMAGE_SIZE_EXT;
	protected static String m_imageSuffix;
	/**
	 * Chooses the size table, but only when setImageType next computes the width and height.
	 * Changing it alone does not change m_imageWidth or m_imageHeight.
	 */
	protected static int m_imageRatio;
	protected PsAuthorInfo m_authorInfo;
	protected static PsGeometryInfo m_geometryInfo;
	/**
	 * In ok(), any m_selectGeom other than ALL or VISIBLE saves only the selected geometry.
	 */
	protected static int GEOM_SAVE_ALL				= 1;
	protected static int GEOM_SAVE_VISIBLE			= 2;
	protected static int GEOM_SAVE_SELECTED			= 3;
	protected static int m_selectGeom				= GEOM_SAVE_ALL;
	protected String m_sceneTitle;
	protected static boolean m_bCompress			= false;
	protected static boolean m_bSaveAsFloat			= false;
/**
 * Default constructor
 */
	public PsExportInfo()	{
		super("Export Dialog");
		// Index 4 picks the stored file location. ok() writes to the same index after an export.
		m_baseDirectory			= PsJavaView.getDirectory(4);
		m_baseFileName			= PsJavaView.getFileName(4);
		if(m_authorInfo == null) {
			PsAuthorInfo info = PsJavaView.getAuthorInfo();
			if(info != null && info.getNumAuthors() > 0)
				m_authorInfo = (PsAuthorInfo) PsJavaView.getAuthorInfo().clone();
		}
		// Only an exact PsExportInfo runs init here. A subclass's own fields are not yet
		// initialised during this constructor, so a subclass calls init itself.
		if(getClass() == PsExportInfo.class) init();
	}
/**
 * Set viewer and take file name, author info and title from its display.
 */
	public void setViewer(PvViewerIf viewer) {
		super.setViewer(viewer);

		// set directory and file name from the stored data location.
		setDirectory(PsJavaView.getDirectory(4));
		setBaseFileName(PsJavaView.getFileName(4));

		// try to get author info and display name from current selected geometry.
		PvDisplayIf  display		= viewer.getDisplay();
		PgGeometryIf geom			= null;
		if(display != null)	geom	= display.getSelectedGeometry();
		// The selected geometry's author info is preferred and stored as-is. Otherwise the global
		// author info is cloned, and only if it names at least one author. If neither applies, the
		// previous value is kept.
		if(geom != null && geom.getAuthorInfo() != null && geom.getAuthorInfo().getNumAuthors() > 0)
			m_authorInfo			= geom.getAuthorInfo();
		else if(	 PsJavaView.getAuthorInfo() != null 
				&& PsJavaView.getAuthorInfo().getNumAuthors() > 0)
					m_authorInfo = (PsAuthorInfo) PsJavaView.getAuthorInfo().clone();
		// A geometry without geometry info leaves the shared static m_geometryInfo unchanged.
		if(geom != null && geom.getGeometryInfo() != null)
			m_geometryInfo		= geom.getGeometryInfo();
		// A non-empty display scene title wins. Otherwise the geometry's title is used, falling
		// back to its name. With no display title and no geometry, the old title stays.
		if((display != null) && (!PuString.isEmpty(display.getSceneTitle())))
			m_sceneTitle		= display.getSceneTitle();
		else if(geom != null) {
			if(geom.getTitle() != null)
				m_sceneTitle	= geom.getTitle();
			else
				m_sceneTitle	= geom.getName();
		}
	}
/**
 * Set whether images are exported with the configured width and height.
 */
	public void setEnabledConfigDisplay(boolean state)	{
		m_bConfigImage	= state;
	}
/**
 * Set whether double values are saved as floats.
 */
	public void setEnabledSaveAsFloat(boolean state)	{
		m_bSaveAsFloat	= state;
	}
/**
 * Update upon changes.
 * @param source object that has made changes.
 */	
	public boolean update(Object source) {
		// A null source is passed straight to the superclass. A source equal to this is reported
		// to the superclass and then again through the final call.
		if(source == null)	{
			return super.update(null);
		} else if(source == this)	{
			super.update(this);
		} 
		return super.update(source);
	}
/**
 * Get exported file types.
 * @return int[].
 */
	public int[] getExportedFiles() 	{	
		return m_exportedFile;	
	}
/**
 * Update exported file types.
 * @param values int[].
 */
	public void setExportedFiles(int[] values)		{	
		// null yields an empty array, which makes ok() skip the export.
		if(values == null)	{ m_exportedFile	= new int[0]; return;}
		m_exportedFile = (int[])values.clone();
	}
/**
 * Get exported data fields.
 * @return int[].
 */
	public int[] getExportedDataFields() 	{	
		return m_exportedFields;	
	}
/**
 * Update exported data fields.
 * @param values int[].
 */
	public void setExportedDataFields(int[] values)		{	
		if(values == null)	{ m_exportedFields	= new int[0]; return;}
		m_exportedFields = (int[])values.clone();
	}
/**
 * Get possible exported data fields.
 * @return int[].
 */
	public int[] getDataFields() 	{	
		return m_dataFormat;	
	}
/**
 * Update possible exported data fields.
 * @param values int[].
 */
	public void setDataFields(int[] values)		{	
		if(values == null)	{ m_dataFormat	= new int[0]; return;}
		m_dataFormat = (int[])values.clone();
	}
/**
 * Get possible exported geometry formats.
 * @return int[].
 */
	public int[] getGeomFormat()	{
		return m_geomFormat;
	}
/**
 * Set possible exported geometry formats.
 * @param values int[].
 */
	public void setGeomFormat(int[] values)	{
		if(values == null)	{ m_geomFormat	= new int[0]; return;}
		m_geomFormat = (int[])values.clone();
	}
/**
 * Get possible exported image formats.
 * @return int[].
 */
	public int[] getImageFormat()	{
		return m_imageFormat;
	}
/**
 * Set possible exported image formats.
 * @param values int[].
 */
	public void setImageFormat(int[] values)	{
		if(values == null)	{ m_imageFormat	= new int[0]; return;}
		m_imageFormat = (int[])values.clone();
	}
/**
 * Get base directory.
 * @return String
 */
	public String getDirectory()	{
		return m_baseDirectory;
	}
/**
 * Set base directory.
 * @param dir String
 */
	public void setDirectory(String dir)	{
		m_baseDirectory = dir;
	}
/**
 * Get base file name.
 * @return String
 */
	public String getBaseFileName()	{
		return m_baseFileName;
	}
/**
 * Set base file name.
 * @param name String
 */
	public void setBaseFileName(String name)	{
		m_baseFileName			= PsUtil.getFileBaseName(name);
	}

/**
 * Get geometry info.
 * @return geometry info.
 */
	public PsGeometryInfo getGeometryInfo()	{
		return m_geometryInfo;
	}
	
/**
 * Set geometry info.
 * @param info geometry info
 */
	public void setGeometryInfo(PsGeometryInfo info)	{
		m_geometryInfo	= info;
	}
/**
 * Get type of image, and internal "coded" value.
 */
	public int getImageType()	{
		return m_imageType;
	}
/**
 * Set type of image, and internal "coded" value.
 */
	public void setImageType(int type)	{
		// Returning early on an unchanged type also means that a ratio change followed by the same
		// type does not recompute the size.
		if(type == m_imageType) return;
		// A user size keeps the current m_imageWidth and m_imageHeight and only changes the
		// suffix.
		if(type == FILE_SIZE_USER)	{
			m_imageType		= FILE_SIZE_USER;
			m_imageSuffix	= IMAGE_SIZE_EXT_USER;
			return;
		}
	
		// Out-of-range types only log a warning, and the previous type, suffix and size remain.
		if(type < 0 || type >= m_maxNumImageTypes)	{
			PsDebug.warning("image type out of range, type = "+type);
			return;
		}
		// For example, type 1 with the landscape ratio gives the suffix "_pal" and a size of 720 x
		// 576. With the portrait ratio it gives 432 x 576.
		m_imageType		= type;
		m_imageSuffix	= IMAGE_SIZE_EXT[m_imageType];
		if(m_imageRatio == IMAGE_RATIO_LANDSCAPE)	{
			m_imageWidth	= IMAGE_SIZE_LAND[m_imageType][0];
			m_imageHeight	= IMAGE_SIZE_LAND[m_imageType][1];
		} else if(m_imageRatio == IMAGE_RATIO_PORTRAIT)	{
			m_imageWidth	= IMAGE_SIZE_PORT[m_imageType][0];
			m_imageHeight	= IMAGE_SIZE_PORT[m_imageType][1];
		} else if(m_imageRatio == IMAGE_RATIO_SQUARE)	{
			m_imageWidth	= IMAGE_SIZE_SQUARE[m_imageType][0];
			m_imageHeight	= IMAGE_SIZE_SQUARE[m_imageType][1];
		}
	}
	
	/**
	 * ok() appends this suffix to image file names before the extension, and a null suffix is
	 * skipped.
	 */
	public String getImageSuffix()	{
		return  m_imageSuffix;
	}
	public void setImageSuffix(String text)	{
		m_imageSuffix = text;
	}
/**
 * Get the author info for exported display and geometries.
 */
	public PsAuthorInfo getAuthorInfo()	{
		return m_authorInfo;
	}
/**
 * Set the state whether to export files into a compressed zipped file where possible.
 */
	public void setEnabledCompress(boolean state)	{
		 m_bCompress = state;
	}
/**
 * Get the state whether to export files into a compressed zipped file where possible.
 */
	public boolean isEnabledCompress()	{
		return m_bCompress;
	}
/**
 * Get whether double values are saved as floats.
 */
	public boolean isEnabledSaveAsFloat()	{
		return m_bSaveAsFloat;
	}
	
/**
 * Set the author info.
 */	
 	public void setAuthorInfo(PsAuthorInfo info)	{
 		m_authorInfo	= info;
 	}
/**
 * Get whether images are exported with the configured width and height.
 */
	public boolean isEnabledConfigDisplay() {
		return m_bConfigImage;
	}
/**
 * Export the selected file types of the current display, and update
 * author info, geometry info and title of its geometries.
 */
	public void ok()	{
		// With nothing selected for export, the dialog finishes through the superclass without
		// touching any geometry.
		if(m_exportedFile == null || m_exportedFile.length == 0)	{
			super.ok();
			return;
		}
		PvViewerIf	viewer	= getViewer();
		if(viewer == null)	{
			super.ok();
			return;
		}
		PvDisplayIf display			= viewer.getDisplay();

		// set author info in all geometries.
		boolean bTitle				= !PuString.isEmpty(m_sceneTitle);
		// Author info, geometry info and title are written into the geometries before saving, so
		// the saved files carry them.
		if(display != null)	{
			PgGeometryIf[] geoms	= display.getGeometries();
			PgGeometryIf geom		= display.getSelectedGeometry();
			if(geoms != null)	{
				for(int i=0; i<geoms.length; i++)	{
					// Other geometries receive the dialog's info only where their own is null. The
					// selected geometry is handled below and always overwritten, even with null.
					if(geoms[i] == null || geoms[i] == geom)	continue;
					if(geoms[i].getAuthorInfo() == null)
						geoms[i].setAuthorInfo(m_authorInfo);
					if(geoms[i].getGeometryInfo() == null)
						geoms[i].setGeometryInfo(m_geometryInfo);
					// update title if necessary.
					if(bTitle)
						geoms[i].setTitle(m_sceneTitle);
				}
			}
			if(geom != null)	{
				geom.setAuthorInfo(m_authorInfo);
				geom.setGeometryInfo(m_geometryInfo);
				if(bTitle)
					geom.setTitle(m_sceneTitle);
			}
			if(bTitle)
				display.setSceneTitle(m_sceneTitle);
		}

		// Geometries were already updated when the display exists. Without one, nothing can be
		// saved, so the method finishes here.
		if(display == null)	{
			PsDebug.warning("missing display. Currently, export dialog requires a display.");
			super.ok();
			return;
		}
		
		// This is a plain concatenation, for example "dir/" + "geom" gives "dir/geom", and each
		// file then adds "." plus its extension.
		String filePath			= m_baseDirectory+m_baseFileName;
		int numFiles			= m_exportedFile.length;
		String extOfLastProjectFile = null;
		
		// setup loader.
		PgLoader loader			= new PgLoader();
		// Each exported data field switches on the loader tag of the same number.
		for(int i=0; i<m_exportedFields.length; i++)
			loader.setTag(m_exportedFields[i], true);
		if(m_exportedFields.length == 0)	{
			loader.setTag(0,true);
			loader.setTag(0,false);
		}
		
		for(int i=0; i<numFiles; i++)	{
			// An unknown format yields -1 from getFileDialog and "" from getFileExtension, so the
			// default branch skips it with a warning.
			int type			= getFileDialog(m_exportedFile[i]);
			String ext			= getFileExtension(m_exportedFile[i]).toLowerCase();
			String fileName		= filePath+"."+ext;
			PvDisplayOption displayOption= null;
			// export types which carry display options.
			switch(type)	{
			 // These are the codes that getFileDialog returns for OFF, JVD and HTML. Only they get
			 // a PvDisplayOption built from the display, with the scene title and author info when
			 // set.
			 case 49:
			 case 59:
			 case 60:
				if(display != null)	{
					displayOption 	= new PvDisplayOption();
					displayOption.setOptions(display);
					if(bTitle)
						displayOption.setName(m_sceneTitle);
					if(m_authorInfo != null)
						displayOption.setAuthorInfo(m_authorInfo);
				}
			 	break;
			}
			switch(type)	{
			 case 43:
			 case 44:
			 case 45:
			 case 46:
			 case 47:
			 case 48:
			 case 49:
			 case 50:
			 case 51:
				// The listed geometry formats gain ".zip" when compression is on. Control then
				// falls through into the HTML case, so HTML is saved the same way but without the
				// zip suffix.
				if(m_bCompress) fileName		= fileName+".zip";
			 case 60:
				loader.setDisplayOption(displayOption);
				PgGeometryIf[] geoms;
				if(m_selectGeom == GEOM_SAVE_ALL)
					geoms		= display.getGeometries();
				else if(m_selectGeom == GEOM_SAVE_VISIBLE)
					geoms		= display.getVisibleGeometries();
				else
					geoms		= new PgGeometryIf[]{display.getSelectedGeometry()};
				// the selected geometry is saved first.
				if(geoms != null && geoms.length > 1)	{
					// The selected geometry is swapped to the front. For example, [a, b, c] with c
					// selected becomes [c, b, a], and the order of the other geometries is
					// otherwise kept.
					PgGeometryIf geom = display.getSelectedGeometry();
					if(geoms[0] != geom)	{
						for(int k=0; k<geoms.length; k++)	{
							if(geoms[k] == geom)	{
								PgGeometryIf buffer	= geoms[0];
								geoms[0]	= geom;
								geoms[k]	= buffer;
								break;
							}
						}
					}
				}
				// The global float flag is set only around this save and reset to false
				// afterwards, so later writers are not affected.
				PuString.m_bConvertDoubleToFloat = m_bSaveAsFloat;
				loader.saveGeometry(geoms, fileName);
				PuString.m_bConvertDoubleToFloat = false;
				break;
			 // Images are written by the viewer, not the loader. Their names take the image
			 // suffix, for example "dir/geom_scrn.gif", and the configured size is used when it is
			 // enabled.
			 case PsImageWriter.GIF:
			 case PsImageWriter.PPM:
			 case PsImageWriter.EPS:
			 case PsImageWriter.PS:
			 	String name = filePath;
				if(m_imageSuffix != null)
				 name	+= m_imageSuffix;
				name	+= "."+ext;
			 	if(isEnabledConfigDisplay())
					viewer.export(type, name, m_imageWidth, m_imageHeight);
				else
					viewer.export(type, name);
				break;
			 case 59:
				// JVD saves only the display options built above, not the geometry list.
				loader.saveDisplay(new PvDisplayOption[]{displayOption}, fileName);
				break;
			 // Unknown codes skip the bookkeeping below, so they never become the recorded file
			 // name.
			 default:
				continue;
			}
			// JVX always becomes the recorded file. Otherwise the first saved extension outside
			// html, eps, ps, jvd, gif and ppm is kept. For example, {OBJ, BYU} records "obj", and
			// {OBJ, JVX} records "jvx".
			if(ext.equalsIgnoreCase("jvx"))	extOfLastProjectFile = ext;
			else if(	extOfLastProjectFile == null 
					 && (!ext.equalsIgnoreCase("html"))
					 && (!ext.equalsIgnoreCase("eps"))	
					 && (!ext.equalsIgnoreCase("ps"))
					 && (!ext.equalsIgnoreCase("jvd")) 	
					 && (!ext.equalsIgnoreCase("gif")) 	
					 && (!ext.equalsIgnoreCase("ppm"))
				   )	
					extOfLastProjectFile = ext;
		}
		
		// set current file info to last file.
		if(extOfLastProjectFile != null)	{
			// The recorded name is stored at index 4 and shown in the viewer frame's title, so the
			// next export starts from it.
			String extendedFileName = filePath+"."+extOfLastProjectFile;
			PsJavaView.setFullFileName(4, extendedFileName);
			Frame frame	= viewer.getFrame();
			if(frame != null)	{
				frame.setTitle(PsConfig.getProgram()+" v"+PsConfig.getVersion()+": "+extendedFileName);
			}
		}
		super.ok();
	}

	/**
	 * Maps a FILE_FORMAT_* value to the type code switched on in ok(): fixed numbers for geometry
	 * formats and PsImageWriter constants for images. An unknown value logs a warning and returns
	 * -1.
	 */
	private int getFileDialog(int typeIndex)	{
		int dialogType	= -1;
		switch(typeIndex)	{
		 case FILE_FORMAT_BYU:
		 	dialogType	= 43;
		 	break;
		 case FILE_FORMAT_FE:
		 	dialogType	= 44;
		 	break;		
		 case FILE_FORMAT_JVX:
		 	dialogType	= 45;
		 	break;
		 case FILE_FORMAT_JVD:
		 	dialogType	= 59;
		 	break;		
		 case FILE_FORMAT_MGS:
		 	dialogType	= 46;
		 	break;
		 case FILE_FORMAT_MPL:
		 	dialogType	= 47;
		 	break;
		 case FILE_FORMAT_OBJ:
		 	dialogType	= 48;
		 	break;
		 case FILE_FORMAT_OFF:
		 	dialogType	= 49;
		 	break;
		 case FILE_FORMAT_STL:
		 	dialogType	= 50;
		 	break;
		 case FILE_FORMAT_WRL:
		 	dialogType	= 51;
		 	break;
		 case FILE_FORMAT_HTML:
		 	dialogType	= 60;
		 	break;
		 case FILE_FORMAT_GIF:
		 	dialogType	= PsImageWriter.GIF;
		 	break;
		 case FILE_FORMAT_PPM:
		 	dialogType	= PsImageWriter.PPM;
		 	break;
		 case FILE_FORMAT_EPS:
		 	dialogType	= PsImageWriter.EPS;
		 	break;
		 case FILE_FORMAT_PS:
		 	dialogType	= PsImageWriter.PS;
		 	break;
		 default:
		 	PsDebug.warning("Unknown file format = "+typeIndex);
		 	break;
		}
		return dialogType;
	}

	/**
	 * Searches the geometry formats first and then the image formats, returning the upper-case
	 * name. For example, FILE_FORMAT_GIF (11) is not in GEOM_FORMAT and matches IMAGE_FORMAT[0],
	 * which gives "GIF". An unknown value logs a warning and returns "".
	 */
	public String getFileExtension(int typeIndex)	{
		int length		= GEOM_FORMAT_EXT.length;
		int index;
		for(index=0; index<length; index++)	{
			if(typeIndex == GEOM_FORMAT[index])
				return GEOM_FORMAT_EXT[index];
		}
		length			= IMAGE_FORMAT_EXT.length;
		for(index=0; index<length; index++)	{
			if(typeIndex == IMAGE_FORMAT[index])
				return IMAGE_FORMAT_EXT[index];
		}
		PsDebug.warning("Unknown file format = "+typeIndex);
		return "";
	}

	/**
	 * Looks the name up directly by position, so an index outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getDataName(int index)	{
	 	return GEOM_DATA_FORMAT_EXT[index];
	}

/**
 * Initialize image ratio and, if unset, the default image type.
 */
	public void 	init()	{
		// The ratio is reset to landscape on every init, before any first image type is computed.
		super.init();
		m_imageRatio	= IMAGE_RATIO_LANDSCAPE;
		// The size and suffix are computed only when no type has been chosen yet. An earlier
		// instance's choice, held in the static field, is left as it is.
		if(m_imageType == -1) setImageType(m_defImageType);
	}
}
