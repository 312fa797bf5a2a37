package com.weldevex.php.core.css.model;

import com.weldevex.php.core.CoreMessages;
import com.weldevex.php.core.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * Keeps one cache file per project at .cache/.cssDataModel. The file holds, in order: the version
 * string, the number of files, then for each file its workspace path, its rule count and its
 * rules. readCssCacheForProjectModel must read in exactly this order.
 */
public class CssCacheManager {

	private final static String DATA_MODEL_FILE_NAME = ".cssDataModel"; //$NON-NLS-1$
	private final static String CACHE_DIR_NAME = ".cache";//$NON-NLS-1$
	private final static String CSS_CACHE_VERSION = "1.0";//$NON-NLS-1$

	private static CssCacheManager instance;

	private CssCacheManager() {

	}
	
	public static synchronized CssCacheManager getInstance() {
		if (instance == null) {
			instance = new CssCacheManager();
		}
		return instance;
	}
	
	/**
	 * Save the CSS datamodel to cache
	 * @param model
	 * @return true if the cache was written, false otherwise
	 * @throws IOException
	 */
	public boolean writeCssCacheForProject(CssModelForProject model) throws IOException {

		HashMap<IFile, ArrayList<CssStyleRule>> modelForCache = createFileToStyleMap(model);
		
		File cacheFile = new File(getCacheDir(model.getProject()),
				DATA_MODEL_FILE_NAME);
		
		ObjectOutputStream os = null;
		
		try {
			os = new ObjectOutputStream(new FileOutputStream(cacheFile));

			Set<IFile> files = modelForCache.keySet();
			
			// write cache version 
			os.writeObject(CSS_CACHE_VERSION);
			
			// total size (number of files that contain any styles)
			os.writeInt(files.size());		
			
			// unwind the map
			writeCssStyles(modelForCache, os, files);
		
			os.flush();
			
		} catch (IOException ioe) {
			// On a write error the exception is logged and false is returned; the partly written
			// file stays on disk.
			Logger.logException(ioe);
			return false;
		} finally {
			if (os != null) {
				os.close();
			}
		}
		
		return true;
	}

	/**
	 * Write all styles to ObjectOutputStream
	 * 
	 * @param modelForCache
	 * @param os
	 * @param files
	 * @throws IOException
	 */
	private void writeCssStyles(
			HashMap<IFile, ArrayList<CssStyleRule>> modelForCache,
			ObjectOutputStream os, Set<IFile> files) throws IOException {
		for (IFile cssFile : files) {		 
		
			// container file entry
			os.writeObject(cssFile.getFullPath().toString());
			
			// This is never null, because files are the map's own keys.
			ArrayList<CssStyleRule> styles = modelForCache.get(cssFile);			
			
			// number of styles in the containing file
			os.writeInt(styles.size());
			
			Iterator<CssStyleRule> iter = styles.iterator();
			while (iter.hasNext()) {
				os.writeObject(iter.next());
			}
			
		}
	}
	
	/**
	 * Attempt to initialize the css model data model from cache
	 * @return true if new css data model was read from cache, false otherwise
	 */
	public boolean readCssCacheForProjectModel(CssModelForProject cssModel) throws IOException {
		
		File cacheFile = new File(getCacheDir(cssModel.getProject()),
				DATA_MODEL_FILE_NAME);
		
		// nothing for now in cache;
		if (!cacheFile.exists()) {
			return false;
		}
		
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(new FileInputStream(cacheFile));
			// the cache holds only strings and style rules
			is.setObjectInputFilter(ObjectInputFilter.Config.createFilter(CssStyleRule.class.getName() + ";!*")); //$NON-NLS-1$
			
			// ignore for now cache version - just log invalidation message, it will get recreated
			String version = (String) is.readObject();
			// A version mismatch returns false before anything else is read, and the stale file
			// stays until the next write replaces it.
			if (!CSS_CACHE_VERSION.equals(version)) {
				Logger.log(IStatus.WARNING,
						CoreMessages.CssCacheManager_incompatibleCacheVersion);
				return false;
			}
			
			List<CssStyleRule> stylesFromCache = new ArrayList<CssStyleRule>();
			
			// A count of 0 adds no styles, yet the method still returns true.
			int numberOfCssFiles = is.readInt();
			
			for (int i=0; i<numberOfCssFiles; i++) {
				readCssStyles(stylesFromCache, is);
			}
			
			if (stylesFromCache != null && stylesFromCache.size() > 0) {
				cssModel.addNewStyles(stylesFromCache);
			}
			
			return true;
			
		} catch (ClassNotFoundException cnfe) {
			// Only ClassNotFoundException is turned into false. An IOException, including a class
			// rejected by the input filter, goes on to the caller.
			Logger.logException(cnfe);
			return false;
		} 
		finally {
			if (is != null) {
				is.close();
			}
		}
	}
	
	/**
	 * Utility method for repetitive reading pattern
	 * @param result
	 * @param is
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readCssStyles(List<CssStyleRule> result, ObjectInputStream is) throws IOException, ClassNotFoundException {
		String fileName = (String) is.readObject();
		// Each rule gets its container file back from the path stored ahead of that file's rules.
		IFile cssFileFromCache = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(fileName));

		int numOfStyles = is.readInt();

		for (int i=0; i<numOfStyles; i++) {
			CssStyleRule styleRule = (CssStyleRule) is.readObject();
			styleRule.setContainerFile(cssFileFromCache);
			result.add(styleRule);
		}
	}
	
	/**
	 * Gets cache directory location for the specified project
	 */
	private File getCacheDir(IProject project) {
		// The .cache directory is created on first use, so reading or clearing may also create it.
		File path = project.getLocation().toFile();
		File file = new File(path, CACHE_DIR_NAME);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	public void clearCacheForProjectModel(CssModelForProject cssModel) {
		File cacheFile = new File(getCacheDir(cssModel.getProject()),
				DATA_MODEL_FILE_NAME);
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
	}

	/**
	 * Create map from file to style rules contained in it
	 * @param cssModel
	 * @return map from container file to its style rules
	 */
	public static HashMap<IFile, ArrayList<CssStyleRule>> createFileToStyleMap(CssModelForProject cssModel) {
		
		// re-map existing graph of data from file to styles
		HashMap<IFile, ArrayList<CssStyleRule>> result = new HashMap<IFile, ArrayList<CssStyleRule>>();
		
		Iterator<CssStyleRule> iter = cssModel.getAllStyleRules(true).iterator();
		
		while (iter.hasNext()) {
			
			CssStyleRule currentStyle = iter.next();		
			// Rules are grouped by container file, and the first rule of a file starts its list. A
			// file with no rules gets no entry, so the written count covers only files that have
			// styles.
			ArrayList<CssStyleRule> styleListForFile = result.get(currentStyle.getContainerFile());
			
			if (styleListForFile == null) {
				ArrayList<CssStyleRule> listToMap = new ArrayList<CssStyleRule>();
				listToMap.add(currentStyle);
				result.put(currentStyle.getContainerFile(), listToMap);
				continue;
			}
			
			styleListForFile.add(currentStyle);
		}
		return result;
	}
	
}
