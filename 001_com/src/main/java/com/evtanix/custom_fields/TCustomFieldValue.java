/*
 * Stores custom field values as rows keyed by a parent id and a name id, with a type code in
 * dtype. Short values go as text into cdata, while long strings and other objects are serialized
 * to JSON and kept as bytes in data. BL writes through set, which deletes the old row before
 * inserting, and reads back through get. queryProps and applyProps turn field names into name ids
 * and call get or set for each one.
 */
package com.evtanix.custom_fields;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.dml.BusinessLogic;
import com.beldevex.db.dml.ResSet;
import com.beldevex.dbo.DBOTableDef;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.INamedDbId;
import com.beldevex.server.srvapi.UPMap;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;
import com.beldevex.utils.StringSerializer;
import com.beldevex.utils.TFUtils;

import java.sql.SQLException;
import java.util.Collection;

public class TCustomFieldValue extends DBOTableDef {

    /**
     * Strings longer than this go to data as JSON instead of cdata. The cdata column's width is
     * taken from this value when the class loads.
     */
    public static int MAX_LENGTH = 250;

    public static final TableDef.FieldDef parent_id = IIdDef.Helper.getFieldDef("parent_id");
    public static final TableDef.FieldDef name_id = IIdDef.Helper.getFieldDef("name_id");
    public static final TableDef.FieldDef data = TableDef.FieldDef.createScalarField("data", TableDef.FieldDef.ColumnType.BLOB, false);
    public static final TableDef.FieldDef cdata = TableDef.FieldDef.createStringField("cdata", TableDef.FieldDef.ColumnType.NVARCHAR, MAX_LENGTH, false, null);
    public static final TableDef.FieldDef dtype = TableDef.FieldDef.createScalarField("dtype", TableDef.FieldDef.ColumnType.INT, false, null);

    public TCustomFieldValue() {
        addField(1, parent_id);
        addField(2, name_id);
        addField(3, dtype);
        addField(4, data);
        addField(5, cdata);

        // Index over the parent and name pair that clear and get filter on.
        addIndex(6, "parent_name_idx", new String[]{parent_id.getName(), name_id.getName()}, true, true);
    }

    public static class BL extends BusinessLogic{

        public Class getTable() {
            return TCustomFieldValue.class;
        }

        /**
         * Clearing first replaces any earlier value for this fid and nid. Passing VNone stops
         * after the delete, so it removes the value instead of storing one.
         */
        public void set(long fid, long nid, Object value) {
            clear(fid, nid);
            if(value instanceof VNone)
                return;

            int type;

            // Short, Integer and Long become CFT_LONG, so get returns Long. Float and Double become
            // CFT_FLOAT, so get returns Double. Any other type is stored as JSON.
            if(null==value)
                type = CFT_NULL;
            else
                if (value instanceof Boolean)
                    type = CFT_BOOL;
                else
                    if (value instanceof Short)
                        type = CFT_LONG;
                    else
                        if (value instanceof Integer)
                            type = CFT_LONG;
                        else
                            if(value instanceof Long)
                                type = CFT_LONG;
                            else
                                if(value instanceof Float)
                                    type = CFT_FLOAT;
                                else
                                    if(value instanceof Double)
                                        type = CFT_FLOAT;
                                    else
                                        if (value instanceof String) {
                                            // Example: a 300-character string exceeds 250 and is
                                            // stored as CFT_JSON, while "abc" stays CFT_STRING in
                                            // cdata.
                                            boolean large = ((String) value).length() > MAX_LENGTH;
                                            type = large ? CFT_JSON : CFT_STRING;
                                        }
                                        else
                                            type = CFT_JSON;

            if (type == CFT_JSON) {
                String so = StringSerializer.Object2JSON(value);
                insert(new IName[]{parent_id, name_id, dtype, data}, new Object[]{fid, nid, type, TFUtils.stringToBytes(so)});
            }
            else
                insert(new IName[]{parent_id, name_id, dtype, cdata}
                        , new Object[]{fid, nid, type, null == value ? null : value.toString()});


        }


        public void clear(long fid, long id) {
            delete(new IName[]{parent_id, name_id}, new Object[]{fid, id});
        }

        /**
         * Returns one entry per name. Names without a stored row map to VNone.none, and stored
         * nulls map to null.
         */
        public UPMap queryProps(long fid, Collection<String> names) {
            UPMap res = UPMap.empty();
            INamedDbId ndi = (INamedDbId) ApiStack.getInterface(INamedDbId.class);
            for(String name:names) {
                long id = ndi.createId(name);
                res.put(name, get(fid, id));
            }
            return res;
        }

        /**
         * Codes kept in dtype: set chooses them and get decodes by them, so renumbering breaks
         * rows already stored.
         */
        public static final int CFT_NULL = 0;
        public static final int CFT_BOOL = 1;
        public static final int CFT_LONG = 2;
        public static final int CFT_FLOAT = 3;
        public static final int CFT_STRING = 4;
        public static final int CFT_JSON = 5;


        /**
         * Writes each entry through set, so a VNone value deletes that field and null stores an
         * explicit null.
         */
        public void applyProps(long fid, UPMap values) {
            INamedDbId ndi = (INamedDbId) ApiStack.getInterface(INamedDbId.class);
            for(String name:values.keySet()) {
                long id = ndi.createId(name);
                set(fid, id, values.get(name));
            }
        }

        /**
         * Returns VNone.none when no row exists, which keeps a missing value apart from a stored
         * null.
         */
        public Object get(long fid, long id) {
            ResSet rs = select(new IName[]{dtype, cdata, data}, new IName[]{parent_id, name_id}, new Object[]{fid, id});
            if(!rs.next())
                return VNone.none;

            // Column numbers follow the select list: 1 is dtype, 2 is cdata, 3 is data.
            int type = rs.getInt(1);
            if(CFT_NULL==type) return null;

            if(CFT_JSON==type) {
                String so;
                try {
                    so = TFUtils.bytesToString(rs.getResultSet().getBytes(3));
                } catch (SQLException e) {
                    // A failure reading the blob yields null, which looks the same as a stored
                    // null.
                    return null;
                }
                return StringSerializer.JSON2Object(so);
            }

            String s = rs.getString(2);
            if(CFT_BOOL==type) return Boolean.parseBoolean(s);
            // Example: cdata "5" with CFT_LONG returns Long 5 even when an Integer was set.
            // Unknown codes fall through to null.
            if(CFT_LONG==type) return Long.parseLong(s);
            if(CFT_FLOAT==type) return Double.parseDouble(s);
            if(CFT_STRING==type) return s;

            return null;
        }

    }

}
