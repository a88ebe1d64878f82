/*
 * Declares one file-reference column, attachment_data, built by TFile.createRefField.
 */
package com.beldevex.server.plugins.kernel.tables;

import com.beldevex.db.ddl.TableDef;

public class TAttachment extends TableDef {
	public static final FieldDef attachment_data = TFile.createRefField("attachment_data");
}
