/*
 * Column definitions for default settings of a file: view and dashboard flags, a view name, a
 * notify value, a reference to another file, and calendar identifiers with colors.
 */
package com.beldevex.server.plugins.kernel.tables;

/** Default properties of a file.
*/
public class TFileDefaults extends TBase {
	public static final FieldDef default_view = FieldDef.createScalarField("default_view", FieldDef.ColumnType.SMALLINT, false);
	public static final FieldDef show_dashboard = FieldDef.createScalarField("show_dashboard", FieldDef.ColumnType.SMALLINT, false);
	/**
	 * The view name is limited to 255 characters, the same width as the calendar id below.
	 */
	public static final FieldDef default_view_name = FieldDef.createStringField("default_view_name", FieldDef.ColumnType.NVARCHAR, 255, false, null);
	public static final FieldDef always_notify = FieldDef.createScalarField("always_notify", FieldDef.ColumnType.INT, false);
	/**
	 * Built with TFile.createRefField, like the other columns that point at a file row.
	 */
	public static final FieldDef redirect_id = TFile.createRefField("redirect_id");

	public static final FieldDef calendar_gapi_id = FieldDef.createStringField("calendar_gapi_id", FieldDef.ColumnType.NVARCHAR, 255, false, null);
	/**
	 * Both calendar color ids are limited to 16 characters.
	 */
	public static final FieldDef calendar_color_start_id = FieldDef.createStringField("calendar_color_start_id", FieldDef.ColumnType.NVARCHAR, 16, false, null);
	public static final FieldDef calendar_color_due_id = FieldDef.createStringField("calendar_color_due_id", FieldDef.ColumnType.NVARCHAR, 16, false, null);
}
