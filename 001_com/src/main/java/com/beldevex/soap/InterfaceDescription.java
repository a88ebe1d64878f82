package com.beldevex.soap;

import java.beans.Introspector;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The operations of a service interface and the types of their messages, as read by
 * {@link InterfaceDescriptionGenerator#parse}. Also the mapping between Java classes and XML
 * schema type names used on the wire:
 * <ul>
 * <li>String, numbers, Boolean, Date, BigDecimal and byte[] are XML schema simple types;</li>
 * <li>arrays and Lists are <code>ArrayOf&lt;item type&gt;</code> with <code>item</code> elements;</li>
 * <li>Maps are <code>Map</code> with <code>entry</code> elements holding <code>key</code> and <code>value</code>;</li>
 * <li>beans (get/set pairs) are complex types named by the class name relative to the types package;
 * subclasses extend their superclass type;</li>
 * <li>Object is anyType; the value then carries its type (xsi:type, or "@type" in JSON).</li>
 * </ul>
 */
public class InterfaceDescription {

	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	public static final String ANY_TYPE = "anyType";
	public static final String MAP_TYPE = "Map";
	public static final String ARRAY_PREFIX = "ArrayOf";

	private static final Map<Class<?>, String> s_simpleTypes = new HashMap<Class<?>, String>();
	private static final Map<String, Class<?>> s_simpleClasses = new HashMap<String, Class<?>>();
	static {
		simple(String.class, "string");
		simple(Long.class, "long");
		simple(Integer.class, "int");
		simple(Short.class, "short");
		simple(Byte.class, "byte");
		simple(Boolean.class, "boolean");
		simple(Double.class, "double");
		simple(Float.class, "float");
		simple(BigDecimal.class, "decimal");
		simple(Date.class, "dateTime");
		simple(byte[].class, "base64Binary");
		s_simpleTypes.put(long.class, "long");
		s_simpleTypes.put(int.class, "int");
		s_simpleTypes.put(short.class, "short");
		s_simpleTypes.put(byte.class, "byte");
		s_simpleTypes.put(boolean.class, "boolean");
		s_simpleTypes.put(double.class, "double");
		s_simpleTypes.put(float.class, "float");
		s_simpleTypes.put(java.sql.Timestamp.class, "dateTime");
		s_simpleTypes.put(java.sql.Date.class, "dateTime");
	}

	private static void simple(Class<?> cls, String name) {
		s_simpleTypes.put(cls, name);
		s_simpleClasses.put(name, cls);
	}

	/**
	 * A bean property: a public getter with a setter of the same type.
	 */
	public static class PropertyDesc {
		final String m_name;
		final Method m_getter;
		final Method m_setter;

		PropertyDesc(String name, Method getter, Method setter) {
			m_name = name;
			m_getter = getter;
			m_setter = setter;
		}

		public String getName() {
			return m_name;
		}

		public Type getType() {
			return m_getter.getGenericReturnType();
		}
	}

	/**
	 * A bean type.
	 */
	public static class TypeDesc {
		final Class<?> m_class;
		final String m_xmlName;
		TypeDesc m_base;
		final List<PropertyDesc> m_ownProps = new ArrayList<PropertyDesc>();

		TypeDesc(Class<?> cls, String xmlName) {
			m_class = cls;
			m_xmlName = xmlName;
		}

		public String getXmlName() {
			return m_xmlName;
		}

		public Class<?> getTypeClass() {
			return m_class;
		}

		/**
		 * The described supertype, or null.
		 */
		public TypeDesc getBase() {
			return m_base;
		}

		public List<PropertyDesc> getOwnProperties() {
			return m_ownProps;
		}

		/**
		 * Properties of the supertypes first, then the own ones.
		 */
		public List<PropertyDesc> getAllProperties() {
			List<PropertyDesc> res = null == m_base ? new ArrayList<PropertyDesc>() : m_base.getAllProperties();
			res.addAll(m_ownProps);
			return res;
		}

		PropertyDesc findProperty(String name) {
			for(PropertyDesc p : getAllProperties())
				if(p.m_name.equals(name))
					return p;
			return null;
		}
	}

	/**
	 * An operation: a method of the interface.
	 */
	public static class OperationDesc {
		final String m_name;
		final Method m_method;
		final String[] m_paramNames;

		OperationDesc(Method m) {
			m_name = m.getName();
			m_method = m;
			java.lang.reflect.Parameter[] ps = m.getParameters();
			m_paramNames = new String[ps.length];
			for(int i = 0; i < ps.length; i++)
				m_paramNames[i] = ps[i].getName();
		}

		public String getName() {
			return m_name;
		}

		public Method getMethod() {
			return m_method;
		}

		public String[] getParamNames() {
			return m_paramNames;
		}
	}

	private final String m_namespace;
	private final String m_serviceName;
	private final Class<?> m_intf;
	private final String m_typesPackage;
	private final Map<String, OperationDesc> m_operations = new TreeMap<String, OperationDesc>();
	private final Map<Class<?>, TypeDesc> m_types = new LinkedHashMap<Class<?>, TypeDesc>();
	private final Map<String, TypeDesc> m_typesByName = new TreeMap<String, TypeDesc>();
	private final Map<String, Type> m_arrayTypes = new TreeMap<String, Type>();

	InterfaceDescription(String namespace, String serviceName, Class<?> intf, Package typesPkg) {
		m_namespace = namespace;
		m_serviceName = serviceName;
		m_intf = intf;
		m_typesPackage = null == typesPkg ? intf.getPackage().getName() : typesPkg.getName();
	}

	/**
	 * What {@link InterfaceDescriptionGenerator#generateWSDL} needs: this description.
	 */
	public InterfaceDescription getWsdlDescription() {
		return this;
	}

	public String getNamespace() {
		return m_namespace;
	}

	public String getServiceName() {
		return m_serviceName;
	}

	public Class<?> getInterface() {
		return m_intf;
	}

	public Collection<OperationDesc> getOperations() {
		return Collections.unmodifiableCollection(m_operations.values());
	}

	public OperationDesc getOperation(String name) {
		return m_operations.get(name);
	}

	/**
	 * The bean types, in XML name order.
	 */
	public Collection<TypeDesc> getTypes() {
		return Collections.unmodifiableCollection(m_typesByName.values());
	}

	/**
	 * The array types (name to element type) met in the messages.
	 */
	Map<String, Type> getArrayTypes() {
		return m_arrayTypes;
	}

	// ---------- building ----------

	void addOperation(Method m) {
		if(m_operations.containsKey(m.getName()))
			throw new IllegalArgumentException("Overloaded operation " + m.getName() + " of " + m_intf.getName());
		m_operations.put(m.getName(), new OperationDesc(m));
		for(Type t : m.getGenericParameterTypes())
			addType(t);
		addType(m.getGenericReturnType());
	}

	/**
	 * Adds the type and every type reached from it; nested public static subclasses of a bean come
	 * along, so the subtypes of a declared type are described.
	 */
	void addType(Type t) {
		Class<?> cls = rawClass(t);
		if(null == cls || cls == void.class || cls == Void.class || cls == Object.class || isSimple(cls))
			return;
		if(isArrayLike(cls)) {
			Type item = itemType(t);
			m_arrayTypes.put(xmlTypeName(t), item);
			addType(item);
			return;
		}
		if(Map.class.isAssignableFrom(cls)) {
			Type[] kv = mapTypes(t);
			addType(kv[0]);
			addType(kv[1]);
			return;
		}
		if(m_types.containsKey(cls) || cls.isInterface() || cls.isEnum() || cls.isPrimitive())
			return;
		TypeDesc td = new TypeDesc(cls, beanName(cls));
		m_types.put(cls, td);
		m_typesByName.put(td.m_xmlName, td);
		Class<?> sup = cls.getSuperclass();
		if(null != sup && sup != Object.class && !isSimple(sup)) {
			addType(sup);
			td.m_base = m_types.get(sup);
		}
		List<PropertyDesc> inherited = null == td.m_base ? new ArrayList<PropertyDesc>() : td.m_base.getAllProperties();
		for(PropertyDesc p : beanProperties(cls)) {
			boolean isInherited = false;
			for(PropertyDesc ip : inherited)
				if(ip.m_name.equals(p.m_name))
					isInherited = true;
			if(!isInherited)
				td.m_ownProps.add(p);
		}
		for(PropertyDesc p : td.m_ownProps)
			addType(p.getType());
		for(Class<?> nested : cls.getDeclaredClasses())
			if(Modifier.isPublic(nested.getModifiers()) && Modifier.isStatic(nested.getModifiers()) && cls.isAssignableFrom(nested))
				addType(nested);
	}

	/**
	 * The bean properties of the class: own sequence (@PropertiesSequence) first, the rest by name.
	 */
	static List<PropertyDesc> beanProperties(Class<?> cls) {
		Map<String, PropertyDesc> found = new TreeMap<String, PropertyDesc>();
		for(Method g : cls.getMethods()) {
			if(Modifier.isStatic(g.getModifiers()) || g.getParameterTypes().length != 0 || g.getDeclaringClass() == Object.class)
				continue;
			String n = g.getName();
			String suffix;
			if(n.startsWith("get") && n.length() > 3)
				suffix = n.substring(3);
			else if(n.startsWith("is") && n.length() > 2 && (g.getReturnType() == boolean.class || g.getReturnType() == Boolean.class))
				suffix = n.substring(2);
			else
				continue;
			Method setter;
			try {
				setter = cls.getMethod("set" + suffix, g.getReturnType());
			} catch (NoSuchMethodException e) {
				continue;
			}
			if(Modifier.isStatic(setter.getModifiers()))
				continue;
			String name = Introspector.decapitalize(suffix);
			found.put(name, new PropertyDesc(name, g, setter));
		}
		List<PropertyDesc> res = new ArrayList<PropertyDesc>();
		PropertiesSequence seq = cls.getAnnotation(PropertiesSequence.class);
		if(null != seq) {
			for(String name : seq.sequence()) {
				PropertyDesc p = found.remove(name);
				if(null != p)
					res.add(p);
			}
		}
		res.addAll(found.values());
		return res;
	}

	// ---------- type names ----------

	static boolean isSimple(Class<?> cls) {
		return s_simpleTypes.containsKey(cls);
	}

	static boolean isArrayLike(Class<?> cls) {
		return (cls.isArray() && cls != byte[].class) || Collection.class.isAssignableFrom(cls);
	}

	static Class<?> rawClass(Type t) {
		if(t instanceof Class)
			return (Class<?>) t;
		if(t instanceof ParameterizedType)
			return rawClass(((ParameterizedType) t).getRawType());
		if(t instanceof GenericArrayType)
			return java.lang.reflect.Array.newInstance(rawClass(((GenericArrayType) t).getGenericComponentType()), 0).getClass();
		return Object.class;
	}

	static Type itemType(Type t) {
		if(t instanceof GenericArrayType)
			return ((GenericArrayType) t).getGenericComponentType();
		Class<?> cls = rawClass(t);
		if(cls.isArray())
			return cls.getComponentType();
		if(t instanceof ParameterizedType)
			return ((ParameterizedType) t).getActualTypeArguments()[0];
		return Object.class;
	}

	static Type[] mapTypes(Type t) {
		if(t instanceof ParameterizedType)
			return ((ParameterizedType) t).getActualTypeArguments();
		return new Type[] { Object.class, Object.class };
	}

	/**
	 * The simple XML schema type of the class, or null.
	 */
	static String simpleTypeName(Class<?> cls) {
		return s_simpleTypes.get(cls);
	}

	static Class<?> simpleClass(String xmlName) {
		return s_simpleClasses.get(xmlName);
	}

	String beanName(Class<?> cls) {
		String n = cls.getName();
		if(n.startsWith(m_typesPackage + "."))
			n = n.substring(m_typesPackage.length() + 1);
		return n.replace('$', '.');
	}

	/**
	 * The XML type name of a Java type (without prefix).
	 */
	String xmlTypeName(Type t) {
		Class<?> cls = rawClass(t);
		String s = simpleTypeName(cls);
		if(null != s)
			return s;
		if(cls == Object.class)
			return ANY_TYPE;
		if(isArrayLike(cls)) {
			String item = xmlTypeName(itemType(t));
			return ARRAY_PREFIX + Character.toUpperCase(item.charAt(0)) + item.substring(1);
		}
		if(Map.class.isAssignableFrom(cls))
			return MAP_TYPE;
		return beanName(cls);
	}

	boolean isXsdType(Class<?> cls) {
		return isSimple(cls) || cls == Object.class;
	}

	TypeDesc getType(Class<?> cls) {
		return m_types.get(cls);
	}

	TypeDesc getTypeByName(String xmlName) {
		return m_typesByName.get(xmlName);
	}

	/**
	 * The description of a bean class met at run time; classes not described are read the same way.
	 */
	TypeDesc beanType(Class<?> cls) {
		while(cls.isAnonymousClass())
			cls = cls.getSuperclass();
		TypeDesc td = m_types.get(cls);
		if(null != td)
			return td;
		TypeDesc res = new TypeDesc(cls, beanName(cls));
		res.m_ownProps.addAll(beanProperties(cls));
		return res;
	}
}
