/*
 * Field backed by a single database column described by a TableDef.FieldDef. The constructors
 * build either an NVARCHAR column or a numeric INT, SMALLINT or LONG column. filterInput and
 * getHistoryResponseValue convert values to the column's Java type, and toVObject/fromVObject
 * carry the definition under the "fieldDef" property. The no-argument constructor leaves the
 * definition null until setFieldDef or fromVObject supplies it.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

import com.beldevex.server.srvapi.filesystem.fields.ISimple;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.db.ddl.TableDef.FieldDef.ColumnType;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;

public class FTF_SIMPLE extends FTF_FIELD implements ISimple {

    TableDef.FieldDef m_fd;

    public static final String FIELD_DEF_NAME = "fieldDef";
    
    /**
     * Maps each numeric choice to the column type used when the definition is built.
     */
    public static enum SimpleType{
    	INT(ColumnType.INT),
    	SMALLINT(ColumnType.SMALLINT),
    	LONG(ColumnType.LONG);
    	
    	private SimpleType(ColumnType colType) {
			m_colType = colType;
		}

		ColumnType m_colType;

		public ColumnType getColumnType() {
			return m_colType;
		}
    }
    
    @Override
    public boolean keepInHistOnCreate() {
        return true;
    }
    
    @Override
    public Object getDbValue(IWorkingFields data) {
        return super.getDbValue(data);
    }
    
    /**
     * A number takes the Java type of the column (INT and SMALLINT Integer, LONG Long): a JSON
     * SOAP call gives every whole number as a Long.
     */
    @Override
    public Object filterInput(Object value) {
    	// Without a definition no conversion happens. E.g. a Long 7 for a SMALLINT column becomes
    	// Integer 7, and a long outside int range wraps as intValue does.
    	if(value instanceof Number && null != m_fd) {
    		if(ColumnType.INT.equals(m_fd.getType()) || ColumnType.SMALLINT.equals(m_fd.getType()))
    			value = Integer.valueOf(((Number) value).intValue());
    		else if(ColumnType.LONG.equals(m_fd.getType()))
    			value = Long.valueOf(((Number) value).longValue());
    	}
    	return super.filterInput(value);
    }

    @Override
    public Object getHistoryResponseValue(String value) {
    	// History keeps values as strings, and this turns them back by column type: e.g. "42"
    	// gives Integer 42 for INT or SMALLINT and Long 42 for LONG. NVARCHAR and other types go
    	// to the base class.
    	TableDef.FieldDef fd = getFieldDef();
    	if(null == fd) return value;
    	
    	if (null == value) return value;
    	
    	if(ColumnType.INT.equals(fd.getType())){
			return Integer.parseInt(value);
		}
		
		if(ColumnType.SMALLINT.equals(fd.getType())){
			return Integer.parseInt(value);
		}
		
		if(ColumnType.LONG.equals(fd.getType())){
			return Long.parseLong(value);
		}
		
		return super.getHistoryResponseValue(value);
    }
    

    public FTF_SIMPLE(String fieldName, SimpleType type) {
    	// The delegated constructor marks the field as required, so it is reset here: a numeric
    	// field built without a default may be empty.
    	this(fieldName, type, null);
    	setMustHaveValue(false);
    }
    
    public FTF_SIMPLE(String fieldName, SimpleType type, Object defaultValue) {
		super();
    	setDefaultValue(defaultValue);
    	setMustHaveValue(true);
		setFieldDef(FieldDef.createScalarField(fieldName, type.getColumnType(), false));
	}

    /**
     * 
     * @param fieldName field name
     * @param size string field length
     */
    public FTF_SIMPLE(String fieldName, int size) {
        super();
        setFieldDef(FieldDef.createStringField(fieldName, ColumnType.NVARCHAR, size, false, null));
    }


    public FTF_SIMPLE(String name) {
        // A string field built by name alone gets a length of 50.
        this(name, 50);
    }
    /**
     * 
     * @param fieldName field name
     * @param size string field length
     * @param defVal default value
     */
    public FTF_SIMPLE(String fieldName, int size, String defVal) {
        super();
    	setDefaultValue(defVal);
    	setMustHaveValue(true);
        // The default is given both to the field and to the column definition.
        setFieldDef(FieldDef.createStringField(fieldName, ColumnType.NVARCHAR, size, false, defVal));
    }

    public FTF_SIMPLE() {
        super();
    }

    public FieldDef getFieldDef() {
        return m_fd;
    }

    public void setFieldDef(FieldDef fd) {
        m_fd = fd;
    }

    public String getName() {
        return m_fd.getName();
    }
    
    @Override
    public VObject toVObject() {
        VObject vo = super.toVObject();
        // The definition is nested as its own VObject so fromVObject can rebuild it from the same
        // property.
        vo.setProp(FIELD_DEF_NAME, m_fd.toVObject());
        return vo;
    }
    
    @Override
    public void fromVObject(VObject vo) {
        // The definition is restored before the base class reads its own properties.
        setFieldDef(FieldDef.fromVObject((VObject)vo.getProp(FIELD_DEF_NAME)));
        super.fromVObject(vo);
    }
}
