package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.logging.TApplicationLogEntry;
import com.zenvavio.transformer.logging.TApplicationLogLink;

/**
 * LogEntrySearchRecorder is a utility class to record search results
 * to the application log.
 * The search matches need to be grouped by the file they are occurring
 * in. Hence, [to avoid running trough the search results twice (once to
 * cull them per file and once per file to do the recording] the
 * first match per file which is found causes the file name to be written
 * to the application log, followed by the result found in the file.
 */
public abstract class LogEntrySearchRecorder implements SearchResultsRecorder {
	private String _fileName;
	private static final int MAX_WIDTH = 50;

	protected abstract void writeLogEntry(TApplicationLogEntry ale);

	@Override
	public void recordSearchResults(ConfigObject co, Object fieldMatched) {
		ConfigFile cf = co.getDefiningConfigFile();
		String fileName = cf.getName();
		// Results are assumed grouped by file. A header entry is written only when the file
		// changes, so results from the same file arriving apart get repeated headers.
		if (_fileName == null || !fileName.equals(_fileName)) {
			TApplicationLogEntry ale = new TApplicationLogEntry(fileName);
			ale.addLink(cf);
			TransformerEnv.logInfo(ale);
			_fileName = fileName;
		}
		String matched = fieldMatched.toString();
		if (matched.length() > MAX_WIDTH) {
			// For example, a 60-char match keeps its first 50 chars and gets a "...(more)" suffix.
			matched = matched.substring(0, MAX_WIDTH) + "...(more)";
		}
		// The match goes into the message text, so a match containing {} could be taken as a
		// placeholder.
		TApplicationLogEntry ale = new TApplicationLogEntry("  '" + matched + "' -  {}", new TApplicationLogLink(co));
		TransformerEnv.logInfo(ale);
	}
}
