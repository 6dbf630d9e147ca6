/*
 * Decides where a keyed child goes in a NestedMap's child list and whether it replaces an existing
 * child with an equal name. UNSORTED scans the list in a line for a match. SORTED runs a binary
 * search over children already ordered by the comparator. Both report their answer through a
 * ResultImpl holding an insertion index and a replacement flag.
 */
package com.zenvavio.transformer.util;

import java.util.Comparator;
import java.util.List;

/**
 * An interface for dependent classes which need to be notified when a child element is to be inserted
 * into the map.
 */

public interface NestedMapInsertionExaminer
{
  /**
   * Based on the supplied parameters, returns information to the NestedMap about
   * how the supplied object should be inserted into the map (if it is to be
   * allowed).
   *
   * @param simpleKey the key of the element to insert
   * @param child the element to insert
   * @param keyComparator the comparator for the keys
   * @param children the current children of the map
   * @return the insertion point and whether it replaces an existing element
   */
  Result examineInsertionRequest(final String simpleKey,
                                 final NestedMapElement child,
                                 final Comparator<String> keyComparator,
                                 final List<NestedMapElement> children);

  public static interface Result
  {
    boolean isReplacement();

    int getInsertionPoint();
  }

  /**
   * A mutable holder. The nested examiners write its private fields directly rather than through
   * the setters.
   */
  public static class ResultImpl implements Result
  {
    private boolean _isReplacement;
    private int _insertionPoint;

    public void setIsReplacement(final boolean isReplacement)
    {
      _isReplacement = isReplacement;
    }

    public boolean isReplacement()
    {
      return _isReplacement;
    }

    public void setInsertionPoint(final int insertionPoint)
    {
      _insertionPoint = insertionPoint;
    }

    public int getInsertionPoint()
    {
      return _insertionPoint;
    }
  }
  static class AppendingNestedMapInsertionExaminer implements NestedMapInsertionExaminer
  {
    public ResultImpl examineInsertionRequest(String simpleKey,
                                              NestedMapElement child,
                                              Comparator<String> comparator,
                                              List<NestedMapElement> children)
    {
      ResultImpl result = new ResultImpl();
      // The insertion point stays -1 when no child has a name equal to the key; a match gives that
      // child's index with the replacement flag set.
      result._insertionPoint = -1;
      result._isReplacement = false;

      final int size = children.size();

      for (int i = 0; i<size; i++)
      {
        NestedMapElement element = children.get(i);
        final int comparison = comparator.compare(element.getRelativeName(), simpleKey);
        if (comparison==0)
        {
          result._insertionPoint = i;
          result._isReplacement = true;
          break;
        }
      }

      return result;
    }
  }
  static class SortedNestedMapInsertionExaminer implements NestedMapInsertionExaminer
  {
    public ResultImpl examineInsertionRequest(final String simpleKey,
                                              final NestedMapElement child,
                                              final Comparator<String> comparator,
                                              final List<NestedMapElement> children)
    {
      return examineInsertionRequestInSortedRange(simpleKey, comparator, children, 0, -1);
    }

    /**
     * Searches children from rangeStart up to and including rangeEnd, or to the end when rangeEnd
     * is negative. It throws when rangeEnd is at or past the size, when rangeStart is negative, or
     * when rangeStart is past the limit.
     */
    public static ResultImpl examineInsertionRequestInSortedRange( final String simpleKey,
                                                                   final Comparator<String> comparator,
                                                                   final List<NestedMapElement> children,
                                                                   final int rangeStart,
                                                                   final int rangeEnd)
    {
      ResultImpl result = new ResultImpl();
      result._insertionPoint = -1;
      result._isReplacement = false;

      final int size = children.size();

      if (rangeEnd>=size)
      {
        throw new IndexOutOfBoundsException("rangeEnd: " + rangeEnd + " size: " + size);
      }

      if (rangeStart<0)
      {
        throw new IndexOutOfBoundsException("rangeStart cannot be negative: " + rangeStart);
      }

      // The limit is exclusive, so rangeEnd 4 gives 5.
      final int limit = rangeEnd<0 ? size : rangeEnd+1;

      if (rangeStart>limit)
      {
        throw new IndexOutOfBoundsException("rangeStart:" + rangeStart + " limit: " + limit);
      }

      final int lastIndex;

      // The first probe is at the last element of the range. For example, with names [a, c, e] and
      // key "d", "e" is greater, so mid jumps to rangeStart 0. Then "a" is less, so mid becomes 1.
      // Then "c" is less and mid+1 reaches max, so the insertion point is 2. An equal name returns
      // its index as a replacement.
      if (rangeStart!=limit)
      {
        int min = rangeStart-1;
        int max = limit;

        int mid = limit-1;

        while (true)
        {
          final NestedMapElement element = children.get(mid);
          final String elementName = element.getRelativeName();
          final int comparison = comparator.compare(elementName, simpleKey);

          if (comparison==0)
          {
            result._isReplacement = true;
            result._insertionPoint = mid;
            return result;
          }

          if (comparison<0)
          {
            if (mid+1>=max)
            {
              result._insertionPoint = max;
              return result;
            }

            min = mid;

            mid = ( min+max )/2;
          }
          else
          {
            if (mid-1<=min)
            {
              result._insertionPoint = mid;
              return result;
            }

            max = mid;

            if (mid==size-1)
            {
              mid = rangeStart;
            }
            else
            {
              mid = ( min+max )/2;
            }
          }
        }
      }
      else
      {
        // An empty range inserts at the limit without comparing anything.
        lastIndex = limit;
      }

      result._insertionPoint = lastIndex;

      return result;
    }
  }

  /**
   * Shared instances; neither examiner keeps state between calls.
   */
  static final NestedMapInsertionExaminer
    UNSORTED = new AppendingNestedMapInsertionExaminer(),
    SORTED = new SortedNestedMapInsertionExaminer();
}
