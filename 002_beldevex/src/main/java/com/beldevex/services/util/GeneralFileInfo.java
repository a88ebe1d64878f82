/*
 * Plain holder for a file's parent id, project id and type, each null until set.
 */
package com.beldevex.services.util;

public class GeneralFileInfo {
	public Long parentId = null;
	public Long projectId = null;
	public String filetype = null;

}
