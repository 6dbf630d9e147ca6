package com.zenvavio.transformer.dad;

public interface PotentiallyUnusable
{

	/**
	 * Set this object as unusable with message and context
	 * @param message The message as to why unusable
	 * @param context The object that caused it to become unusable. This may already have been saved
	 */
	public void setUnusable( String message, Object context);

	/**
	 * Set this object as usable (with respect to errors, at least) and reset all its metadata.
	 * @param context In case it was unusable via the given context and now usable. See setUnusable().
	 */
	public void setUsable( Object context);

	/**
	 * Set this object as unusable with message and this object as context
	 * @param message The message as to why unusable
	 */
	public void setUnusable( String message );

	/**
	 * Set this object as usable (with respect to errors, at least) and reset all its metadata. Note this context will be
	 * this object. See setUnusable().
	 */
	public void setUsable();

	/**
	 * True between a setUnusable call and the following setUsable call.
	 */
	public boolean isUnusable();
}
