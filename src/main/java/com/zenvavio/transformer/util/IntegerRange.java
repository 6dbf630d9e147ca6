package com.zenvavio.transformer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles comma-separated list of integer ranges. 
 */
public class IntegerRange
{
	private String _origin;
	private List<Range> _rangeList;
	private int _rangeMin, _rangeMax;
	
	/**
	 * @param rangeList  Comma-separated list of non-negative integer ranges (at least one range must be provided).<BR>
	 *          Ranges may be in the form 999 (the number itself) or 222-888 (the inclusive range).<BR>
	 */
	public IntegerRange(String rangeList)
	{
		// split(",") drops trailing empty pieces. An input such as "," gives an empty array, but
		// "" gives one empty piece, which Range then rejects.
		String[] rangeStrings = rangeList.split(","); //$NON-NLS-1$
		if (rangeStrings.length == 0)
		{
			throw new IllegalArgumentException(
				"Expression '" + rangeList + "' does not represent a valid integer range");
		}
		_rangeList = new ArrayList<Range>(rangeStrings.length);
		for (String rangeExpr: rangeStrings)
		{
			Range r = new Range(rangeExpr);
			_rangeList.add(r);
			if (_rangeList.size() == 1)
			{
				_rangeMin = r._min;
				_rangeMax = r._max;
			}
			else
			{
				// Tracking the overall bounds lets valueInRange reject values outside all ranges
				// without scanning the list.
				if (r._min < _rangeMin)
				{
					_rangeMin = r._min;
				}
				if (r._max > _rangeMax)
				{
					_rangeMax = r._max;
				}
			}
		}
		_origin = rangeList;
	}

	/**
	 * @param value  Integer to test for inclusion in the range(s)
	 * @return  true iff value is included in one of the ranges.
	 */
	public boolean valueInRange(int value)
	{
		if (value < _rangeMin || value > _rangeMax)
		{
			return false;
		}
		for (Range r: _rangeList)
		{
			if (r.inMyRange(value))
			{
				return true;
			}
		}
		return false;
	}

	public String toString()
	{
		return _origin;
	}
	
	private class Range
	{
		private int _min, _max;
		Range (String rangeExpr)
		{
			if (rangeExpr.matches("\\d+-\\d+")) //$NON-NLS-1$
			{
				String[] values = rangeExpr.split("-"); //$NON-NLS-1$
				// Values too large for an int throw NumberFormatException here. Signs are not
				// accepted, so negative numbers are rejected.
				_min = Integer.parseInt(values[0]);
				_max = Integer.parseInt(values[1]);
				if (_min > _max)
				{
					throw new IllegalArgumentException(
						"Expression '" + rangeExpr + "' has min value > max value");
				}
			}
			else if (rangeExpr.matches("\\d+")) //$NON-NLS-1$
			{
				_min = Integer.parseInt(rangeExpr);
				_max = _min;
			}
			else
			{
				throw new IllegalArgumentException(
					"Expression '" + rangeExpr + "' is not a valid integer range");
			}
		}
		
		boolean inMyRange(int value)
		{
			return value >= _min && value <= _max;
		}
	}
}
