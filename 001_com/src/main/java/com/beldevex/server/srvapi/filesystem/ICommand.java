package com.beldevex.server.srvapi.filesystem;

/**
 * Generic command for filetype fields table modification 
 *
 */
public interface ICommand {

	/**
	 * Each command applies its change through the table's Control view.
	 */
	void applyToTable(IFiletype.ITable.Control table);
}
