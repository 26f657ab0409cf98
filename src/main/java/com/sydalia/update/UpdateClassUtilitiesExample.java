package com.sydalia.update;

import com.sydalia.shared.dbms.install.BaseSchemaInstaller;
import com.sydalia.shared.dbms.install.SchemaInstaller;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Example of the upgrade framework's host part (the framework is not in the first commit): it loads the
 * upgrade classes, hands each this object, which does their calls' work on this machine, and runs their
 * initialize, createPreActionItems, getDiskSpaceRequirements and install; when an install fails, the classes
 * installed so far and the failing one are rolled back, last first. Archives are looked for in packages/;
 * one that is not there is reported as absent. The schema upgrade takes the installation's parameters that the
 * setup records in registry/products/pw/focalpoint/database/ (dbms, host, sid, instanceName, userid, password...).
 * It prints one line per step and ends with +OK or +FAIL.
 * From i3root: java -cp ... com.sydalia.update.UpdateClassUtilitiesExample [update class ...]
 * (by default the three v8.7 to v9 classes).
 */
public class UpdateClassUtilitiesExample implements InterfaceUpdateClassUtilities
{
	public static final String[] V87_TO_V9_CLASSES = {"com.sydalia.update.v87Tov9.PWFPV87Tov9Update",
			"com.sydalia.update.v87Tov9.INFPV87ToV9Update", "com.sydalia.update.v87Tov9.BAV87Tov9Update"};

	private static final String PACKAGES_FOLDER = "packages";
	private static final String PW_TYPE_KEY = "registry/connection-pools/jdbc/pools/pw/type";
	private static final long STANDARD_DISK_SPACE = 10L * 1024 * 1024;

	private Logger m_logger = LogService.loadLogger("com.sydalia.update", null, "PW", "FP", null, null, false, null);

	public String registryGetValue(String key) throws PssInternalException
	{
		return QuickRegistry.getValue(key);
	}

	public void registrySetValue(String key, String value) throws PssInternalException
	{
		QuickRegistry.setValue(key, value);
	}

	public Element registryGetTree(String key) throws PssInternalException
	{
		return QuickRegistry.getTree(key);
	}

	public void registrySetTree(String parentKey, Element tree) throws PssInternalException
	{
		String key = parentKey + "/" + tree.getName();
		// The existing subtree is deleted first, so the given tree replaces it instead of merging
		// with it.
		QuickRegistry.delete(key);
		QuickRegistry.createDir(key);
		setTree(key, tree);
	}

	private void setTree(String key, Element tree) throws PssInternalException
	{
		List<Element> children = XMLUtility.getChildren(tree);
		// Only leaf elements become values. The text of an element that has children is dropped.
		if (children.isEmpty())
		{
			QuickRegistry.setValue(key, tree.getText());
		}
		for (Element child : children)
		{
			setTree(key + "/" + child.getName(), child);
		}
	}

	public void registryCreateDir(String key) throws PssInternalException
	{
		QuickRegistry.createDir(key);
	}

	public void registryDelete(String key, boolean ifExists) throws PssInternalException
	{
		if (!ifExists)
		{
			QuickRegistry.getTree(key); // throws when the key does not exist
		}
		QuickRegistry.delete(key);
	}

	public Element queryPwFree(String sql) throws PssInternalException
	{
		QueriesBuilder qb = new QueriesBuilder("pw", true);
		qb.addFreeQuery("1", sql, null);
		Element rowsets = qb.runRequestInFocal().getRootElement();
		XmlAnswer.checkNoErrorAllLevels(rowsets);
		return rowsets;
	}

	/**
	 * Copies the installed DDML, extracts the archive (its DDML goes to the installer's DDML folder), then runs the
	 * installer's upgrade of the PW schema (SchemaInstaller UPGRADE) in this JVM, from the copy to the DDML folder.
	 * The installer reads the installation's parameters from the registry (InstallParamsManager); this adds the two
	 * DDML folders to them, and the file group that the registry holds, which the installer sets every file group to.
	 */
	public void schemaPwUpdate(String archive, boolean overwrite, String poolName) throws PssInternalException
	{
		Map<String, String> parameters = new InstallParamsManager(true).getParams();
		try
		{
			File installed = Files.createTempDirectory("ddmls").toFile();
			// deleteOnExit removes entries in the reverse order of registration. The copies
			// registered after the folder are therefore deleted before it, while it is still
			// non-empty.
			installed.deleteOnExit();
			for (File ddml : new File(BaseSchemaInstaller.DDMLS_FOLDER).listFiles())
			{
				File copy = new File(installed, ddml.getName());
				Files.copy(ddml.toPath(), copy.toPath());
				copy.deleteOnExit();
			}
			// The copy is taken before the archive is extracted below, so it holds the DDML that
			// was installed before the upgrade overwrites it.
			parameters.put(BaseSchemaInstaller.OLD_DDML_PATH, installed.getPath() + File.separator);
		}
		catch (Exception e)
		{
			throw new PssInternalException("Cannot copy " + BaseSchemaInstaller.DDMLS_FOLDER, e);
		}
		packageExtractOnCurrentServer(archive, overwrite);
		parameters.put(BaseSchemaInstaller.NEW_DDML_PATH, BaseSchemaInstaller.DDMLS_FOLDER);
		parameters.put(BaseSchemaInstaller.FILEGROUP_NAME, QuickRegistry.getValue(BaseSchemaInstaller.STATS_TABLE_FILE_GROUP_NAME_REGISTRY_PATH));
		logMessage("Upgrading the schema of pool " + poolName);
		PrintStream stdout = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The installer writes its progress to System.out. It is captured here so its lines can be
		// checked, and it is restored in the finally block even when the installer throws.
		System.setOut(new PrintStream(output, true));
		try
		{
			new SchemaInstaller(null, System.out, "PW").upgradeSchema();
		}
		finally
		{
			System.setOut(stdout);
		}
		List<String> lines = Arrays.asList(output.toString().split(System.lineSeparator()));
		for (String line : lines)
		{
			System.out.println(line);
		}
		checkNoFail(SchemaInstaller.class.getName(), lines);
		// Empty output still splits into one empty line, so this check throws the
		// PssInternalException rather than an index error. The installer's last line must start
		// with +100 100.
		if (!lines.get(lines.size() - 1).startsWith("+100 100"))
		{
			throw new PssInternalException("The schema upgrade did not finish: " + lines);
		}
	}

	public void serviceUpdateInit(String initFile, String archive, String classPath, String jvmOptions)
			throws PssInternalException
	{
		File file = new File(initFile);
		if (!file.isFile())
		{
			report("service init file " + initFile + " (of " + archive + ") is absent");
			return;
		}
		Document init = new XmlBuilder(initFile).getDocument();
		Element root = init.getRootElement();
		for (String xml : new String[] {classPath, jvmOptions})
		{
			Element setting = XmlBuilder.loadString(xml).getRoot();
			// Any existing children named like the setting's root are removed, so the setting
			// replaces them instead of being added a second time.
			root.removeChildren(setting.getName());
			// The setting is detached from its parsed document before it is added, because JDOM
			// lets an element have only one parent.
			root.addContent((Element) setting.detach());
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			new XMLOutputter(Format.getPrettyFormat()).output(init, out);
		}
		catch (Exception e)
		{
			throw new PssInternalException("Cannot write " + initFile, e);
		}
	}

	public void packageExtractOnCurrentServer(String archive, boolean overwrite) throws PssInternalException
	{
		File zip = new File(PACKAGES_FOLDER, archive);
		if (!zip.isFile())
		{
			report("package " + archive + " is absent");
			return;
		}
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath())))
		{
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			{
				// Entry names are resolved against the current directory, so the archive's paths
				// follow the installation layout from the i3 root.
				File target = new File(entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
				}
				else if (overwrite || !target.exists())
				{
					if (target.getParentFile() != null)
					{
						target.getParentFile().mkdirs();
					}
					// REPLACE_EXISTING is needed when overwrite is true. ZipInputStream stops at
					// the end of the current entry, so only that entry is copied.
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		catch (Exception e)
		{
			throw new PssInternalException("Cannot extract " + zip.getPath(), e);
		}
		report("package " + archive + " extracted");
	}

	/**
	 * Runs the class's main in a JVM started from the i3 root (or workingDir under it), with this program's class
	 * path (the classPath given names the jars of the old installation layout) and its pw.* system properties.
	 */
	public List<String> runJavaScriptOnCurrentServer(String className, String classPath, String[] jvmOptions,
			String[] arguments, String input, String workingDir, String product, String component, int timeout)
			throws PssInternalException
	{
		logMessage("Running " + className + " for " + product + " " + component + " (class path given: " + classPath + ")");
		List<String> result = new ArrayList<String>();
		for (String line : runJava(className, jvmOptions, arguments, input, workingDir, timeout))
		{
			// A line like "+OK done" becomes two items, "OK" and "done". A bare "+FAIL" with no
			// blank is kept as one item.
			if (line.startsWith("+") && line.indexOf(' ') > 0)
			{
				result.add(line.substring(1, line.indexOf(' ')));
				result.add(line.substring(line.indexOf(' ') + 1));
			}
			else
			{
				result.add(line);
			}
		}
		return result;
	}

	/**
	 * @return the output lines of the class's main, run in a JVM of this machine
	 * @throws PssInternalException when it fails (exit code, or +FAIL then its message) or does not end in time
	 */
	private List<String> runJava(String className, String[] jvmOptions, String[] arguments, String input,
			String workingDir, int timeout) throws PssInternalException
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		// The child JVM gets this program's pw.* system properties, so it sees the same
		// installation settings.
		for (Enumeration<?> names = System.getProperties().propertyNames(); names.hasMoreElements();)
		{
			String name = (String) names.nextElement();
			if (name.startsWith("pw."))
			{
				command.add("-D" + name + "=" + System.getProperty(name));
			}
		}
		addAll(command, jvmOptions);
		command.add(className);
		addAll(command, arguments);

		List<String> lines = new ArrayList<String>();
		try
		{
			// Standard error is merged into standard output, so one reader drains both. A full
			// error pipe cannot then block the child.
			ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
			builder.directory(new File(workingDir == null || workingDir.length() == 0 ? "." : workingDir));
			Process process = builder.start();
			// Closing stdin, even with no input, lets a child that reads its input see end of
			// stream.
			try (OutputStream stdin = process.getOutputStream())
			{
				if (input != null)
				{
					stdin.write(input.getBytes("UTF-8"));
				}
			}
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			// Output is read on a separate thread while waitFor runs. Otherwise a child that fills
			// the pipe buffer would block and hit the timeout.
			Thread reader = new Thread()
			{
				public void run()
				{
					try
					{
						for (String line = out.readLine(); line != null; line = out.readLine())
						{
							lines.add(line.trim());
						}
					}
					catch (Exception e)
					{
						// the stream ends with the process
					}
				}
			};
			reader.start();
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS))
			{
				process.destroyForcibly();
				// This exception passes the PssInternalException catch below unwrapped.
				throw new PssInternalException(className + " did not end in " + timeout + " ms");
			}
			// join makes sure every output line is in the list before it is checked or reported.
			reader.join();
			if (process.exitValue() != 0)
			{
				throw new PssInternalException(className + " ended with exit code " + process.exitValue() + ": " + lines);
			}
		}
		catch (PssInternalException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PssInternalException("Cannot run " + className, e);
		}
		checkNoFail(className, lines);
		return lines;
	}

	/**
	 * @throws PssInternalException with the lines after +FAIL (the message and its parameters) when the output holds +FAIL
	 */
	private static void checkNoFail(String className, List<String> lines) throws PssInternalException
	{
		// Lines are trimmed when read, so "+FAIL" must be a whole line on its own.
		int fail = lines.indexOf("+FAIL");
		if (fail >= 0)
		{
			throw new PssInternalException(className + " failed: " + lines.subList(fail + 1, lines.size()));
		}
	}

	public void fileDeleteOnCurrentServerIfExists(String path) throws PssInternalException
	{
		File file = new File(path);
		if (file.exists() && !file.delete())
		{
			throw new PssInternalException("Cannot delete " + path);
		}
	}

	public ServerDetails getServerDetailsCurrent()
	{
		return new ServerDetails()
		{
			public String getOsFlavor()
			{
				return System.getProperty("os.name").startsWith("Windows") ? "Windows" : "Unix";
			}
		};
	}

	public String getPwType() throws PssInternalException
	{
		return QuickRegistry.getValue(PW_TYPE_KEY);
	}

	public long diskSpaceStandard()
	{
		return STANDARD_DISK_SPACE;
	}

	public void logMessage(String message)
	{
		m_logger.log(Level.INFO, message);
	}

	/**
	 * Runs the update classes as the upgrade framework does.
	 * @return true when every class installed, false when the upgrade failed (and was rolled back)
	 */
	public boolean runUpdate(String[] classNames)
	{
		List<InterfaceUpdateClass> steps = new ArrayList<InterfaceUpdateClass>();
		try
		{
			long diskSpace = 0;
			for (String className : classNames)
			{
				InterfaceUpdateClass step = (InterfaceUpdateClass) Class.forName(className).getDeclaredConstructor().newInstance();
				step.initialize(new Element("update-class").setAttribute("name", className));
				step.createPreActionItems(this);
				diskSpace += step.getDiskSpaceRequirements(this);
				steps.add(step);
			}
			// Every class is created, initialized and asked for its disk space before any install
			// starts. An exception here means nothing has been installed, so nothing is rolled
			// back.
			long free = new File(".").getUsableSpace();
			report("disk space needed " + diskSpace + ", free " + free);
			// Not enough space ends the run before any install, with nothing to roll back.
			if (diskSpace > free)
			{
				return false;
			}
		}
		catch (Exception e)
		{
			report("cannot start the upgrade: " + e);
			m_logger.log(Level.SEVERE, "The upgrade cannot start", e);
			return false;
		}
		// The steps list has the same order as classNames, so index i names the same class in
		// both.
		for (int i = 0; i < steps.size(); i++)
		{
			try
			{
				report(classNames[i] + " install");
				steps.get(i).install(this);
				report(classNames[i] + " installed");
			}
			catch (Throwable t)
			{
				report(classNames[i] + " failed: " + t);
				m_logger.log(Level.SEVERE, classNames[i] + " failed", t);
				// The failing class is rolled back too, then those before it, last first. A
				// rollback that throws is reported and the remaining ones still run.
				for (int j = i; j >= 0; j--)
				{
					try
					{
						steps.get(j).rollback(t, this);
						report(classNames[j] + " rolled back");
					}
					catch (Throwable r)
					{
						report(classNames[j] + " rollback failed: " + r);
					}
				}
				return false;
			}
		}
		return true;
	}

	private void report(String line)
	{
		System.out.println(line);
		logMessage(line);
	}

	private static void addAll(List<String> list, String[] items)
	{
		if (items != null)
		{
			for (String item : items)
			{
				list.add(item);
			}
		}
	}

	public static void main(String[] args)
	{
		// The exit code and the last line, +OK or +FAIL, follow the same convention that
		// checkNoFail reads from child runs.
		boolean done = new UpdateClassUtilitiesExample().runUpdate(args.length > 0 ? args : V87_TO_V9_CLASSES);
		System.out.println(done ? "+OK" : "+FAIL");
		System.exit(done ? 0 : 1);
	}
}
