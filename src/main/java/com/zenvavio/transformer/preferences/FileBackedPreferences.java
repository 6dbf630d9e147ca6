/*
 * Keeps a preferences tree in memory and mirrors it to an XML file. The factory methods build an
 * instance, set the root element name and call load, which detaches the change listener while it
 * clears and decodes so that reading never counts as an edit. A read through getNestedMapBranch,
 * or a change reported by the listener, opens an active window and schedules timesUp on a shared
 * daemon timer 250 ms later. timesUp writes the whole tree if any edit arrived in the window. The
 * file's modification time, recorded after each load and write, is how changes made on disk by
 * someone else are detected.
 */
package com.zenvavio.transformer.preferences;

import com.zenvavio.logging.DefaultApplicationLogEntry;
import com.zenvavio.logging.IApplicationLogEntry;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.util.NestedMapEvent;
import com.zenvavio.transformer.util.NestedMapListener;
import com.zenvavio.transformer.util.NestedMapOfStrings;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.util.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * A java.util.Preferences API implementation that writes its data away into an XML file.
 * Changes are written back to the file shortly after they are made.
 *
 */
public class FileBackedPreferences extends NestedMapPreferencesImplementation
{
	private static final Logger LOG = LoggerFactory.getLogger(FileBackedPreferences.class);
	
	private static final String USER_ROOT_NAME = "UserPreferences";
	
	public final static String USER_PREFERENCES_FILE_NAME = "user-preferences.xml";
	public final static String RUNTIME_PREFERENCES_FILE_NAME = "settings.xml";

	private static final String RUNTIME_PREF_LEAF = "Setting";

	private static final String RUNTIME_PREF_BRANCH = "Settings";
	
	/**
	 * Never null after construction; both constructors reject null before assigning it.
	 */
	private File              _backingFile;
	/**
	 * Outer XML element name passed to the decoder on load and to the writer on flush; the factory
	 * methods set it before load.
	 */
	private String 			  _rootElementName;
	/**
	 * Attached to the root map at the end of each load; every event kind it receives leads to
	 * nestedMapChanged.
	 */
	private NestedMapListener _rootMapListener = new RootMapListener();

	/**
	 * Modification time as of the last load or write; File.lastModified gives 0 for a missing
	 * file, so a file never created still matches the initial 0.
	 */
	private long    _lastKnownMTime;
	/**
	 * True from activate until timesUp runs; _modifiedWhileActive records whether an edit arrived
	 * in that window and so whether timesUp must write.
	 */
	private boolean _active;
	private boolean _modifiedWhileActive;

	private static final AtomicInteger SERIAL_NUMBER = new AtomicInteger(0);
	/**
	 * One daemon timer shared by every instance, so pending writes do not keep the JVM alive; its
	 * name takes a value from the serial counter.
	 */
	private static Timer _timer = new Timer("TransformerFileBackedPreferencesTimer-" + serialNumber(), true);
	
	/**
	 * Delay in milliseconds between opening an active window and the timesUp call that may write
	 * the file.
	 */
	private static final long WAIT_TIME = 250;

	protected FileBackedPreferences(String prefName, File backingFile)
	{
		super(prefName);
		if (backingFile == null)
			throw new IllegalArgumentException("A backing file for the preferences must be specified.");
		else
			_backingFile = backingFile;
	}

	protected FileBackedPreferences(String prefName, File backingFile, String leafElementName, String branchElementName)
	{
		super(prefName, leafElementName, branchElementName);
		if (backingFile == null)
			throw new IllegalArgumentException("A backing file for the preferences must be specified.");
		else
			_backingFile = backingFile;
	}
	
	private static File createRuntimePrefsFile(File dir)
	{
		if (dir == null)
			throw new IllegalArgumentException("A Directory must be specified.");
		else
			return new File(dir, RUNTIME_PREFERENCES_FILE_NAME);
	}
	private static File createUserPrefsFile(File dir)
	{
		if (dir == null)
			throw new IllegalArgumentException("A Directory must be specified.");
		else
			return new File(dir, USER_PREFERENCES_FILE_NAME);
	}

	public static FileBackedPreferences createUserPreferences(File dir)
	{
		// The root element name must be set before load, because load hands it to the decoder.
		FileBackedPreferences prefs = new FileBackedPreferences(USER_ROOT_NAME, createUserPrefsFile(dir));
		prefs.setRootElementName(USER_ROOT_NAME);
		prefs.load();
		return prefs;
	}

	public static FileBackedPreferences createRuntimeUserPreferences(File dir)
	{
		// Uses Setting and Settings as the leaf and branch element names, and Settings also as the
		// root element name.
		FileBackedPreferences prefs = new FileBackedPreferences(USER_ROOT_NAME, createRuntimePrefsFile(dir), RUNTIME_PREF_LEAF, RUNTIME_PREF_BRANCH);
		prefs.setRootElementName(RUNTIME_PREF_BRANCH);
		prefs.load();
		return prefs;
	}
	
	/**
	 * Branch nodes reach their maps through here, so the first access after a quiet period opens a
	 * window, and activate(true) reloads first if the file changed on disk.
	 */
	public synchronized NestedMapOfStrings getNestedMapBranch(String fullKey)
	{
		if (!_active) {
			activate(true);
		}
		return super.getNestedMapBranch(fullKey);
	}
	
	/**
	 * Writes at once if an edit is pending and closes the window; the task already scheduled still
	 * runs later and finds the flag cleared unless new edits arrived.
	 */
	public void flush() 
	{
		timesUp();
	}
	
	public void setRootElementName(String rootElementName) 
	{
		_rootElementName = rootElementName;
	}
	
	protected File getBackingFile() {
		return _backingFile;
	}
	
	/**
	 * Returns 0 when the backing file does not exist.
	 */
	public long getPrefsTimestamp()
	{
		return _backingFile.lastModified();
	}
	
	public void load()
	{
		// Uses the superclass lookup so that loading does not itself open an active window.
		NestedMapOfStrings wsContents = super.getNestedMapBranch(ROOT_PATH);
		// Detaching the listener keeps the clearing and decoding from reaching nestedMapChanged as
		// if they were user edits; it is re-attached at the end.
		wsContents.removeListener(_rootMapListener);
		// When the file is absent the decode step is skipped and the tree stays empty.
		wsContents.removeAll();
		if (_backingFile.exists())
		{
			ConfigDecodableDecoder decoder = TransformerEnv.getConfigDecodableDecoder();
			try (FileReader reader = new FileReader(_backingFile))
			{
				decoder.decode(getRootElementName(), wsContents, new InputSource(reader));
			}
			catch (ConfigFileStructureException e) 
			{
				// A structurally bad file is only logged as a warning, and loading carries on with
				// whatever the map holds.
				IApplicationLogEntry ale = new DefaultApplicationLogEntry("FileBacked Preferences '{}' contains errors; " + e.getMessageNoName(), _backingFile.getAbsolutePath());
				TransformerEnv.logWarning(ale);
			}
			catch (IOException e) 
			{
				LOG.error("Exception raised!", e);
			}
			finally
			{
				// Recorded even after a failed read, so the same unchanged file is not reloaded on
				// every activation.
				_lastKnownMTime = getPrefsTimestamp();
			}
		}
		wsContents.addListener(_rootMapListener);
	}
	
	protected String getRootElementName() 
	{
		return _rootElementName;
	}
	
	private void flushStructure()
	{
		if (_backingFile != null) {
			// Serializes the whole tree, not just what changed, and replaces the file contents
			// with it.
			String contents = ConfigDecodableDecoder.writeXMLFragment(getRootElementName(), super.getNestedMapBranch(ROOT_PATH), XMLSerializer.SERIALIZE_FORMATTED);
			writeContentsToFile(contents);
		}
	}

	/**
	 * Opens an active window. With checkTimestamp, a file changed since the last load or write is
	 * reloaded, replacing the in-memory tree. Then timesUp is scheduled WAIT_TIME ms later. The
	 * only callers are synchronized methods, which guard the flags.
	 */
	private void activate(boolean checkTimestamp)
	{
		if (checkTimestamp && 
			getPrefsTimestamp() != _lastKnownMTime) 
		{
			//The file has changed since it was last read. Reload it and rebase off
			//of it
			load();
			// load records the time only when the file exists, so this line also covers a file
			// deleted since the last read, whose time is now 0.
			_lastKnownMTime = getPrefsTimestamp();
		}
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				timesUp();
			}
		};
		// Each activation schedules its own one-shot task, which runs on the timer thread and
		// takes this object's lock through timesUp.
		_timer.schedule(task, WAIT_TIME);
		_active = true;
	}
	
	/**
	 * Runs from the timer thread or from flush. Recording the time after writing lets later
	 * activations and edits tell this object's own write apart from an outside change.
	 */
	private synchronized void timesUp()
	{
		if (_modifiedWhileActive)
		{
			flushStructure();
			_lastKnownMTime = getPrefsTimestamp();
		}
		_modifiedWhileActive = false;
		_active              = false; 
	}

	private void writeContentsToFile(String contents)
	{
		// Missing parent directories are created before the first write; a failed mkdirs is only
		// logged and the write is still attempted, and any IOException from it is logged below.
		if (! _backingFile.exists()) 
		{
			File parentDir = _backingFile.getParentFile();
			if (! parentDir.exists()) {
				if (! parentDir.mkdirs()) {
					IApplicationLogEntry ale = new DefaultApplicationLogEntry(backingFileErrorMsg("Failed to create parent directory '{}' for backing store file '{}'"), new IOException("Could not create directory"), 
							parentDir.getAbsolutePath(), _backingFile.getAbsolutePath());
					TransformerEnv.logError(ale);
				}
			}
		}
		// An existing read-only file is skipped with a warning, and the in-memory changes stay
		// unwritten.
		if (_backingFile.exists() && !_backingFile.canWrite())
		{
			IApplicationLogEntry ale = new DefaultApplicationLogEntry(backingFileErrorMsg("Cannot write to preferences file '{}'"), _backingFile.getAbsolutePath());
			TransformerEnv.logWarning(ale);
		}
		else
		{
			// FileWriter truncates the file and writes it with the platform default charset.
			try (FileWriter writer = new FileWriter(_backingFile))
			{
				writer.write(contents);
			}
			catch (IOException e)
			{
				IApplicationLogEntry ale = new DefaultApplicationLogEntry(backingFileErrorMsg("A problem occurred when trying to write preferences to file '{}'"), e, _backingFile.getAbsolutePath());
				TransformerEnv.logError(ale);			
			}
		}		
	}
	
	private String backingFileErrorMsg(String message)
	{
		// On systems other than Windows, a hint about root permissions is appended to the message.
		return (Environment.isWindowsEnvironment()) ? message
													:  message + "\n" +
													   "Note: first use of java.util.Preferences api on a non-Windows machine may require root permissions";
	}

	/**
	 * Inside a window an edit only sets the flag. Outside a window, if the file changed on disk
	 * since the last load or write, the edit is logged as a conflict and no write is scheduled.
	 * Otherwise a window opens and the flag is set so that timesUp writes.
	 */
	private synchronized void nestedMapChanged()
	{
		if (_active) {
			_modifiedWhileActive = true;
		}
		else {
			if (getPrefsTimestamp() != _lastKnownMTime) 
			{
				IApplicationLogEntry ale = new DefaultApplicationLogEntry("A conflict has occurred between concurrent updates to '" + _preferenceName + "' settings - please review them");
				TransformerEnv.logError(ale);
			}
			else {
				activate(false);
				_modifiedWhileActive = true;
			}
		}
	}

	private static int serialNumber() {
		return SERIAL_NUMBER.getAndIncrement();
	}

	/**
	 * Handles inserts, removals, loss of parent and structure changes alike by calling
	 * nestedMapChanged.
	 */
	private class RootMapListener implements NestedMapListener
	{
		@Override
		public void elementsInserted(NestedMapEvent e)
		{
			nestedMapChanged();
		}
		
		@Override
		public void parentLost(NestedMapEvent e)
		{
			nestedMapChanged();
		}
		
		@Override
		public void elementsRemoved(NestedMapEvent e)
		{
			nestedMapChanged();
		}
		
		@Override
		public void structureChanged(NestedMapEvent e)
		{
			nestedMapChanged();
		}
	}
}
