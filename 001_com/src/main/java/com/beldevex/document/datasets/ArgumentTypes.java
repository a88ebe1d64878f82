/*
 * String tags naming the kind of filter argument a dataset field takes; the metadata classes pass
 * them to setArgType.
 */
package com.beldevex.document.datasets;

public class ArgumentTypes {
	public static String DATE = "Date"; 
	public static String NUMBER = "Number"; 
	public static String STRING = "String"; 
	public static String FILETYPE = "FileType";	
	public static String STATE = "FileState";
	public static String STAGE = "FileStage";
	public static String PRIORITY = "FilePriority";
	public static String TEAMMEMBER = "TeamMember";
}
