/*
 * Serves a fixed table of ten sample records, stored column by column: each private array holds
 * one column's DataField values, and index r in every array belongs to the same record.
 * getData(field, row) maps a column name to its array and returns that row's element. Time columns
 * are computed from the clock when an instance is built, so their values move with construction
 * time while the gaps between them stay fixed. Several id column names share the id array.
 */
package com.beldevex.common.testdata;

import com.beldevex.commands.DataField;

import java.util.Date;

public class TestData {
	
	/**
	 * Row count for callers to loop to; each array below is written with exactly this many
	 * entries, but nothing checks that they match, so a new row must be added to every array.
	 */
	public static final int SIZE = 10;
	
	/**
	 * Row r holds the text of 1001 + r as an INT field, so row 0 is "1001" and row 9 is "1010".
	 */
	private DataField m_ids [] = new DataField[]{
			new DataField("1001", DataField.Type.INT),
			new DataField("1002", DataField.Type.INT),
			new DataField("1003", DataField.Type.INT),
			new DataField("1004", DataField.Type.INT),
			new DataField("1005", DataField.Type.INT),
			new DataField("1006", DataField.Type.INT),
			new DataField("1007", DataField.Type.INT),
			new DataField("1008", DataField.Type.INT),
			new DataField("1009", DataField.Type.INT),
			new DataField("1010", DataField.Type.INT)
	};
	/**
	 * Row r holds 2001 + r, a range that does not overlap m_ids, so no parent value here equals
	 * any id in this table.
	 */
	private DataField m_parentIds [] = new DataField[]{
			new DataField("2001", DataField.Type.INT),
			new DataField("2002", DataField.Type.INT),
			new DataField("2003", DataField.Type.INT),
			new DataField("2004", DataField.Type.INT),
			new DataField("2005", DataField.Type.INT),
			new DataField("2006", DataField.Type.INT),
			new DataField("2007", DataField.Type.INT),
			new DataField("2008", DataField.Type.INT),
			new DataField("2009", DataField.Type.INT),
			new DataField("2010", DataField.Type.INT)
	}; 
	/**
	 * Not ascending by row: sorting on this column gives row 5 (98) and row 4 (99) first, then
	 * rows 0 and 9 tied at 100, then rows 1, 2, 3, 6, 7 and 8.
	 */
	private DataField m_ordnos [] = new DataField[]{
			new DataField("100", DataField.Type.LONG),
			new DataField("101", DataField.Type.LONG),
			new DataField("102", DataField.Type.LONG),
			new DataField("103", DataField.Type.LONG),
			new DataField("99", DataField.Type.LONG),
			new DataField("98", DataField.Type.LONG),
			new DataField("104", DataField.Type.LONG),
			new DataField("105", DataField.Type.LONG),
			new DataField("106", DataField.Type.LONG),
			new DataField("100", DataField.Type.LONG)
	};
	
	/**
	 * Every row holds "1" except row 4, which holds "0".
	 */
	private DataField m_isActive [] = new DataField[]{
			new DataField("1", DataField.Type.LONG),
			new DataField("1", DataField.Type.LONG),
			new DataField("1", DataField.Type.LONG),
			new DataField("1", DataField.Type.LONG),
			new DataField("0", DataField.Type.LONG),
			new DataField("1", DataField.Type.LONG),
			new DataField("1", DataField.Type.LONG),
			new DataField("1", DataField.Type.LONG),
			new DataField("1", DataField.Type.LONG),
			new DataField("1", DataField.Type.LONG)
	}; 
	
	/**
	 * String.valueOf turns each int into its decimal text before it is stored; four distinct
	 * values occur, with row 0 the largest at 950 and row 4 the smallest at 150.
	 */
	private DataField m_severities [] = new DataField[]{
			new DataField(String.valueOf(950), DataField.Type.LONG),
			new DataField(String.valueOf(500), DataField.Type.LONG),
			new DataField(String.valueOf(500), DataField.Type.LONG),
			new DataField(String.valueOf(800), DataField.Type.LONG),
			new DataField(String.valueOf(150), DataField.Type.LONG),
			new DataField(String.valueOf(500), DataField.Type.LONG),
			new DataField(String.valueOf(500), DataField.Type.LONG),
			new DataField(String.valueOf(500), DataField.Type.LONG),
			new DataField(String.valueOf(800), DataField.Type.LONG),
			new DataField(String.valueOf(500), DataField.Type.LONG)
	};
	
	/**
	 * Rows 0 to 7 hold 0; row 8 holds "-1", sign included, and row 9 holds 2.
	 */
	private DataField m_status [] = new DataField[]{
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(-1), DataField.Type.LONG),
			new DataField(String.valueOf(2), DataField.Type.LONG)
	};
	
	/**
	 * Only row 9 is nonzero: Date.getTime gives milliseconds since the epoch, so subtracting
	 * 100000 places it 100 seconds before this instance was built.
	 */
	private DataField m_closed [] = new DataField[]{
			new DataField("0", DataField.Type.LONG),
			new DataField("0", DataField.Type.LONG),
			new DataField("0", DataField.Type.LONG),
			new DataField("0", DataField.Type.LONG),
			new DataField("0", DataField.Type.LONG),
			new DataField("0", DataField.Type.LONG),
			new DataField("0", DataField.Type.LONG),
			new DataField("0", DataField.Type.LONG),
			new DataField("0", DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 100000), DataField.Type.LONG)
	};
	
	/**
	 * Values range over 0 to 3; row 7 alone holds 0 and row 3 alone holds 1, while rows 2 and 6
	 * hold 3.
	 */
	private DataField m_actorStates [] = new DataField[]{
			new DataField(String.valueOf(2), DataField.Type.LONG),
			new DataField(String.valueOf(2), DataField.Type.LONG),
			new DataField(String.valueOf(3), DataField.Type.LONG),
			new DataField(String.valueOf(1), DataField.Type.LONG),
			new DataField(String.valueOf(2), DataField.Type.LONG),
			new DataField(String.valueOf(2), DataField.Type.LONG),
			new DataField(String.valueOf(3), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(2), DataField.Type.LONG),
			new DataField(String.valueOf(2), DataField.Type.LONG)
	};
	
	/**
	 * Nonzero only in row 3 (400) and row 6 (100).
	 */
	private DataField m_secretLevel [] = new DataField[]{
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(400), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(100), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG)
	};
	
	/**
	 * Built with the one-argument constructor, so no type is passed; rows 0, 1 and 5 hold the text
	 * ending in FTRequirement and the other rows the text ending in FTIssue.
	 */
	private DataField m_fileTypes [] = new DataField[]{
			new DataField("com.beldevex.server.plugins.kernel.files.FTRequirement"),
			new DataField("com.beldevex.server.plugins.kernel.files.FTRequirement"),
			new DataField("com.beldevex.server.plugins.kernel.files.FTIssue"),
			new DataField("com.beldevex.server.plugins.kernel.files.FTIssue"),
			new DataField("com.beldevex.server.plugins.kernel.files.FTIssue"),
			new DataField("com.beldevex.server.plugins.kernel.files.FTRequirement"),
			new DataField("com.beldevex.server.plugins.kernel.files.FTIssue"),
			new DataField("com.beldevex.server.plugins.kernel.files.FTIssue"),
			new DataField("com.beldevex.server.plugins.kernel.files.FTIssue"),
			new DataField("com.beldevex.server.plugins.kernel.files.FTIssue")
	};
	
	/**
	 * Lines up with m_fileTypes: the three rows carrying the FTRequirement text are exactly the
	 * rows whose names start with "Requirement".
	 */
	private DataField m_names [] = new DataField[]{
			new DataField("Requirement #1"),
			new DataField("Requirement #2"),
			new DataField("Issue A"),
			new DataField("Issue B"),
			new DataField("Issue C"),
			new DataField("Requirement #3"),
			new DataField("Issue D"),
			new DataField("Issue E"),
			new DataField("Issue F"),
			new DataField("Issue G")
	};
	
	/**
	 * Rows 0 to 3 share one name and rows 4 to 9 another; getData serves these for milestone_name,
	 * while milestone_id resolves to the row's id instead.
	 */
	private DataField m_milestoneNames [] = new DataField[]{
			new DataField("MS001"),
			new DataField("MS001"),
			new DataField("MS001"),
			new DataField("MS001"),
			new DataField("MS002"),
			new DataField("MS002"),
			new DataField("MS002"),
			new DataField("MS002"),
			new DataField("MS002"),
			new DataField("MS002")
	};
	
	/**
	 * Three distinct values over the ten rows; issue_subtype_id does not read this array but
	 * returns the row's id.
	 */
	private DataField m_subtypeNames [] = new DataField[]{
			new DataField("Feature"),
			new DataField("Feature"),
			new DataField("Feature"),
			new DataField("Feature"),
			new DataField("Bug"),
			new DataField("Feature"),
			new DataField("Bug"),
			new DataField("Feature"),
			new DataField("Support"),
			new DataField("Support")
	};
	
	/**
	 * Empty text in rows 0 to 8; only row 9 has a result name, the same row that has the only
	 * nonzero close time and status 2.
	 */
	private DataField m_resultNames [] = new DataField[]{
			new DataField(""),
			new DataField(""),
			new DataField(""),
			new DataField(""),
			new DataField(""),
			new DataField(""),
			new DataField(""),
			new DataField(""),
			new DataField(""),
			new DataField("Done")
	};	
	
	/**
	 * Paired by row with m_creatorNames; within this pair each id always appears with the same
	 * name, so grouping by id or by name gives the same groups.
	 */
	private DataField m_creatorIds [] = new DataField[] {
			new DataField("2", DataField.Type.INT),
			new DataField("2", DataField.Type.INT),
			new DataField("3", DataField.Type.INT),
			new DataField("2", DataField.Type.INT),
			new DataField("3", DataField.Type.INT),
			new DataField("4", DataField.Type.INT),
			new DataField("3", DataField.Type.INT),
			new DataField("5", DataField.Type.INT),
			new DataField("4", DataField.Type.INT),
			new DataField("2", DataField.Type.INT)
	};
	
	private DataField m_creatorNames [] = new DataField[] {
			new DataField("Steve"),
			new DataField("Steve"),
			new DataField("Mark"),
			new DataField("Steve"),
			new DataField("Mark"),
			new DataField("Daniel"),
			new DataField("Mark"),
			new DataField("Alex"),
			new DataField("Daniel"),
			new DataField("Steve")
	};
	
	/**
	 * Rows 1, 2, 3 and 7 hold empty text rather than a name; there is no assignee id array, as
	 * assignee_id maps to m_ids.
	 */
	private DataField m_assigneeNames [] = new DataField[] {
			new DataField("Steve"),
			new DataField(""),
			new DataField(""),
			new DataField(""),
			new DataField("Mark"),
			new DataField("Steve"),
			new DataField("Mark"),
			new DataField(""),
			new DataField("Daniel"),
			new DataField("Steve")
	};
	
	/**
	 * Empty text in rows 1, 2, 3, 7 and 9; the other five rows hold a name.
	 */
	private DataField m_followUpNames [] = new DataField[] {
			new DataField("Mark"),
			new DataField(""),
			new DataField(""),
			new DataField(""),
			new DataField("Admin"),
			new DataField("Steve"),
			new DataField("Steve"),
			new DataField(""),
			new DataField("Steve"),
			new DataField("")
	};
	
	/**
	 * Paired by row with m_modifierNames; within that pair each id always appears with the same
	 * name.
	 */
	private DataField m_modifierIds [] = new DataField[] {
			new DataField("4", DataField.Type.INT),
			new DataField("2", DataField.Type.INT),
			new DataField("3", DataField.Type.INT),
			new DataField("4", DataField.Type.INT),
			new DataField("4", DataField.Type.INT),
			new DataField("2", DataField.Type.INT),
			new DataField("4", DataField.Type.INT),
			new DataField("3", DataField.Type.INT),
			new DataField("5", DataField.Type.INT),
			new DataField("2")	
	};
	
	private DataField m_modifierNames [] = new DataField[] {
			new DataField("Mark"),
			new DataField("Steve"),
			new DataField("Admin"),
			new DataField("Mark"),
			new DataField("Mark"),
			new DataField("Steve"),
			new DataField("Mark"),
			new DataField("Admin"),
			new DataField("Daniel"),
			new DataField("Steve")
	};
	
	
	/**
	 * The literal "Path1\\Path2" holds one backslash between the two segments at run time; rows 4
	 * to 6 use that two-level path, the rest the single segment.
	 */
	private DataField m_paths [] = new DataField[] {
			new DataField("Path1"),
			new DataField("Path1"),
			new DataField("Path1"),
			new DataField("Path1"),
			new DataField("Path1\\Path2"),
			new DataField("Path1\\Path2"),
			new DataField("Path1\\Path2"),
			new DataField("Path1"),
			new DataField("Path1"),
			new DataField("Path1")
	};
	
	/**
	 * Each entry is construction time minus a per-row offset in milliseconds: row 0 at 10000000 is
	 * about 2.8 hours old, row 9 at 20000000 the oldest and row 7 at 6000000 the newest. Each new
	 * Date reads the clock again, so entries can also differ by a few milliseconds.
	 */
	private DataField m_created [] = new DataField[] {
			new DataField(String.valueOf(new Date().getTime() - 10000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 12000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 14000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 12000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 9500000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 8000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 9000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 6000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 13000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 20000000), DataField.Type.LONG)
	};
	
	/**
	 * Same scheme as m_created with its own offsets; rows 0, 3, 5, 6, 8 and 9 use the same offset
	 * in both arrays.
	 */
	private DataField m_modified [] = new DataField[] {
			new DataField(String.valueOf(new Date().getTime() - 10000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 10000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 12000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 12000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 9000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 8000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 9000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 7000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 13000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 20000000), DataField.Type.LONG)
	};
	
	/**
	 * Rows 0, 3, 5, 8 and 9 hold 0; rows 1, 6 and 7 lie after construction time (by 30000000,
	 * 60000000 and 10000000 ms) and rows 2 and 4 lie 10000000 ms before it.
	 */
	private DataField m_dueDateTime[] = new DataField[] {
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() + 30000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 10000000), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 10000000), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() + 60000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() + 10000000), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG)
	};
	
	/**
	 * Nonzero only in rows 2, 6 and 7, and each of those starts before the same row's due time;
	 * for example, row 6 starts 60000000 ms before construction and is due 60000000 ms after it.
	 */
	private DataField m_startDateTime[] = new DataField[] {
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 30000000), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 60000000), DataField.Type.LONG),
			new DataField(String.valueOf(new Date().getTime() - 60000000), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG),
			new DataField(String.valueOf(0), DataField.Type.LONG)
	};
	
	/**
	 * Compares the name against each column in turn, literal first, so a null name matches nothing
	 * and falls through to a new empty-text DataField, as any unknown name does. The row is not
	 * range-checked: outside 0 to SIZE - 1 the array access throws ArrayIndexOutOfBoundsException.
	 * A matched cell is returned as the stored element itself, the same object on every call.
	 * Example: getData("severity", 3) returns the LONG field holding "800".
	 */
	public DataField getData(String field, int row){
		if("id".equals(field)){
			return m_ids[row];
		} else if("parent_id".equals(field)){
			return m_parentIds[row];
		} else if("filetype".equals(field)){
			return m_fileTypes[row];
		} else if("name".equals(field)){
			return m_names[row];
		} else if("path".equals(field)){
			return m_paths[row];
		} else if("severity".equals(field)){
			return m_severities[row];
		} else if("actor_state".equals(field)){
			return m_actorStates[row];
		} else if("created".equals(field)){
			return m_created[row];
		} else if("modified".equals(field)){
			return m_modified[row];
		} else if("creator".equals(field)){
			return m_creatorIds[row];
		} else if("modifier".equals(field)){
			return m_modifierIds[row];
		} else if("creator_name".equals(field)){
			return m_creatorNames[row];
		} else if("modifier_name".equals(field)){
			return m_modifierNames[row];
		} else if("ordno".equals(field)){
			return m_ordnos[row];
		} else if("is_active".equals(field)){
			return m_isActive[row];
		} else if("status".equals(field)){
			return m_status[row];
		} else if("secret_level".equals(field)){
			return m_secretLevel[row];
		} else if("start_datetime".equals(field)){
			return m_startDateTime[row];
		} else if("due_datetime".equals(field)){
			return m_dueDateTime[row];
		} else if("close_datetime".equals(field)){
			return m_closed[row];
		} else if("result_name".equals(field)){
			return m_resultNames[row];
		} else if("milestone_name".equals(field)){
			return m_milestoneNames[row];
		} else if("issue_subtype_name".equals(field)){
			return m_subtypeNames[row];
		} else if("assignee_name".equals(field)){
			return m_assigneeNames[row];
		} else if("follow_up_name".equals(field)){
			return m_followUpNames[row];
		} else if("result_id".equals(field) ||
					"assignee_id".equals(field) || 	"follow_up_id".equals(field) ||
					"issue_subtype_id".equals(field) || "milestone_id".equals(field)){
			// These five id names all read m_ids, so getData("milestone_id", 2) returns the same
			// object as getData("id", 2), holding "1003".
			return m_ids[row];
		} else return new DataField("");
	}
}
