/*
 * Loads images from files through classes taken from a fixed list of jars kept outside the
 * application class path. getInstance() lazily creates the single instance and the shared
 * URLClassLoader. initalize() and loadImgs() then find a class by name in that loader, build it
 * with its no-argument constructor and invoke a method by reflection. Each call switches the
 * thread's context class loader to the jar loader and restores the previous one in a finally
 * block.
 */
package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtCmdLoader {
	protected static Logger log = LoggerFactory.getLogger(ExtCmdLoader.class);
	
	/**
	 * Resolves to the lib folder under the working directory, with backslashes turned into
	 * slashes, so each JAR_PATHS entry appends cleanly.
	 */
	private static final String DEFAULT_PATH = (System.getProperty("user.dir").concat("/lib/").replace("\\", "/"));
	
	private static final String[] JAR_PATHS = {
		    "elbelor_extcmd-0.0.0.1.jar",
		    "dcm4che-core-5.26.0.jar",
		    "dcm4che-image-5.26.0.jar",
		    "dcm4che-imageio-5.26.0.jar",
		    "dcm4che-imageio-rle-5.26.0.jar",
		    "dcm4che-imageio-opencv-5.26.0.jar",
		    "weasis-core-img-4.5.5.jar",
		    "slf4j-api-1.7.36.jar",
		    "logback-core-1.2.11.jar",
		    "logback-classic-1.2.11.jar",
		    "opencv_java.dll"
	};
	
	private static ClassLoader jarLoader = null;
	private static ExtCmdLoader loader = null;

	/**
	 * The first call creates both the instance and the shared jar loader; later calls return them
	 * unchanged.
	 */
	public static ExtCmdLoader getInstance() {
		if(loader ==  null)
		{
			loader = new ExtCmdLoader();
			loadJarFiles();
		}
		
		return loader;
	}
	
	private static ClassLoader loadJarFiles() {
		if(jarLoader == null)
		{
			URL[] urls = new URL[JAR_PATHS.length];
		    for (int n = 0; n < JAR_PATHS.length; n++) {
		        try {
		        	urls[n] = new File(DEFAULT_PATH + JAR_PATHS[n]).toURI().toURL();
		        } catch (MalformedURLException e) {
		        	// A malformed entry is only logged, which leaves its slot in the URL array
		        	// null.
		        	log.trace("loadJarFiles : " + e.getMessage());
		            e.printStackTrace();
		        }
		    }
		    // A null parent delegates only to the bootstrap loader, so these classes come from the
		    // listed jars rather than from the application class path.
		    jarLoader = new URLClassLoader(urls, null);
		}
		
		return jarLoader;
	}
	
	public Boolean initalize() {
		boolean bResultOK = true;
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		
		Thread.currentThread().setContextClassLoader(jarLoader);
		
		String mainClass = "elbelor.ext.dcmload";
		String functionInvoke = "initalize";
		
		Method m;

		try {
			Class<?> cls = Class.forName(mainClass, true, Thread.currentThread().getContextClassLoader());
			Constructor<?> constructor = cls.getConstructor();
			m = cls.getDeclaredMethod(functionInvoke);
			Object clsObj = constructor.newInstance();
			
			m.invoke(clsObj);
		} catch (Exception e) {
			log.trace("initalize : " + e.getMessage());
			e.printStackTrace();
			// Any failure, including one thrown inside the invoked method, is reported as false
			// instead of an exception.
			bResultOK = false;
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
		
		return bResultOK;
	}
	
	public List<DicomImage> loadImgs(File dcmf, DcmDataSet ds) {
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		
		Thread.currentThread().setContextClassLoader(jarLoader);
		
		String mainClass = "elbelor.ext.dcmload";
		String functionInvoke = "loadImgs";
		Method m;
		Object resultObj = null;
		
		try {
			Class<?> cls = Class.forName(mainClass, true, Thread.currentThread().getContextClassLoader());
			Constructor<?> constructor = cls.getConstructor();
			m = cls.getDeclaredMethod(functionInvoke, File.class);
			Object clsObj = constructor.newInstance();
			
			resultObj = m.invoke(clsObj, dcmf);
			
			// A data set is read from the file only when the caller passes none; if DcmVtkLib
			// reports the file invalid, the images are wrapped with a null data set.
			if(ds == null)
			{
				DcmVtkLib dcmVtk = new DcmVtkLib();
				dcmVtk.setFile(dcmf);
				
				if(dcmVtk.isValid())
					ds = dcmVtk.loadDataSet();
			}
			
			if(resultObj != null)
			{
				Thread.currentThread().setContextClassLoader(originalClassLoader);
				List<BufferedImage> resultTemp = (List<BufferedImage>) resultObj;
				// An empty list is reported as null, the same as no result, so callers never
				// receive an empty list.
				if (resultTemp.isEmpty())
					return null;

				List<DicomImage> result = new ArrayList<DicomImage>(); 
				for(BufferedImage bi : resultTemp)
				{
					// Every image from one file shares the same data set and absolute path.
					result.add(new DicomImage(bi, ds, dcmf.getAbsolutePath().toString()));
				}
				
				return result;
			}
			else
			{
				return null;
			}
		} catch (Exception e) {
			log.trace("loadImgs : " + e.getMessage());
			e.printStackTrace();
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
		
		return null;
	}
}
