package com.beldevex.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginsLoaderTest {
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Compiles the sources into a jar in the plug-ins folder.
	 */
	private void makeJar(File pluginsDir, String jarName, String... classesAndSources) throws Exception {
		File src = m_tmp.newFolder();
		File out = m_tmp.newFolder();
		String[] files = new String[classesAndSources.length / 2 + 4];
		int n = 0;
		files[n++] = "-d";
		files[n++] = out.getPath();
		files[n++] = "-cp";
		files[n++] = new File(PKPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		for(int i = 0; i < classesAndSources.length; i += 2) {
			File f = new File(src, classesAndSources[i].replace('.', '/') + ".java");
			f.getParentFile().mkdirs();
			FileWriter w = new FileWriter(f);
			w.write(classesAndSources[i + 1]);
			w.close();
			files[n++] = f.getPath();
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		assertEquals(0, javac.run(null, null, null, files));
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(pluginsDir, jarName)));
		for(int i = 0; i < classesAndSources.length; i += 2) {
			String entry = classesAndSources[i].replace('.', '/') + ".class";
			jar.putNextEntry(new JarEntry(entry));
			jar.write(Files.readAllBytes(new File(out, entry).toPath()));
			jar.closeEntry();
		}
		jar.close();
	}

	@Test
	public void loadsThePluginClassesOfTheJarsInTheFolder() throws Exception {
		File plugins = m_tmp.newFolder("plugins");
		makeJar(plugins, "a.jar",
				"tp.APlugin", "package tp; public class APlugin extends com.beldevex.extensions.PKPlugin {"
						+ " public void doRegistration() {} public void doExtensionPointsRegistration() {} }",
				"tp.Helper", "package tp; public class Helper {}",
				"tp.AbstractPlugin", "package tp; public abstract class AbstractPlugin extends com.beldevex.extensions.PKPlugin {}");
		new File(plugins, "readme.txt").createNewFile();

		List<?> res = new PluginsLoader(plugins).loadPlugins();

		assertEquals(1, res.size());
		PKPlugin p = (PKPlugin) res.get(0);
		assertEquals("tp.APlugin", p.getClass().getName());
		assertNotSame(PluginsLoader.class.getClassLoader(), p.getClass().getClassLoader());
		assertEquals(0, p.getDependencies().length);
	}

	@Test
	public void noFolderGivesNoPlugins() {
		assertTrue(new PluginsLoader(new File(m_tmp.getRoot(), "none")).loadPlugins().isEmpty());
	}

	public static class Point extends PKExtensionPoint {
		Point(boolean single) {
			setExtensionClass(Runnable.class);
			setSingleExtensionInstances(single);
		}
	}

	public static class Ext implements Runnable {
		public void run() {
		}
	}

	@Test
	public void classExtensionsAreSharedOnlyInSingleInstancePoints() {
		Point single = new Point(true);
		single.putExtension(Ext.class.getName(), Ext.class);
		IPKExtension e = single.getExtension(Ext.class);
		assertNotNull(e);
		assertSame(e.getInstance(), e.getInstance());

		Point perCall = new Point(false);
		perCall.putExtension(Ext.class.getName(), Ext.class);
		IPKExtension e2 = perCall.getExtension(Ext.class.getName());
		assertNotSame(e2.getInstance(), e2.getInstance());
	}

	@Test
	public void extensionOfAnotherTypeIsRefused() {
		Point p = new Point(true);
		try {
			p.putExtension("s", "not runnable");
			fail("a String is no Runnable");
		} catch (PKExtensionPoint.EWrongExtension e) {
			assertTrue(p.getExtensions().isEmpty());
		}
		p.putExtension(new Ext());
		assertEquals(Arrays.asList(Ext.class.getName()), Arrays.asList(p.getExtensions().keySet().toArray()));
	}
}
