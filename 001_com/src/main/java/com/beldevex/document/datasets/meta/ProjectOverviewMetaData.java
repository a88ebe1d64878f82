/*
 * Describes the fields of a file-outline dataset and how their raw values are shown and filtered.
 * The constructor registers each field with its data type and filter argument type, placing each
 * derived name field right after the id-style field it names as its source. getOutputForField and
 * getAvailableValuesForField both route coded values through a FileFieldsTranslate built on the
 * caller's IGetString, so labels follow its strings. addWhereExprs and addArgs append fixed query
 * conditions and arguments to caller-owned collections, and Tasks overrides the arguments, name
 * and visibility.
 */
package com.beldevex.document.datasets.meta;

import com.beldevex.commands.DataField;
import com.beldevex.document.datasets.ArgumentTypes;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.datasets.FieldDataType;
import com.beldevex.document.datasets.FieldMetadata;
import com.beldevex.files.FileFieldsTranslate;
import com.beldevex.gwtintf.core.GwtNumber;
import com.beldevex.gwtintf.core.GwtString;
import com.beldevex.gwtintf.core.GwtVariant;
import com.beldevex.misc.IGetString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectOverviewMetaData extends DatasetMetadata {

    /**
     * Dataset identifier as a fixed string; Tasks reports its own name instead but returns this
     * same string from getDbDatasetType.
     */
    @Override
    public String getName() {
        return "com.beldevex.server.plugins.kernel.cd.CDOutline";
    }

    /**
     * Null means this class defines no display-name key; Tasks supplies one.
     */
    @Override
    public String getDisplayNameKey() {
        return null;
    }


    /**
     * Fields are registered in this fixed order. The seven built with the five-argument overload
     * (creator_name, modifier_name, result_name, assignee_name, follow_up_name,
     * issue_subtype_name, milestone_name) are flagged virtual, each following the field it names
     * as its source.
     */
    public ProjectOverviewMetaData() {
        addFieldMeta(createFieldMeta("id", FieldDataType.LONG, ArgumentTypes.NUMBER));
        addFieldMeta(createFieldMeta("parent_id", FieldDataType.LONG, ArgumentTypes.NUMBER));
        addFieldMeta(createFieldMeta("filetype", FieldDataType.STRING, ArgumentTypes.FILETYPE));
        addFieldMeta(createFieldMeta("name", FieldDataType.STRING, ArgumentTypes.STRING));
        addFieldMeta(createFieldMeta("path", FieldDataType.STRING, ArgumentTypes.STRING));
        // severity, actor_state, status and secret_level hold integer codes; their labels come
        // from getOutputForField and their choice lists from getAvailableValuesForField.
        addFieldMeta(createFieldMeta("severity", FieldDataType.INTEGER, ArgumentTypes.PRIORITY));
        addFieldMeta(createFieldMeta("actor_state", FieldDataType.INTEGER, ArgumentTypes.STAGE));
        addFieldMeta(createFieldMeta("created", FieldDataType.DATETIME, ArgumentTypes.DATE));
        addFieldMeta(createFieldMeta("modified", FieldDataType.DATETIME, ArgumentTypes.DATE));
        addFieldMeta(createFieldMeta("creator", FieldDataType.STRING, ArgumentTypes.NUMBER));
        addFieldMeta(createFieldMeta("creator_name", FieldDataType.STRING, "com.beldevex.server.plugins.kernel.ff.LFileName", "creator", ArgumentTypes.STRING));
        addFieldMeta(createFieldMeta("modifier", FieldDataType.STRING, ArgumentTypes.NUMBER));
        addFieldMeta(createFieldMeta("modifier_name", FieldDataType.STRING, "com.beldevex.server.plugins.kernel.ff.LFileName", "modifier", ArgumentTypes.STRING));
        addFieldMeta(createFieldMeta("ordno", FieldDataType.INTEGER, ArgumentTypes.NUMBER));
        addFieldMeta(createFieldMeta("is_active", FieldDataType.INTEGER, ArgumentTypes.NUMBER));
        
        addFieldMeta(createFieldMeta("status", FieldDataType.INTEGER, ArgumentTypes.STATE));
        addFieldMeta(createFieldMeta("secret_level", FieldDataType.INTEGER, ArgumentTypes.NUMBER));
        addFieldMeta(createFieldMeta("result_id", FieldDataType.LONG, ArgumentTypes.NUMBER));
        addFieldMeta(createFieldMeta("result_name", FieldDataType.STRING, "com.beldevex.server.plugins.kernel.ff.LFileName", "result_id", ArgumentTypes.STRING));
        addFieldMeta(createFieldMeta("start_datetime", FieldDataType.DATE, ArgumentTypes.DATE));
        addFieldMeta(createFieldMeta("due_datetime", FieldDataType.DATE, ArgumentTypes.DATE));
        addFieldMeta(createFieldMeta("close_datetime", FieldDataType.DATETIME, ArgumentTypes.DATE));
       
        // Both person fields take a TEAMMEMBER filter argument rather than a plain number.
        addFieldMeta(createFieldMeta("assignee_id", FieldDataType.LONG, ArgumentTypes.TEAMMEMBER));
        addFieldMeta(createFieldMeta("assignee_name", FieldDataType.STRING, "com.beldevex.server.plugins.kernel.ff.LFileName", "assignee_id", ArgumentTypes.STRING));
        addFieldMeta(createFieldMeta("follow_up_id", FieldDataType.LONG, ArgumentTypes.TEAMMEMBER));
        addFieldMeta(createFieldMeta("follow_up_name", FieldDataType.STRING, "com.beldevex.server.plugins.kernel.ff.LFileName", "follow_up_id", ArgumentTypes.STRING));
        
        addFieldMeta(createFieldMeta("issue_subtype_id", FieldDataType.LONG, ArgumentTypes.NUMBER));
        addFieldMeta(createFieldMeta("issue_subtype_name", FieldDataType.STRING, "com.beldevex.server.plugins.kernel.ff.LFileName", "issue_subtype_id", ArgumentTypes.STRING));
        addFieldMeta(createFieldMeta("milestone_id", FieldDataType.LONG, ArgumentTypes.NUMBER));
        addFieldMeta(createFieldMeta("milestone_name", FieldDataType.STRING, "com.beldevex.server.plugins.kernel.ff.LFileName", "milestone_id", ArgumentTypes.STRING));
    }

    /**
     * Field of the given type whose filter argument has the given argument type string.
     */
    protected static FieldMetadata createFieldMeta(String name, FieldDataType type, String argType) {
        FieldMetadata meta = new FieldMetadata();
        meta.setName(name);
        meta.setDataType(type);
        meta.setArgType(argType);
        return meta;
    }

    /**
     * Virtual field computed by the field function class over sourceField (e.g. the name of the
     * file whose id sourceField holds); it is not a column of the dataset itself.
     */
    protected static FieldMetadata createFieldMeta(String name, FieldDataType type, String fieldFunctionClass, String sourceField, String argType) {
        FieldMetadata meta = createFieldMeta(name, type, argType);
        // Marked virtual on top of the plain field built by the three-argument form.
        meta.setVirtual(true);
        return meta;
    }

    /**
     * Returns a display string for one field value. A present, non-null value of a coded field is
     * translated to its label, and a present value of any other field yields null. An absent or
     * null value yields the localized EmptyValue text for the five lookup name fields and an empty
     * string for every other field. Example: a status field holding 1 returns stateToString(1).
     */
    public String getOutputForField(FieldMetadata meta, DataField field, String filterValue,IGetString ui) {
    	FileFieldsTranslate ffTranslate = new FileFieldsTranslate(ui);
    	// A missing field object and a field holding a null value both take the else branch.
    	if(null != field && !field.isNull()){
	        if ("severity".equals(meta.getName()))
	            return ffTranslate.severityToString(field.getAsInt());
	        if ("actor_state".equals(meta.getName()))
	            return ffTranslate.actorStateToString(field.getAsInt());
	        // filetype is read as a string code, unlike the integer codes around it.
	        if ("filetype".equals(meta.getName()))
	            return ffTranslate.fileTypeToString(field.getAsString());
	        if ("status".equals(meta.getName()))
	            return ffTranslate.stateToString(field.getAsInt());
	        if ("secret_level".equals(meta.getName()))
	            return ffTranslate.secretLevelToString(field.getAsInt());
	        // Null here, unlike the empty string at the end, which is reached only for absent or
	        // null values of non-lookup fields.
	        return null;
    	}else{
    		if("assignee_name".equals(meta.getName()) || "follow_up_name".equals(meta.getName())
				|| "milestone_name".equals(meta.getName()) || "issue_subtype_name".equals(meta.getName()) 
				|| "result_name".equals(meta.getName()))
    			return ui.getString("EmptyValue");
    	}
        return "";
    }

    /**
     * Builds the selectable codes for a coded field, keyed by the decimal string of each code and
     * mapped to its translated label. LinkedHashMap keeps insertion order, so severity is listed
     * 950, 800, 500, 150 and status -1 through 2. Fields without a fixed list, including filetype,
     * return null.
     */
    public LinkedHashMap<String, String> getAvailableValuesForField(String fieldName,IGetString ui) {
    	FileFieldsTranslate ffTranslate = new FileFieldsTranslate(ui);
        if ("severity".equals(fieldName)) {
            LinkedHashMap<String, String> severity = new LinkedHashMap<String, String>();
            severity.put(String.valueOf(950), ffTranslate.severityToString(950));
            severity.put(String.valueOf(800), ffTranslate.severityToString(800));
            severity.put(String.valueOf(500), ffTranslate.severityToString(500));
            severity.put(String.valueOf(150), ffTranslate.severityToString(150));
            return severity;
        }
        if ("actor_state".equals(fieldName)) {
            LinkedHashMap<String, String> actorState = new LinkedHashMap<String, String>();
            // The order is 0, 3, 2, 1, not numeric, and the map preserves it.
            actorState.put(String.valueOf(0), ffTranslate.actorStateToString(0));
            actorState.put(String.valueOf(3), ffTranslate.actorStateToString(3));
            actorState.put(String.valueOf(2), ffTranslate.actorStateToString(2));
            actorState.put(String.valueOf(1), ffTranslate.actorStateToString(1));
            return actorState;
        }
        if ("status".equals(fieldName)) {
            LinkedHashMap<String, String> status = new LinkedHashMap<String, String>();
            status.put(String.valueOf(-1), ffTranslate.stateToString(-1));
            status.put(String.valueOf(0), ffTranslate.stateToString(0));
            status.put(String.valueOf(1), ffTranslate.stateToString(1));
            status.put(String.valueOf(2), ffTranslate.stateToString(2));
            return status;
        }
        if ("secret_level".equals(fieldName)) {
            LinkedHashMap<String, String> slevel = new LinkedHashMap<String, String>();
            // Secret levels are listed 0, 200, 100, 300, 400 in this order.
            slevel.put(String.valueOf(0), ffTranslate.secretLevelToString(0));
            slevel.put(String.valueOf(200), ffTranslate.secretLevelToString(200));
            slevel.put(String.valueOf(100), ffTranslate.secretLevelToString(100));
            slevel.put(String.valueOf(300), ffTranslate.secretLevelToString(300));
            slevel.put(String.valueOf(400), ffTranslate.secretLevelToString(400));
            return slevel;
        }
        return null;
    }
    
    /**
     * Adds two fixed equality conditions, each with value 1, to the caller's map; an existing
     * entry under either key is replaced.
     */
    public void addWhereExprs(Map<String, GwtVariant> exprs) {
        exprs.put("can_be_assigned", new GwtNumber(new Long(1)));
        exprs.put("is_active", new GwtNumber(new Long(1)));

    }
    
    /**
     * Appends, in order, the string P and the integer 2 to the caller's list; Tasks replaces the
     * first with an auto-mode value.
     */
    public void addArgs(List<GwtVariant> outArgs) {
        outArgs.add(new GwtString("P"));
        outArgs.add(new GwtNumber(new Integer(2)));
    }

    /**
     * Not public here; Tasks overrides this to true.
     */
    public boolean isPublic() {
        return false;
    }

}
