/*
 * Describes how a flat-view index maps file values onto Lucene fields. FVFDef turns a value into a
 * stored or analyzed Field and back. FVFNumericDef writes numbers as fixed-width hex text, so two
 * encodings of the same size compare as strings in numeric order, and FVFWikiDef indexes the text
 * of CLOB values. Definitions live in a name-keyed map that StorageFlatViewInstance queries by
 * field name, and addStdFieldDefs registers the id and name fields it uses.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.srvapi.flatviews.IFlatViewDef;
import com.beldevex.server.srvapi.flatviews.IFlatViewInstance;
import com.beldevex.server.srvapi.flatviews.IIndexStorage;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IFinitable;
import com.beldevex.utils.IName;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class StorageFlatViewDef implements IFlatViewDef {
	public static final float NAME_FIELD_BOOST = 2000;
	public static final float DESCR_FIELD_BOOST = 1000;

	/**
	 * Base definition treats values as plain strings: serialize adds no field for null, and
	 * deserialize returns the stored string, or null when the document lacks the field.
	 */
	public static class FVFDef implements IName{
		private Field.Store m_store;
		private Field.Index m_index;
		private String m_name;
		private float m_textBoost;

		public FVFDef(String name, Field.Store store, Field.Index index, float textBoost) {
			m_store = store;
			m_index = index;
			m_name = name;
			m_textBoost = textBoost;
		}

		public void serialize(Document doc, Object object){
			String strVal = toString(object);
			if (null != strVal) {
				Field f = new Field(getName(), strVal, getStore(), getIndex());
				doc.add(f);
			}
		}

		public String toString(Object obj){
			if(null == obj)
				return null;
			else
				return obj.toString();
		}

		public Object deserialize(Document doc) {
			return fromString(doc.get(getName()));
		}

		public Object fromString(String string) {
			return string;
		}

		public Field.Store getStore() {
			return m_store;
		}

		public Field.Index getIndex() {
			return m_index;
		}

		public String getName() {
			return m_name;
		}

		public float getTextBoost() {
			return m_textBoost;
		}

		/**
		 * m_size is the number of hex digits: 16 for long, 8 for int and 4 otherwise, as
		 * fromFieldDef chooses. Null is written as the literal text null, so a field is always
		 * added.
		 */
		public static class FVFNumericDef extends FVFDef{

			static final String NULL_VALUE = "null";
			private int m_size;//size of serialized field

			public FVFNumericDef(String name, int size){
				super(name, Field.Store.YES, Field.Index.NOT_ANALYZED, 0);
				m_size = size;
			}

			public String toString(Object obj){
				if (null == obj)
					return NULL_VALUE;
				long lv  =((Number)obj).longValue();
				String str = Long.toHexString(lv);
				// Negative values keep the low m_size digits of their two's complement hex after a
				// minus sign; for size 8, -1 becomes -ffffffff. Since '-' sorts before '0', every
				// negative sorts below every non-negative.
				if (lv<0) {
					if (str.length()>m_size)
						str = str.substring(str.length()-m_size);
					return "-" +str;
				} else {
					// Non-negative values get a leading 0 plus zero padding to m_size digits; for
					// size 8, 255 becomes 0000000ff, and a value wider than m_size fails the
					// assert.
					ApiAlgs.assertTrue(str.length()<=m_size, getName() + ":" + obj.toString());
					int zeron = m_size - str.length();
					char[]  chs = new char[zeron];
					Arrays.fill(chs, '0');
					return "0"+ new String(chs) + str;
				}
			}

			public Object fromString(String string){

				if (null == string) {
					return null;
				}
				Number res;
				if (NULL_VALUE.equals(string)) {
					res = null;
				} else if (string.startsWith("-")) {
					string = string.substring(1);
					if (getSize() > 8) {
						res = Long.parseLong(string.substring(0, 8), 16) << 32
								| Long.parseLong(string.substring(8), 16);
					} else if (getSize() > 4) {
						res = Integer.parseInt(string.substring(0, 4), 16) << 16
								| Integer.parseInt(string.substring(4), 16);
					} else {
						// For size 4, ff shifted left by 8 inside a short is -256, and ORing ff
						// back in gives -1.
						short sres = Short.parseShort(string.substring(0, 2), 16);
						sres <<= 8;
						sres |= Short.parseShort(string.substring(2), 16);
						res = sres;
					}
				} else {
					// The leading 0 parses harmlessly; the result is then narrowed to short or int
					// to match the field's size.
					res = Long.parseLong(string, 16);
					if (getSize() <= 4) {
						res = res.shortValue();
					} else if (getSize() <= 8) {
						res = res.intValue();
					} else {
						//long wo casts
					}

				}

				return res;
			}

			public int getSize() {
				return m_size;
			}
		}

		/**
		 * Only non-string columns are accepted; LONG and DATETIME get 16 hex digits, INT gets 8,
		 * and any other type gets 4.
		 */
		public static FVFDef fromFieldDef(TableDef.FieldDef fDef) {
			ApiAlgs.assertTrue(!TableDef.FieldDef.isStringType(fDef.getType()), "use stringDef function");
			int sz;
			if(TableDef.FieldDef.ColumnType.LONG.equals(fDef.getType())
					|| TableDef.FieldDef.ColumnType.DATETIME.equals(fDef.getType())){
				sz=16;
			} else if(TableDef.FieldDef.ColumnType.INT.equals(fDef.getType())){
				sz=8;
			}else {
				sz=4;
			}

			return new FVFNumericDef(fDef.getName(), sz);
		}

		public static FVFDef stringDef(String name, float textBoost) {
			return stringDef(name, textBoost, true, true);
		}

		public static FVFDef stringDef(String name, float textBoost, boolean bStore, boolean bAnalyzed) {
			return new FVFDef(name, bStore?Field.Store.YES:Field.Store.NO,
					bAnalyzed?Field.Index.ANALYZED:Field.Index.NOT_ANALYZED, textBoost);
		}


		public static class FVFWikiDef extends FVFDef {
			public FVFWikiDef(String name, float textBoost) {
				super(name, 	Field.Store.YES, Field.Index.ANALYZED, textBoost);
			}


			/**
			 * Indexes the text taken from a CLOBValue; if that conversion throws, the error is
			 * logged and an empty string is returned, so the field is still added.
			 */
			public String toString(Object obj) {
				if (null == obj)
					return null;
				try {
					return Filetype.Field.VersionedBLOB.clobValue2Text((CLOBValue) obj);
				} catch (Exception e) {
					ApiAlgs.getLog(this).error(obj.toString(), e);
					return "";
				}
			}


		}
	}

	/**
	 * Adapts a TreeWalkerItem iterator to yield file ids, passing finit on to the inner iterator
	 * when it is finitable.
	 */
	public static class FVIIterator implements Iterator<Long>, IFinitable{

		private Iterator<TreeWalkerItem> m_inner;

		public FVIIterator(Iterator<TreeWalkerItem> inner) {
			m_inner = inner;
		}

		public boolean hasNext() {
			return m_inner.hasNext();
		}

		public Long next() {
			return m_inner.next().getId();
		}

		public void remove() {
		}

		public void finit() {
			if (m_inner instanceof IFinitable)
				((IFinitable) m_inner).finit();
		}

	}

	/**
	 * Keyed by field name; adding a definition whose name is already present replaces the earlier
	 * one.
	 */
	private HashMap<String, FVFDef> m_fieldDefs = new HashMap<String, FVFDef>();

	/**
	 * Registers the numeric id field, the name stored but not analyzed, and a separate analyzed,
	 * unstored name field boosted by NAME_FIELD_BOOST; StorageFlatViewInstance looks up ID_FIELD
	 * and NAME_ANALYZED_FIELD, so these must be registered before it uses this definition.
	 */
	protected void addStdFieldDefs() {
		addFieldDef(FVFDef.fromFieldDef(TFile.id));
		addFieldDef(FVFDef.stringDef(StorageFlatViewInstance.NAME_STORE_FIELD, 0, true, false));
		addFieldDef(FVFDef.stringDef(StorageFlatViewInstance.NAME_ANALYZED_FIELD, NAME_FIELD_BOOST, false, true));
	}


	public IFlatViewInstance getNewFlatViewInstance(long instanceId,
			long holderId) {
		return null;
	}

	public IFlatViewInstance getExistingFlatViewInstance(long instanceId,
			long holderId, int persistedVersion) {
		return null;
	}

	/**
	 * Removes the instance's whole index through the IIndexStorage service taken from ApiStack.
	 */
	public void dropInstance(long instanceId) {
		IIndexStorage strg = (IIndexStorage) ApiStack.getInterface(IIndexStorage.class);
		strg.dropIdx(instanceId);

	}

	public Set<Long> getWantedHolders(long fileId) {
		return new HashSet<Long>();
	}

	public Iterator<Long> getNewInstanceFileIterator(long holderId) {
		return null;
	}

	public int getVersion() {
		return 1;
	}

	public boolean isPositionSensitive() {
		return false;
	}

	public Map<String, FVFDef> getFieldDefs() {
		return m_fieldDefs;
	}

	public FVFDef getFieldDef(String fname) {
		return m_fieldDefs.get(fname);
	}

	protected void addFieldDef(FVFDef fvfDef) {
		m_fieldDefs.put(fvfDef.getName(), fvfDef);
	}
}
