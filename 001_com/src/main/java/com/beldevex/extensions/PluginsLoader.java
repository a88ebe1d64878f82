package com.beldevex.extensions;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.beldevex.utils.ApiAlgs;

/**
 * Loads the plug-ins found in the jars of a folder. All jars of the folder share one class loader
 * (child of the loader of this class); every public concrete {@link PKPlugin} class in them with a
 * public no-argument constructor is instantiated. Jars are taken in name order.
 */
public class PluginsLoader {

	private final File m_folder;

	public PluginsLoader(File folder) {
		m_folder = folder;
	}

	/**
	 * Returns the plug-in instances; an empty list when the folder does not exist.
	 */
	@SuppressWarnings("rawtypes")
	public List loadPlugins() {
		List<PKPlugin> res = new ArrayList<PKPlugin>();
		File[] jars = null == m_folder ? null : m_folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".jar");
			}
		});
		if(null == jars || jars.length == 0)
			return res;
		Arrays.sort(jars);
		try {
			URL[] urls = new URL[jars.length];
			for(int i = 0; i < jars.length; i++)
				urls[i] = jars[i].toURI().toURL();
			ClassLoader loader = new URLClassLoader(urls, PluginsLoader.class.getClassLoader());
			for(File jar : jars) {
				for(String className : classNames(jar)) {
					Class<?> cls;
					try {
						cls = Class.forName(className, false, loader);
					} catch (ClassNotFoundException e) {
						continue;
					} catch (LinkageError e) {
						ApiAlgs.getLog(this).warn("Can't load class " + className + " of plugin jar " + jar + ": " + e);
						continue;
					}
					if(!isPlugin(cls))
						continue;
					ApiAlgs.getLog(this).info("Loading plugin " + className + " from " + jar);
					res.add((PKPlugin) ApiAlgs.newInstance(cls));
				}
			}
		} catch (Exception e) {
			ApiAlgs.rethrowException(e);
		}
		return res;
	}

	private static boolean isPlugin(Class<?> cls) {
		if(!PKPlugin.class.isAssignableFrom(cls))
			return false;
		int m = cls.getModifiers();
		if(!Modifier.isPublic(m) || Modifier.isAbstract(m) || cls.isInterface())
			return false;
		if(null != cls.getEnclosingClass() && !Modifier.isStatic(m))
			return false;
		try {
			cls.getConstructor();
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static List<String> classNames(File jar) throws IOException {
		List<String> res = new ArrayList<String>();
		JarFile jf = new JarFile(jar);
		try {
			for(Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
				String name = en.nextElement().getName();
				if(name.endsWith(".class") && !name.startsWith("META-INF/"))
					res.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
			}
		} finally {
			jf.close();
		}
		return res;
	}
}
