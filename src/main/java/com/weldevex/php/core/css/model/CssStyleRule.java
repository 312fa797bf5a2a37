package com.weldevex.php.core.css.model;

import java.io.Serializable;

import org.eclipse.core.resources.IFile;

/**
 * One CSS style rule; its container file is not serialized
 * 
 */
public class CssStyleRule implements Serializable {

	/**
	 * A stream written with a different serialVersionUID fails with InvalidClassException. Keep it
	 * in step with changes to the fields.
	 */
	private static final long serialVersionUID = 1L;

	private String selector;
	/**
	 * IFile is not Serializable. After deserialization this field is null until setContainerFile
	 * restores it.
	 */
	private transient IFile containerFile;

	/**
	 * @param selector selector text of the rule
	 * @param containerFile CSS file that holds the rule
	 */
	public CssStyleRule(String selector, IFile containerFile) {
		this.selector = selector;
		this.containerFile = containerFile;
	}

	/**
	 * @return selector text of the rule
	 */
	public String getSelector() {
		return selector;
	}

	/**
	 * @return CSS file that holds the rule
	 */
	public IFile getContainerFile() {
		return containerFile;
	}

	/**
	 * @param containerFile CSS file that holds the rule
	 */
	public void setContainerFile(IFile containerFile) {
		this.containerFile = containerFile;
	}

}
