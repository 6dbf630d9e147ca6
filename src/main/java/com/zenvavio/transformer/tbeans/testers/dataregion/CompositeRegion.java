/*
 * Keeps a region's own data and its sub-regions in step lazily, using two stale flags. setData
 * stores whole data, drops the sub-regions and marks them stale, and split later asks the file
 * region's assembler to rebuild them from that data. Changes below, such as a child's setData or
 * an encode or decode pass, call makeDataStale, which climbs through every ancestor, and getData
 * then runs join to rebuild the data from the sub-regions. It also derives an encoding basis and
 * searches sub-regions, depth first, for charset clues.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.util.CharsetHelper;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.List;

public abstract class CompositeRegion extends DataRegion
{
	/**
	 * True when the sub-regions no longer reflect _data and must be rebuilt by split before they
	 * can be trusted.
	 */
	private boolean _subRegionsStale;
	/**
	 * True when _data lags behind edited sub-regions, so getData has to join before returning it.
	 */
	private boolean _dataIsStale;
	/**
	 * Set only while split runs, so children being filled in during the split do not mark this
	 * region stale.
	 */
	private boolean _splitInProgress;

	@Override public void setData(Object data)
	{
		super.setData(data);
		_subRegionsStale = true;
		// The new data becomes the source of truth, so the old children are discarded and the data
		// itself is current.
		doClearSubRegions();
		_dataIsStale = false;
	}

	@Override public Object getData()
	{
		if (_dataIsStale)
			join();

		return _data;
	}

	/**
	 * Reached from a child's makeParentDataStale, so staleness climbs the parent chain until it
	 * meets a region that is in the middle of a split.
	 */
	protected void makeDataStale()
	{
		if (!_splitInProgress)
		{
			_dataIsStale = true;
			makeParentDataStale();
		}
	}

	protected abstract List<DataRegion> getSubRegions();

	protected abstract void doClearSubRegions();

	/**
	 * Does nothing unless the sub-regions are stale, and refuses stale data because children built
	 * from it would miss the edits still held only in the sub-regions.
	 */
	protected void split()
	{
		if (_subRegionsStale && !_splitInProgress)
		{
			if (_dataIsStale)
				throw new IllegalStateException("Splitting not possible when data is stale");

			_splitInProgress = true;

			try
			{
				// If the assembler throws, _subRegionsStale stays true and the finally still
				// clears the guard, so a later call can try again.
				getFileRegion().getAssembler(this).splitData(this);

				_subRegionsStale = false;
			}
			finally
			{
				_splitInProgress =false;
			}
		}
	}

	/**
	 * Rebuilds _data from the sub-regions through the assembler; it needs current sub-regions,
	 * since joining stale ones would overwrite data with outdated pieces.
	 */
	protected void join()
	{
		if (!_dataIsStale)
			return;

		if (_subRegionsStale)
			throw new IllegalStateException("Joining is not possible when sub regions are stale");

		getFileRegion().getAssembler(this).joinData(this);

		_dataIsStale = false;
	}

	/**
	 * Any BINARY child makes the whole region BINARY at once; children that agree give their
	 * shared basis, and mixed text bases give TEXT_COMPOSITE, so TEXT_XML plus TEXT_JSON yields
	 * TEXT_COMPOSITE while two TEXT_XML children yield TEXT_XML.
	 */
	@Override public RegionEncodingBasis getEncodingBasis()
	{
		RegionEncodingBasis basis = null;
		List<DataRegion> dataRegions = getSubRegions();

		for (DataRegion region : dataRegions)
		{
			RegionEncodingBasis childBasis = region.getEncodingBasis();

			switch (childBasis)
			{
				case BINARY:
					return RegionEncodingBasis.BINARY;

				default:
					if (basis == null)
						basis = childBasis;
					else if (basis != childBasis)
						basis = RegionEncodingBasis.TEXT_COMPOSITE;
			}
		}

		// With no sub-regions, the basis falls back on the dad node region's serializer: BINARY if
		// that is binary, otherwise TEXT_COMPOSITE.
		if (basis == null)
		{
			DadNodeRegion dnr = getDadNodeRegion();

			if (dnr != null && dnr.getMomNodeContentEncodingBasis() == RegionEncodingBasis.BINARY)
				return RegionEncodingBasis.BINARY;
			else
				return RegionEncodingBasis.TEXT_COMPOSITE;
		}
		else
			return basis;
	}

	/**
	 * Children are converted first, and only then is this region marked stale, so the next getData
	 * joins the encoded pieces.
	 */
	@Override protected void encode(Charset charsetForImplicit) throws CharacterCodingException
	{
		for (DataRegion region : getSubRegions())
			region.encode(charsetForImplicit);

		makeDataStale();
	}

	@Override protected void decode(Charset charsetForImpliedDecoding) throws CharacterCodingException
	{
		for (DataRegion region : getSubRegions())
			region.decode(charsetForImpliedDecoding);

		makeDataStale();
	}

	/**
	 * Looks through the sub-regions for enough clues as to what charset the file is now probably encoded in.
	 * Returns null if no clue is found.
	 */
	protected Charset workoutCharsetForImpliedDecoding()
	{
		List<DataRegion> dataRegions = getSubRegions();

		Charset defaultPlatform = Charset.defaultCharset();
		Charset utf8 = Charset.forName("UTF-8");

		for (DataRegion region : dataRegions)
		{
			if (region instanceof AtomicRegion)
			{
				switch (region.getEncodingBasis())
				{
					case TEXT_CHARSET_IMPLIED:
					{
						// Decodes the implied-charset bytes with CharsetHelper, using the root
						// container charset name and the test-data decode order; only a result
						// whose basis is not UTF_8 counts as a clue, otherwise the search goes on.
						CharsetHelper.CodingOperationResult<String> result = CharsetHelper.decode((byte[])region.getData(), getFileRegion().getRootContainerCharsetName(), CharsetHelper.TESTDATA_DECODE_ORDER);

						if (result.getCharsetBasis() != CharsetHelper.CharsetBasis.UTF_8)
							return result.getCharset();
					}
					break;

					case TEXT_XML:
					case TEXT_JSON:
					case TEXT_CHARSET_MESSAGE_CONTENT_FACTORY:
						Charset cs = ((ContentRegion)region).getExplicitCharset();

						// An explicit charset counts only when it is UTF-8 or the platform
						// default.
						if (cs != null && (cs.equals(utf8) || cs.equals(defaultPlatform)))
							return cs;
						break;
				}
			}
			else
			{
				// Any non-atomic sub-region is cast to CompositeRegion and searched recursively;
				// the first non-null answer, in sub-region order, wins.
				CompositeRegion composite = (CompositeRegion)region;

				Charset cs = composite.workoutCharsetForImpliedDecoding();

				if (cs != null)
					return cs;
			}
		}

		return null;
	}

	/**
	 * Looks through the sub-regions for enough clues as to what charset may be used to write them out.
	 * Returns null if no clue is found.
	 */
	protected Charset workoutCharsetForImpliedEncoding()
	{
		List<DataRegion> dataRegions = getSubRegions();

		Charset defaultPlatform = Charset.defaultCharset();
		Charset utf8 = Charset.forName("UTF-8");

		for (DataRegion region : dataRegions)
		{
			if (region instanceof AtomicRegion)
			{
				switch (region.getEncodingBasis())
				{
					case TEXT_CHARSET_IMPLIED:
					{
						// Mirrors the decoding search, except that a DEFAULT_PLATFORM result is
						// not a clue and TEXT_JSON regions are not consulted.
						CharsetHelper.CodingOperationResult<byte[]> result = CharsetHelper.encode((String)region.getData(), getFileRegion().getRootContainerCharsetName(), CharsetHelper.TESTDATA_ENCODE_ORDER);

						if (result.getCharsetBasis() != CharsetHelper.CharsetBasis.DEFAULT_PLATFORM)
							return result.getCharset();
					}
					break;

					case TEXT_XML:
					case TEXT_CHARSET_MESSAGE_CONTENT_FACTORY:
						Charset cs = ((ContentRegion)region).getExplicitCharset();

						if (cs != null && (cs.equals(utf8) || cs.equals(defaultPlatform)))
							return cs;
						break;
				}
			}
			else
			{
				CompositeRegion composite = (CompositeRegion)region;

				Charset cs = composite.workoutCharsetForImpliedEncoding();

				if (cs != null)
					return cs;
			}
		}

		return null;
	}
}
