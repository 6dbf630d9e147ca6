package com.zenvavio.transformer.configfiles;

/**
 * A request to re-resolve SmartReferences, carrying the reason and an optional scope.
 */
public class ReferenceResolutionRequest
{
	/**
	 * Every request must carry one of these reasons.
	 */
	public enum Reason {BULK_CHANGE, NEW_FILE, GROUP_OR_NAMESPACE_CHANGE};		
	private Reason _reason;
	private Object _scope;

	/** There should always be a reason, but the source of the change may be unknown or unspecified */
	public ReferenceResolutionRequest(Reason reason, Object source)
	{
		// A null reason is rejected, but a null scope is allowed and means the source is unknown.
		if(null == reason) throw new IllegalArgumentException("reason cannot be null");
		_reason = reason;
		_scope = source;
	}
	
	/** Accessor: get the reason for re-resolving references */
	public Reason getReason()
	{
		return _reason;
	}
	
	/** Accessor: get the thing that is a likely source of a defined name or namespace change that might affect references */		
	public Object getScope()
	{
		return _scope;
	}

	/** A more convenient type for identifying a new ConfigFile scope for resolution purposes */ 	
	public static class NewFile extends ReferenceResolutionRequest
	{
		private ConfigFile _newFile;

		protected NewFile(ConfigFile newFile)
		{
			// The scope is the file's project, not the file; newFile must not be null.
			super(Reason.NEW_FILE, newFile.getProject());
			_newFile = newFile;
		}
		
		public ConfigFile getNewFile()
		{
			return _newFile;
		}
	}
}
