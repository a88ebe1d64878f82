/*
 * Builds, for a given file type name, the list of view components that describe how that kind of
 * file is shown: descriptions, detail fields, sub-item lists and comments. The static getInstance
 * factory matches the type string, appends components in a fixed order through the private create
 * helpers, and then records the type; an unmatched type throws instead. Labels come from the
 * supplied dictionary. The component list is mutable and shared with callers through
 * getComponents.
 */
package com.beldevex.files.views;

import com.beldevex.files.views.components.CommentsComponent;
import com.beldevex.files.views.components.DescriptionComponent;
import com.beldevex.files.views.components.DetailsComponent;
import com.beldevex.files.views.components.DetailsComponentItem;
import com.beldevex.files.views.components.SubItemsComponent;
import com.beldevex.files.views.components.SubItemsComponentMode;
import com.beldevex.files.views.components.SubItemsFlatListColumn;
import com.beldevex.files.views.components.core.FileViewComponent;
import com.beldevex.misc.IGetString;

import java.util.ArrayList;
import java.util.List;

public class FileViewDescriptor {
	
	/**
	 * Set by getInstance only after a type has matched, so a descriptor returned by the factory
	 * always holds one of the known type names.
	 */
	String m_fileType;
	
	/**
	 * Components in the order they were appended; getInstance fills it through getComponents,
	 * which hands back this same list.
	 */
	List<FileViewComponent> m_components = new ArrayList<FileViewComponent>();
	
	/**
	 * Not public, so code outside the package and subclasses gets instances from getInstance; a
	 * descriptor made here starts with an empty component list and no file type.
	 */
	protected FileViewDescriptor() {
	}
	
	/**
	 * Returns the live list, not a copy, so adding to it changes this descriptor.
	 */
	public List<FileViewComponent> getComponents() {
		return m_components;
	}

	/**
	 * Replaces the list reference, so later changes to the passed list show through here.
	 */
	public void setComponents(List<FileViewComponent> components) {
		this.m_components = components;
	}
	/**
	 * Defaults the sub-items' item type to the issue type; the milestones and requirements
	 * branches call the two-argument form to use their own child type.
	 */
	private static SubItemsComponent createSubIssues(String label) {
		return createSubIssues(label, "com.beldevex.server.plugins.kernel.files.FTIssue");
	}
	
	/**
	 * Flat list of child items with eight columns, kept in the order added; itemType becomes the
	 * component's default item type.
	 */
	private static SubItemsComponent createSubIssues(String label, String itemType) {
		SubItemsComponent sic = new SubItemsComponent();
		sic.setMode(SubItemsComponentMode.FLAT_LIST);
		sic.setSubItemsLabel(label);
		sic.setDefaultItemType(itemType);
		sic.addFlatListColumn(new SubItemsFlatListColumn("severity"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("actor_state"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("name"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("issue_subtype_name"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("assignee_name"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("follow_up_name"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("modified"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("due_datetime"));
		return sic;
	}	

	
	/**
	 * Uses ISSUES_OVERVIEW mode and sets no default item type. It keeps eight columns, putting
	 * filetype and path in place of issue_subtype_name and follow_up_name.
	 */
	private static SubItemsComponent createSubIssuesOverview(String label) {
		SubItemsComponent sic = new SubItemsComponent();
		sic.setMode(SubItemsComponentMode.ISSUES_OVERVIEW);
		sic.setSubItemsLabel(label);
		sic.addFlatListColumn(new SubItemsFlatListColumn("filetype"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("severity"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("actor_state"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("name"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("path"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("assignee_name"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("modified"));
		sic.addFlatListColumn(new SubItemsFlatListColumn("due_datetime"));
		return sic;
	}	
	
	private static DescriptionComponent createDescription(String label) {
		DescriptionComponent desc = new DescriptionComponent();
		desc.setDescriptionLabel(label);
		return desc;
	}
	
	/**
	 * Four items, used by the issues, project, milestone, milestones and requirements branches.
	 */
	private static DetailsComponent createShortDetails() {
		DetailsComponent det = new DetailsComponent();
		det.addItem(DetailsComponentItem.START_DATE);
		det.addItem(DetailsComponentItem.DUE_DATE);
		det.addItem(DetailsComponentItem.RESPONSIBLE);
		det.addItem(DetailsComponentItem.STATE);
		return det;
	}

	/**
	 * Adds all ten DetailsComponentItem constants; used for single issues and requirements.
	 */
	private static DetailsComponent createFullDetails() {
		DetailsComponent det = new DetailsComponent();
		det.addItem(DetailsComponentItem.NAME);
		det.addItem(DetailsComponentItem.SUBTYPE);
		det.addItem(DetailsComponentItem.SEVERITY);
		det.addItem(DetailsComponentItem.START_DATE);
		det.addItem(DetailsComponentItem.DUE_DATE);
		det.addItem(DetailsComponentItem.ASSIGNEE);
		det.addItem(DetailsComponentItem.RESPONSIBLE);
		det.addItem(DetailsComponentItem.STATE);
		det.addItem(DetailsComponentItem.RESULT);
		det.addItem(DetailsComponentItem.STAGE);
		return det;
	}

	private static CommentsComponent createComments(String commentsLabel) {
		CommentsComponent c = new CommentsComponent();
		c.setCommentsLabel(commentsLabel);
		return c;
	}

	/**
	 * Matches fileType by exact, case-sensitive string comparison against each known type, so a
	 * null fileType matches nothing and reaches the exception. The dictionary is asked for every
	 * label except in the wiki branch. For example, FTIssue yields four components: a description,
	 * ten-item details, a Subtasks flat list of FTIssue items and comments.
	 */
	public static FileViewDescriptor getInstance(String fileType, IGetString dictionary){
		FileViewDescriptor d = new FileViewDescriptor();
		
		if ("com.beldevex.server.plugins.kernel.files.FTFolder".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));
		} else if ("com.beldevex.server.plugins.kernel.files.FTWiki".equals(fileType)) 
		{
			// No label is set here, so getDescriptionLabel returns null for wikis.
			d.getComponents().add(new DescriptionComponent());
		} else if ("com.beldevex.server.plugins.kernel.files.FTForum".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
			
			// Built inline rather than through createSubIssues: topics get only three columns and
			// the FTTopic default item type.
			SubItemsComponent sic = new SubItemsComponent();
			sic.setSubItemsLabel(dictionary.getString("Topics"));
			sic.setMode(SubItemsComponentMode.FLAT_LIST);
			sic.setDefaultItemType("com.beldevex.server.plugins.kernel.files.FTTopic");
			sic.addFlatListColumn(new SubItemsFlatListColumn("name"));
			sic.addFlatListColumn(new SubItemsFlatListColumn("created"));
			sic.addFlatListColumn(new SubItemsFlatListColumn("modified"));
			d.getComponents().add(sic);
		} else if ("com.beldevex.server.plugins.kernel.files.FTTopic".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
			d.getComponents().add(createComments(dictionary.getString("Comments")));
		} else if ("com.beldevex.server.plugins.kernel.files.FTIssue".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
			d.getComponents().add(createFullDetails());
			d.getComponents().add(createSubIssues(dictionary.getString("Subtasks")));
			d.getComponents().add(createComments(dictionary.getString("Comments")));
		} else if ("com.beldevex.server.plugins.kernel.files.FTIssues".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
			d.getComponents().add(createShortDetails());
			d.getComponents().add(createSubIssues(dictionary.getString("Issues")));
		} else if ("com.beldevex.server.plugins.kernel.files.FTProject".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
			d.getComponents().add(createShortDetails());
			// Projects use the overview mode instead of a flat issue list.
			d.getComponents().add(createSubIssuesOverview(dictionary.getString("ProjectOverview")));
		} else if ("com.beldevex.server.plugins.kernel.files.FTMilestone".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
			d.getComponents().add(createShortDetails());
			d.getComponents().add(createSubIssues(dictionary.getString("Issues")));
		} else if ("com.beldevex.server.plugins.kernel.files.FTMilestones".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
			d.getComponents().add(createShortDetails());
			// Passes the child type so the list's default item type is a milestone rather than an
			// issue.
			d.getComponents().add(createSubIssues(dictionary.getString("Issues"), "com.beldevex.server.plugins.kernel.files.FTMilestone"));
		} else if ("com.beldevex.server.plugins.kernel.files.FTRequirement".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
			d.getComponents().add(createFullDetails());
			d.getComponents().add(createSubIssues(dictionary.getString("Subtasks")));
			d.getComponents().add(createComments(dictionary.getString("Comments")));
		} else if ("com.beldevex.server.plugins.kernel.files.FTRequirements".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
			d.getComponents().add(createShortDetails());
			d.getComponents().add(createSubIssues(dictionary.getString("Issues"), "com.beldevex.server.plugins.kernel.files.FTRequirement"));
		} else if ("com.beldevex.server.plugins.kernel.files.FTDocumentation".equals(fileType)) 
		{
			d.getComponents().add(createDescription(dictionary.getString("Description")));			
		} else {
			// Any unmatched type ends here with an unchecked exception; string concatenation shows
			// a null type as the text null.
			throw new RuntimeException("FileViewDescriptor not found for " + fileType);
		}
		d.m_fileType = fileType;
		return d;
	}
	
}
