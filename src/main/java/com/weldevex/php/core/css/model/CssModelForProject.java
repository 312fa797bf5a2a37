package com.weldevex.php.core.css.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * CSS model of one project
 * 
 */
public class CssModelForProject {

	private IProject project;
	private List<CssStyleRule> styleRules = new ArrayList<CssStyleRule>();

	/**
	 * @param project project of the model
	 */
	public CssModelForProject(IProject project) {
		this.project = project;
	}

	/**
	 * @return project of the model
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * Add style rules to the model
	 * @param styles
	 */
	public synchronized void addNewStyles(List<CssStyleRule> styles) {
		// Duplicates are kept, so adding the same rule twice lists it twice.
		styleRules.addAll(styles);
	}

	/**
	 * @param copy true for a copy that may be iterated while the model changes
	 * @return all style rules of the model
	 */
	public synchronized List<CssStyleRule> getAllStyleRules(boolean copy) {
		// Without a copy the live list is returned. Iterating it outside this lock while
		// addNewStyles runs can throw ConcurrentModificationException.
		return copy ? new ArrayList<CssStyleRule>(styleRules) : styleRules;
	}

}
