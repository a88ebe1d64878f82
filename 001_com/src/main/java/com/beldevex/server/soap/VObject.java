package com.beldevex.server.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.beldevex.utils.ApiAlgs;

/**
 * A variant object: a type name and named properties. It is saved to and loaded from a binary
 * stream with the types of its values kept (Integer stays Integer, Long stays Long). Objects of
 * registered classes ({@link IVOSerializable}) are written as their VObject and re-created by
 * {@link #getObject(VObject)}.
 */
public class VObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An object that turns itself into a VObject and back; it needs a no-argument constructor.
	 */
	public interface IVOSerializable {
		VObject toVObject();

		void fromVObject(VObject vObj);
	}

	/**
	 * A property was given a value of a type it can't have.
	 */
	public static class EWrongPropType extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EWrongPropType(Object owner, String prop, Object value) {
			super("Wrong type of property \"" + prop + "\" of " + (null == owner ? null : owner.getClass().getName())
					+ ": " + (null == value ? null : value.getClass().getName()));
		}
	}

	/**
	 * A property asked by {@link #getProp(String)} is not there.
	 */
	public static class ENoProp extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ENoProp(String type, String prop) {
			super("VObject " + type + " has no property \"" + prop + "\"");
		}
	}

	private static final Map<String, Class<?>> s_classes = new ConcurrentHashMap<String, Class<?>>();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int STREAM_VERSION = 1;

	private String m_type;
	private Map<String, Object> m_props = new LinkedHashMap<String, Object>();

	public VObject(String type) {
		m_type = type;
	}

	/**
	 * A VObject typed by the class of the object.
	 */
	public VObject(Object ivoSerializable) {
		m_type = ivoSerializable.getClass().getName();
	}

	public VObject(Class<?> cls) {
		m_type = cls.getName();
	}

	public VObject(String type, NamedVar[] vars) {
		m_type = type;
		if(null != vars)
			for(NamedVar v : vars)
				setProp(v.getName(), v.getValue());
	}

	public String getType() {
		return m_type;
	}

	/**
	 * Registers a class whose objects {@link #getObject(VObject)} may re-create.
	 */
	public static void registerClass(Class<?> cls) {
		if(!IVOSerializable.class.isAssignableFrom(cls))
			throw new IllegalArgumentException(cls.getName() + " is not " + IVOSerializable.class.getName());
		s_classes.put(cls.getName(), cls);
	}

	/**
	 * Re-creates the object of the class named by the type of the VObject: a registered class, or
	 * else a class that is an {@link IVOSerializable}.
	 */
	public static Object getObject(VObject vObj) {
		if(null == vObj)
			return null;
		Class<?> cls = s_classes.get(vObj.getType());
		if(null == cls && null != vObj.getType()) {
			// a class not registered is taken only when it is an IVOSerializable
			try {
				Class<?> c = Class.forName(vObj.getType(), false, VObject.class.getClassLoader());
				if(IVOSerializable.class.isAssignableFrom(c))
					cls = c;
			} catch (ClassNotFoundException e) {
				// refused below
			}
		}
		if(null == cls)
			throw new IllegalArgumentException("No IVOSerializable class for VObject: " + vObj.getType());
		IVOSerializable res = (IVOSerializable) ApiAlgs.newInstance(cls);
		res.fromVObject(vObj);
		return res;
	}

	/**
	 * Returns the property; throws {@link ENoProp} when it was never set.
	 */
	public Object getProp(String name) {
		if(!m_props.containsKey(name))
			throw new ENoProp(m_type, name);
		return m_props.get(name);
	}

	/**
	 * Returns the property, or null when it is not there.
	 */
	public Object queryProp(String name) {
		return m_props.get(name);
	}

	public void setProp(String name, Object value) {
		m_props.put(name, value);
	}

	/**
	 * The properties; changes go to this VObject.
	 */
	public Map<String, Object> getProps() {
		return m_props;
	}

	public void setProps(Map<String, Object> props) {
		m_props = new LinkedHashMap<String, Object>();
		if(null != props)
			m_props.putAll(props);
	}

	/**
	 * Adds the elements of the list property to target.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getListProp(List target, String name) {
		Object v = getProp(name);
		if(null == v)
			return;
		if(!(v instanceof List))
			throw new EWrongPropType(this, name, v);
		target.addAll((List) v);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setListProp(String name, List list) {
		setProp(name, null == list ? null : new ArrayList<Object>(list));
	}

	@Override
	public String toString() {
		return "VObject " + m_type + " " + m_props;
	}

	// ---------- binary stream ----------

	private static final byte T_NULL = 0;
	private static final byte T_STRING = 1;
	private static final byte T_INTEGER = 2;
	private static final byte T_LONG = 3;
	private static final byte T_SHORT = 4;
	private static final byte T_BYTE = 5;
	private static final byte T_BOOLEAN = 6;
	private static final byte T_DOUBLE = 7;
	private static final byte T_FLOAT = 8;
	private static final byte T_DECIMAL = 9;
	private static final byte T_DATE = 10;
	private static final byte T_TIMESTAMP = 11;
	private static final byte T_BYTES = 12;
	private static final byte T_STRINGS = 13;
	private static final byte T_LONGS = 14;
	private static final byte T_INTS = 15;
	private static final byte T_OBJECTS = 16;
	private static final byte T_LIST = 17;
	private static final byte T_MAP = 18;
	private static final byte T_VOBJECT = 19;
	private static final byte T_IVOS = 20;
	private static final byte T_CLIENTID = 21;
	private static final byte T_CLOB = 22;
	private static final byte T_NAMEDVAR = 23;
	private static final byte T_VNONE = 24;
	private static final byte T_VUNKNOWN = 25;
	private static final byte T_CHAR = 26;
	private static final byte T_SERIALIZABLE = 27;

	/**
	 * Writes the VObject to the stream (the stream is left open).
	 */
	public void saveToStream(OutputStream os) {
		try {
			DataOutputStream out = new DataOutputStream(os);
			out.writeInt(STREAM_VERSION);
			writeVObject(out, this);
			out.flush();
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
		}
	}

	/**
	 * Reads a VObject written by {@link #saveToStream(OutputStream)}.
	 */
	public static VObject loadFromStream(InputStream is) {
		try (DataInputStream in = new DataInputStream(is)) {
			int version = in.readInt();
			if(STREAM_VERSION != version)
				throw new IOException("Unknown VObject stream version " + version);
			return readVObject(in);
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
			return null;
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		if(null == s) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(UTF8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		int len = in.readInt();
		if(len < 0)
			return null;
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, UTF8);
	}

	private static void writeVObject(DataOutputStream out, VObject vo) throws IOException {
		writeString(out, vo.m_type);
		out.writeInt(vo.m_props.size());
		for(Map.Entry<String, Object> e : vo.m_props.entrySet()) {
			writeString(out, e.getKey());
			writeValue(out, vo, e.getKey(), e.getValue());
		}
	}

	private static VObject readVObject(DataInputStream in) throws IOException {
		VObject res = new VObject(readString(in));
		int n = in.readInt();
		for(int i = 0; i < n; i++) {
			String name = readString(in);
			res.m_props.put(name, readValue(in));
		}
		return res;
	}

	private static void writeValue(DataOutputStream out, VObject owner, String prop, Object v) throws IOException {
		if(null == v) {
			out.writeByte(T_NULL);
		} else if(v instanceof String) {
			out.writeByte(T_STRING);
			writeString(out, (String) v);
		} else if(v instanceof Integer) {
			out.writeByte(T_INTEGER);
			out.writeInt((Integer) v);
		} else if(v instanceof Long) {
			out.writeByte(T_LONG);
			out.writeLong((Long) v);
		} else if(v instanceof Short) {
			out.writeByte(T_SHORT);
			out.writeShort((Short) v);
		} else if(v instanceof Byte) {
			out.writeByte(T_BYTE);
			out.writeByte((Byte) v);
		} else if(v instanceof Boolean) {
			out.writeByte(T_BOOLEAN);
			out.writeBoolean((Boolean) v);
		} else if(v instanceof Double) {
			out.writeByte(T_DOUBLE);
			out.writeDouble((Double) v);
		} else if(v instanceof Float) {
			out.writeByte(T_FLOAT);
			out.writeFloat((Float) v);
		} else if(v instanceof Character) {
			out.writeByte(T_CHAR);
			out.writeChar((Character) v);
		} else if(v instanceof BigDecimal) {
			out.writeByte(T_DECIMAL);
			writeString(out, v.toString());
		} else if(v instanceof Timestamp) {
			out.writeByte(T_TIMESTAMP);
			out.writeLong(((Timestamp) v).getTime());
			out.writeInt(((Timestamp) v).getNanos());
		} else if(v.getClass() == Date.class) {
			out.writeByte(T_DATE);
			out.writeLong(((Date) v).getTime());
		} else if(v instanceof byte[]) {
			byte[] b = (byte[]) v;
			out.writeByte(T_BYTES);
			out.writeInt(b.length);
			out.write(b);
		} else if(v instanceof String[]) {
			String[] a = (String[]) v;
			out.writeByte(T_STRINGS);
			out.writeInt(a.length);
			for(String s : a)
				writeString(out, s);
		} else if(v instanceof long[]) {
			long[] a = (long[]) v;
			out.writeByte(T_LONGS);
			out.writeInt(a.length);
			for(long l : a)
				out.writeLong(l);
		} else if(v instanceof int[]) {
			int[] a = (int[]) v;
			out.writeByte(T_INTS);
			out.writeInt(a.length);
			for(int l : a)
				out.writeInt(l);
		} else if(v.getClass() == Object[].class) {
			Object[] a = (Object[]) v;
			out.writeByte(T_OBJECTS);
			out.writeInt(a.length);
			for(Object o : a)
				writeValue(out, owner, prop, o);
		} else if(v instanceof List) {
			List<?> l = (List<?>) v;
			out.writeByte(T_LIST);
			out.writeInt(l.size());
			for(Object o : l)
				writeValue(out, owner, prop, o);
		} else if(v instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) v;
			out.writeByte(T_MAP);
			out.writeInt(m.size());
			for(Map.Entry<?, ?> e : m.entrySet()) {
				writeValue(out, owner, prop, e.getKey());
				writeValue(out, owner, prop, e.getValue());
			}
		} else if(v instanceof VObject) {
			out.writeByte(T_VOBJECT);
			writeVObject(out, (VObject) v);
		} else if(v instanceof IVOSerializable) {
			out.writeByte(T_IVOS);
			writeVObject(out, ((IVOSerializable) v).toVObject());
		} else if(v instanceof ClientId) {
			out.writeByte(T_CLIENTID);
			writeString(out, ((ClientId) v).getClientId());
		} else if(v instanceof CLOBValue) {
			CLOBValue c = (CLOBValue) v;
			out.writeByte(T_CLOB);
			writeString(out, c.getMimeType());
			writeString(out, c.getValue());
			writeValue(out, owner, prop, c.getCreated());
			writeString(out, c.getCreatorNickName());
			writeValue(out, owner, prop, c.getCreatorId());
		} else if(v instanceof NamedVar) {
			out.writeByte(T_NAMEDVAR);
			writeString(out, ((NamedVar) v).getName());
			writeValue(out, owner, prop, ((NamedVar) v).getValue());
		} else if(v instanceof VNone) {
			out.writeByte(T_VNONE);
		} else if(v instanceof VUnknown) {
			out.writeByte(T_VUNKNOWN);
		} else if(v instanceof Serializable) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(v);
			oos.close();
			byte[] b = bos.toByteArray();
			out.writeByte(T_SERIALIZABLE);
			out.writeInt(b.length);
			out.write(b);
		} else {
			throw new EWrongPropType(owner, prop, v);
		}
	}

	private static boolean isAllowedSerialClass(String name) {
		String n = name;
		boolean array = false;
		while(n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if(array && n.length() == 1)
			return true; // array of a primitive type
		if(array && n.startsWith("L") && n.endsWith(";"))
			n = n.substring(1, n.length() - 1);
		int dot = n.lastIndexOf('.');
		String pkg = dot < 0 ? "" : n.substring(0, dot);
		return pkg.equals("java.lang") || pkg.equals("java.math") || pkg.equals("java.sql") || pkg.equals("java.time")
				|| pkg.equals("java.util") || pkg.startsWith("java.util.concurrent") || n.startsWith("com.beldevex.");
	}

	private static Object readValue(DataInputStream in) throws IOException {
		byte t = in.readByte();
		int n;
		switch(t) {
		case T_NULL:
			return null;
		case T_STRING:
			return readString(in);
		case T_INTEGER:
			return in.readInt();
		case T_LONG:
			return in.readLong();
		case T_SHORT:
			return in.readShort();
		case T_BYTE:
			return in.readByte();
		case T_BOOLEAN:
			return in.readBoolean();
		case T_DOUBLE:
			return in.readDouble();
		case T_FLOAT:
			return in.readFloat();
		case T_CHAR:
			return in.readChar();
		case T_DECIMAL:
			return new BigDecimal(readString(in));
		case T_TIMESTAMP: {
			Timestamp ts = new Timestamp(in.readLong());
			ts.setNanos(in.readInt());
			return ts;
		}
		case T_DATE:
			return new Date(in.readLong());
		case T_BYTES: {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		}
		case T_STRINGS: {
			String[] a = new String[in.readInt()];
			for(int i = 0; i < a.length; i++)
				a[i] = readString(in);
			return a;
		}
		case T_LONGS: {
			long[] a = new long[in.readInt()];
			for(int i = 0; i < a.length; i++)
				a[i] = in.readLong();
			return a;
		}
		case T_INTS: {
			int[] a = new int[in.readInt()];
			for(int i = 0; i < a.length; i++)
				a[i] = in.readInt();
			return a;
		}
		case T_OBJECTS: {
			Object[] a = new Object[in.readInt()];
			for(int i = 0; i < a.length; i++)
				a[i] = readValue(in);
			return a;
		}
		case T_LIST: {
			n = in.readInt();
			List<Object> l = new ArrayList<Object>(n);
			for(int i = 0; i < n; i++)
				l.add(readValue(in));
			return l;
		}
		case T_MAP: {
			n = in.readInt();
			Map<Object, Object> m = new LinkedHashMap<Object, Object>();
			for(int i = 0; i < n; i++) {
				Object k = readValue(in);
				m.put(k, readValue(in));
			}
			return m;
		}
		case T_VOBJECT:
			return readVObject(in);
		case T_IVOS:
			return getObject(readVObject(in));
		case T_CLIENTID: {
			ClientId c = new ClientId();
			c.setClientId(readString(in));
			return c;
		}
		case T_CLOB: {
			String mime = readString(in);
			String value = readString(in);
			Date created = (Date) readValue(in);
			String nick = readString(in);
			Long creatorId = (Long) readValue(in);
			return new CLOBValue(mime, value, created, nick, creatorId);
		}
		case T_NAMEDVAR: {
			String name = readString(in);
			return new NamedVar(name, readValue(in));
		}
		case T_VNONE:
			return VNone.none;
		case T_VUNKNOWN:
			return VUnknown.unknown;
		case T_SERIALIZABLE: {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if(!isAllowedSerialClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Class not allowed in VObject stream");
					return super.resolveClass(desc);
				}
			};
			try {
				return ois.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			} finally {
				ois.close();
			}
		}
		default:
			throw new IOException("Unknown value tag " + t + " in VObject stream");
		}
	}
}
