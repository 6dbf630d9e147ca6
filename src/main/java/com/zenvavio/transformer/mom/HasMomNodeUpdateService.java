package com.zenvavio.transformer.mom;

/**
 * Interface for classes which want to provide an update service for subordinate MomNodes.
 */
public interface HasMomNodeUpdateService {

	/**
	 * Sets the service that subordinate MomNodes obtain through getUpdateService().
	 */
	void setUpdateService(MomNodeUpdateService mnus);

	public MomNodeUpdateService getUpdateService();

}
