package jvx.rsrc;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.objectGui.PsImage;

/**
 * a means by which applications can dynamically grab the resources
 * from the Jar file that the classes are contained in.
 */
public final class JarResources {
	// cache of images already loaded from archives, keyed by image name
	private static Hashtable m_hashImage;
    // debugging - set the boolean true/false for printing out debug messages
    public boolean debugOn = false;
    // jar resource mapping tables
    private Hashtable htSizes = new Hashtable();
    private Hashtable htJarContents = new Hashtable();
    // a jar file
    private String jarFileName;
	// value used to remember if the used application or applet
	private boolean isApplication = true;

  	///////////////////////////////////////////////////////////////////////

    public byte[] getResource(String name) { 
    	// This returns null for unknown names, for directories and for entries not read because
    	// init stopped early.
    	return (byte[])htJarContents.get(name);
    }

  	///////////////////////////////////////////////////////////////////////

    /**
     * creates a JarResources. It extracts all resources from a Jar    
     * into an internal hashtable, keyed by resource names.     
     * @param jarFileName a jar or zip file     
     */    
    public JarResources(String jarFileName) {    	
    	this.jarFileName = jarFileName;    
    	// The whole archive is read into memory at construction.
    	init();   
    }

  	///////////////////////////////////////////////////////////////////////

    /**
     * creates a JarResources. It extracts all resources from a Jar    
     * into an internal hashtable, keyed by resource names.     
     * @param jarFileName a jar or zip file     
     * @param application a boolean whether we load a jar for an application    
     */    
    public JarResources(String jarFileName, boolean application) {    	
    	this.jarFileName = jarFileName;  
    	// With application false, jarFileName is opened as a URL rather than a file path.
    	isApplication = application;
    	init();   
    }

  	///////////////////////////////////////////////////////////////////////
  	
	/**
     * Looks up a resource in a jar file and reports its length.
     */
    public static void main(String[] args) {
    	if (args.length != 2) {
    	   System.err.println("usage: java JarResources <jar file name> <resource name>");
    	   System.exit(1);
    	}

    	// extracts all resources of the jar file.
    	JarResources jr = new JarResources(args[0]);
    	byte[] buff = jr.getResource(args[1]);
    	if (buff == null) {
    		System.out.println("Could not find " + args[1] + ".");
    	} else {
    		System.out.println("Found " + args[1] + " (length=" + buff.length + ").");
    	}
    }
    
  	///////////////////////////////////////////////////////////////////////

    private String dumpZipEntry(ZipEntry ze) {
    	StringBuffer sb = new StringBuffer();
    	if (ze.isDirectory()) {
    		sb.append("d ");
    	} else {
    		sb.append("f ");
    	}
    	
    	// Only deflated entries also show a compressed size.
    	if (ze.getMethod() == ZipEntry.STORED) {
    		sb.append("stored   ");
    	} else {
    		sb.append("defalted ");
    	}
    	
    	sb.append(ze.getName());
    	sb.append("\t");
    	sb.append("" + ze.getSize());
    	if (ze.getMethod() == ZipEntry.DEFLATED) {
    		sb.append("/" + ze.getCompressedSize());
    	}
    	
    	return (sb.toString());
    }
    
  	///////////////////////////////////////////////////////////////////////

	/**
	 * Retrieve an image from a jar archive. imageName is the filename of the image.
	 * If the image is already known then the cached image is returned,
	 * otherwise a new image is created from the archive and cached.
	 * @return PsImage the created image
	 */
	public static PsImage getImageFromArchive(String imageName, String jarName) {
		byte[] blob = null;
		PsImage image  = null;
		
			// try to use hashImage first if this is already initiated 
			if( m_hashImage != null ) {
				// The static cache is keyed by archive and image name, so each archive has its own images.
				image = (PsImage)m_hashImage.get(jarName+"!"+imageName);
				if (image != null) {	
					PsDebug.message("Image taken from hashtable, image = "+imageName, false);
					return image;
				}
			}
			
			// Create and image and store it in the hashtable
			PsDebug.message("Second attempt: reading Jar file directly", false); 

			JarResources jr;
			// the following is nessecary since the jarResouces can load applications but also applets
			try { 
				// Applications open jarName as a path; applets build a URL from the code base.
				if( PsConfig.isApplication() ) {
					// jarName is a file system path
					jr = new JarResources(jarName);
				} else {
					// jarName is a url address in case of applets. Get codebase to generate url
					jr = new JarResources(PsConfig.getCodeBase()+jarName,false);
				}
			
				if (jr == null) {
					PsDebug.warning("failed to create resource for jar archive = "+jarName);
					// A missing archive or entry yields a PsImage built from the name, but a load
					// failure or exception yields null. Callers must handle both.
					return new PsImage(imageName);
				}
				
				blob = jr.getResource(imageName);  //read image from jar		
				if (blob == null) {
					PsDebug.warning("failed to create blob for image = "+imageName);
					return new PsImage(imageName);
				} 

				Image image_temp = Toolkit.getDefaultToolkit().createImage(blob);
				image = new PsImage( image_temp, "ColorPicker");
				if (!image.loadImage()) {
					PsDebug.warning("failed to load image = "+imageName);
					return null;
				}
			}

			catch (Exception e) {
				PsDebug.warning("exception during loading of image = "+imageName);
				return null;
			}

			// 	generate hashtable to hold images
			if (m_hashImage == null) {
				m_hashImage = new Hashtable();
			}
			// register image
			m_hashImage.put( jarName+"!"+imageName, image);
		
		// return image
		return image;
	}

  	///////////////////////////////////////////////////////////////////////

	/**    
	 * Reads all entries of the jar file and maps their names
     * to byte arrays holding their contents.
	 */
	private void init() {
		ZipInputStream zis = null;
		try {
			/**
			 * Create bufferedinputstream for local file or for an internet file depending on the 
			 * value of the boolean isApplication
			 */
			BufferedInputStream bis;
			if( isApplication ) {
				 FileInputStream fis = new FileInputStream(jarFileName);
				 bis = new BufferedInputStream(fis); 
			} else {
				// for an internet file use url notation
				URL url = new URL(jarFileName); 
				bis = new BufferedInputStream( url.openStream() ); 
			}  

			zis = new ZipInputStream(bis);
			ZipEntry ze = null;
			
			// bytes available from the stream
			int available = zis.available(); 
			if( debugOn ) { System.out.println("available "+available); }
			if( available < 0 ) { return; }  // available is too small to hold data

			int maxSize = 10000;  // read maxSize bytes from buffer in one loop cycle	
			// The first buffer holds at most 10000 bytes and fewer if available is smaller.
			int maxSizeMax = Math.min( available, maxSize );
			byte [] buffer = new byte[maxSizeMax];
			
			// read jar file
			while ((ze = zis.getNextEntry()) != null) {
				// Directories get no table entry.
				if (ze.isDirectory()) {
					continue;
				}
				if( debugOn ) {
					System.out.println (
						"ze.getName()="+ze.getName()+","+"getSize()="+ze.getSize()
                       	);
				}
                 
				int rb = 0;
			
				// Each entry is read until read returns -1 at its end.
				while( true ) { 
					int chunk = 0;
					if ((chunk = zis.read(buffer, rb, maxSizeMax-rb)) ==- 1) 
					{
						break;
					}
					rb += chunk;
			   
					// A full buffer grows by maxSize with its content kept, for example 10000,
					// then 20000, then 30000.
					if( rb == maxSizeMax ) {
						// realloc larger memory
						byte [] newbuffer = buffer;
						buffer = new byte[maxSizeMax+maxSize];
						System.arraycopy( newbuffer,0,buffer,0,maxSizeMax );
						maxSizeMax += maxSize;
					}
				}
			
				// shorten to exact file size
				int max = rb;
				// The exact-length copy makes getResource(name).length equal the bytes read.
				byte [] newbuffer = new byte[max];
				System.arraycopy( buffer,0,newbuffer,0,max );
    
				// A repeated entry name replaces the earlier content.
				htJarContents.put(ze.getName(), newbuffer);
				if( debugOn ) {
					System.out.println(
						ze.getName()+"  "+
						"rb="+rb+","+
						"size="+max+","+
						"csize="+ze.getCompressedSize()
                       );
				}
			} // end while getNextentry()
		} // end try

		catch (NullPointerException e) {
			// No exception leaves init(). The table keeps whatever entries were read before the
			// failure.
			System.out.println("done.");
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}   
		finally {
			// Closing the zip stream also closes the file or URL stream beneath it.
			if (zis != null) {
				try { zis.close(); } catch (IOException e) {}
			}
		}
	}

}
