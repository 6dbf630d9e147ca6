package com.zenvavio.database.dbmetamodel;

import java.util.Comparator;

/**
 * Orders the nodes of one level of the metamodel (schemas, tables, columns) by name, alphabetically
 * regardless of case; names that differ only in case are ordered by their exact text, so that a
 * sorted set keeps them both.
 */
public class DbmNodeComparator implements Comparator<DbmNode>
{
    @Override
    public int compare(DbmNode a, DbmNode b)
    {
        // For example, "Orders" and "orders" tie here, then compareTo puts "Orders" first because
        // 'O' sorts before 'o'. A null name throws.
        int result = String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
        if (result == 0)
        {
            result = a.getName().compareTo(b.getName());
        }
        return result;
    }
}
