/*
 * Integration tests of CssCacheManager in a workspace project named css, created before each test
 * and deleted after it. They check that rules are grouped by container file, and that a model
 * written to .cache/.cssDataModel in the project folder reads back into a fresh model. Other tests
 * check that clearing removes the file, that a hand-written cache holding a class other than the
 * expected ones throws InvalidClassException, and that a cache with another version reads as false
 * with one warning.
 */
package com.weldevex.php.core.css.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.weldevex.php.core.CoreMessages;

/**
 * Tests of CssCacheManager in the workspace of the test runtime
 */
public class CssCacheManagerIT {

	private IProject project;
	private CssCacheManager manager = CssCacheManager.getInstance();

	@Before
	public void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("css"); //$NON-NLS-1$
		project.create(null);
		project.open(null);
	}

	@After
	public void deleteProject() throws Exception {
		// Forced delete with contents also removes the cache file on disk, so each test starts
		// without one.
		project.delete(true, true, null);
	}

	private IFile cssFile(String name) throws Exception {
		IFile file = project.getFile(name);
		// The file only has to exist in the workspace; the tests build their rules directly
		// instead of parsing this text.
		file.create(new ByteArrayInputStream("h1 {}".getBytes()), true, null); //$NON-NLS-1$
		return file;
	}

	private File cacheFile() {
		return new File(project.getLocation().toFile(), ".cache/.cssDataModel"); //$NON-NLS-1$
	}

	private static List<String> rules(List<CssStyleRule> styles) {
		List<String> result = new ArrayList<String>();
		for (CssStyleRule style : styles) {
			// Each rule becomes "full path, space, selector", e.g. "/css/a.css h1", and sorting
			// makes comparisons independent of the order rules come back in.
			result.add(style.getContainerFile().getFullPath() + " " + style.getSelector()); //$NON-NLS-1$
		}
		Collections.sort(result);
		return result;
	}

	@Test
	public void modelRoundTripsThroughTheCache() throws Exception {
		IFile a = cssFile("a.css"); //$NON-NLS-1$
		IFile b = cssFile("b.css"); //$NON-NLS-1$
		CssModelForProject model = new CssModelForProject(project);
		model.addNewStyles(Arrays.asList(new CssStyleRule("h1", a), new CssStyleRule("p", b), new CssStyleRule(".x", a))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		HashMap<IFile, ArrayList<CssStyleRule>> map = CssCacheManager.createFileToStyleMap(model);
		assertEquals(2, map.size());
		// a.css holds h1 and .x; after sorting ".x" comes first, since '.' sorts before 'h'.
		assertEquals(Arrays.asList("/css/a.css .x", "/css/a.css h1"), rules(map.get(a))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("/css/b.css p"), rules(map.get(b))); //$NON-NLS-1$

		assertTrue(manager.writeCssCacheForProject(model));
		assertTrue(cacheFile().isFile());
		CssModelForProject restored = new CssModelForProject(project);
		assertTrue(manager.readCssCacheForProjectModel(restored));
		// containerFile is transient in CssStyleRule, so this passes only if the read sets each
		// restored rule's file again; with a null file, rules() would throw NullPointerException.
		assertEquals(rules(model.getAllStyleRules(false)), rules(restored.getAllStyleRules(false)));
	}

	@Test
	public void clearedCacheIsNotRead() throws Exception {
		CssModelForProject model = new CssModelForProject(project);
		// With no cache file written yet, the read returns false.
		assertFalse(manager.readCssCacheForProjectModel(model));
		model.addNewStyles(Arrays.asList(new CssStyleRule("h1", cssFile("a.css")))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(manager.writeCssCacheForProject(model));
		manager.clearCacheForProjectModel(model);
		assertFalse(cacheFile().exists());
		assertFalse(manager.readCssCacheForProjectModel(model));
	}

	private void writeCache(Object version) throws Exception {
		cacheFile().getParentFile().mkdirs();
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(cacheFile()));
		os.writeObject(version);
		// The file holds only the given version object followed by the int 0.
		os.writeInt(0);
		os.close();
	}

	@Test(expected = InvalidClassException.class)
	public void cacheHoldingOtherClassesIsNotDeserialized() throws Exception {
		// A Date stored where the version belongs must be refused during deserialization.
		writeCache(new Date());
		manager.readCssCacheForProjectModel(new CssModelForProject(project));
	}

	@Test
	public void cacheOfAnotherVersionIsRefusedWithAWarning() throws Exception {
		// A stored version that differs from the current one.
		writeCache("0.9"); //$NON-NLS-1$
		final List<IStatus> logged = Collections.synchronizedList(new ArrayList<IStatus>());
		ILogListener listener = new ILogListener() {
			public void logging(IStatus status, String plugin) {
				logged.add(status);
			}
		};
		// The listener is attached only around the read, so only statuses logged by that read are
		// captured, and removing it in finally keeps it from outliving the test.
		Platform.addLogListener(listener);
		try {
			assertFalse(manager.readCssCacheForProjectModel(new CssModelForProject(project)));
		} finally {
			Platform.removeLogListener(listener);
		}
		assertEquals(1, logged.size());
		assertEquals(IStatus.WARNING, logged.get(0).getSeverity());
		// The warning text must be the localized message from CoreMessages.
		assertEquals(CoreMessages.CssCacheManager_incompatibleCacheVersion, logged.get(0).getMessage());
	}

}
