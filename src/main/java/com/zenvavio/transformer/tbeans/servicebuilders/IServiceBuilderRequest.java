/*
 * Declares what a service build request offers on top of an action request with a project:
 * assembling config files and writing them into a jar, starting the build process with arguments
 * and a class path, output locations and names, a build-all flag, and a string-keyed store of user
 * objects.
 */
package com.zenvavio.transformer.tbeans.servicebuilders;

import com.zenvavio.actionrequests.IActionRequest;
import com.zenvavio.runtime.ProcessException;
import com.zenvavio.transformer.dad.HasProject;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Wrapper used for returning information about a processing
 * request to perform a Service Build. 
 */
public interface IServiceBuilderRequest extends IActionRequest, HasProject {

	public Set getRequiredDataSourceNames();
	public void buildProjectJar() throws Exception;
	
	void writeConfigFilesToJar(JarOutputStream outputStream) throws IOException;
	void startBuildProcess(String[] args, String[] classPath)
			throws ProcessException;
	File getOutputDirectory();
	String getProjectJarFilePath();
	JarOutputStream openJarOutputStream(Manifest manifest)
			throws IOException;
	void setBuildAll(boolean b);
	boolean getBuildAll();
	/**
	 * Objects are stored and fetched by key through putUserObject and getUserObject, so callers
	 * share data by agreeing on key strings.
	 */
	Object getUserObject(String key);
	void putUserObject(String key, Object userObject);
	String getLanguageLevel();
	void assembleConfigFiles() throws Exception;
	String getPackageName();
	String getMainArtefactFileName();

}
