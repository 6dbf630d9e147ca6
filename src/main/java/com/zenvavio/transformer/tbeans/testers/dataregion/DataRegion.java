/*
 * Base for all regions: holds the region's data as byte[], String or null, together with a link to
 * its parent composite. The file region and the dad node region are found by walking up the parent
 * chain. Every setData checks the value against the encoding basis and the file's decoded state,
 * then marks the ancestors stale so they rejoin. Subclasses supply the basis and the in-place
 * encode and decode.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

public abstract class DataRegion
{
	/** This can be byte[] or String */
	protected Object _data = null;
	private CompositeRegion _parent;

	public final CompositeRegion getParent()
	{
		return _parent;
	}

	public void attachedToParent(CompositeRegion parent)
	{
		_parent = parent;
	}

	/**
	 * Unlike guardSetData, there is no null check here: with no file region above, this throws
	 * NullPointerException.
	 */
	public boolean isDecoded()
	{
		return getFileRegion()._isDecoded;
	}

	public FileRegion getFileRegion()
	{
		return _parent == null ? null : _parent.getFileRegion();
	}

	public DadNodeRegion getDadNodeRegion()
	{
		// DadNodeRegion overrides this to return itself, which ends the walk at the nearest dad
		// node region.
		return _parent == null ? null : _parent.getDadNodeRegion();
	}

	public void removedFromParent()
	{
		_parent = null;
	}

	public void setData(Object data)
	{
		guardSetData(data);

		_data = data;
		// Tells the parent its joined data is out of date, so its next getData joins again.
		makeParentDataStale();
	}

	public Object getData()
	{
		return _data;
	}

	public boolean isMissing()
	{
		return false; 		// only defined dad nodes can be missing - not arbitrary trees
	}

	protected void makeParentDataStale()
	{
		CompositeRegion parent = getParent();

		if (parent != null)
			parent.makeDataStale();
	}

	/**
	 * Text regions take bytes before the file is decoded and Strings after, while binary regions
	 * refuse Strings; setting "abc" on a text region of an undecoded file therefore throws, and
	 * null passes every check once attached.
	 */
	void guardSetData(Object data)
	{
		if (data != null && !(data instanceof byte[]) && !(data instanceof String))
			throw new IllegalStateException("Data must be byte[] or String");

		RegionEncodingBasis reb = getEncodingBasis();
		FileRegion fr = getFileRegion();

		if (fr == null)
			throw new IllegalStateException("Region not attached to a File Region");

		if (reb == RegionEncodingBasis.BINARY)
		{
			if (data instanceof String)
				throw new IllegalStateException("Trying to set binary region as String");
		}
		else
		{
			if (fr.isDecoded())
			{
				if (data instanceof byte[])
					throw new IllegalStateException("Trying to set data as bytes when already decoded");
			}
			else
			{
				if (data instanceof String)
					throw new IllegalStateException("Trying to set data as String when not decoded");
			}
		}
	}

	public abstract RegionEncodingBasis getEncodingBasis();

	protected abstract void decode(Charset charsetForImpliedDecoding) throws CharacterCodingException;

	protected abstract void encode(Charset charsetForImpliedEncoding) throws CharacterCodingException;
}
