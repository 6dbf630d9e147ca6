package com.zenvavio.transformer.w3c.xmlschema.exporter;

import com.zenvavio.actionrequests.IActionRequest;

/**
 * Interface required by the export facility to get information
 * about what it needs to do.
 *
 */
public interface IExporterRequest extends IActionRequest
{
	/**
	 * If the user initiated the selection of the
	 * elements from a dialog, it is important
	 * that the user know that problems have
	 * been encountered.
	 *
	 * @param msg error message to be logged.
	 */
	public void printError(String msg);

	/**
	 * If the user initiated the selection of the
	 * elements from a dialog, we need to be able to
	 * tell the progress bar when its done.
	 *
	 * @param max number of operations.
	 */
	public void setProgressMax(int max);

}
