package com.zenvavio.database.dbmetamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Database Metamodel base class.
 * 
 * This represents a Database Node and is the base class which represents parts of the Database
 * structure.
 * 
 */
public abstract class DbmNode
{
    /*---------------------------------- Local member variables/fields ---------------------------------*/
    private DbmNode _parent;

    private String _name;

    private boolean _populated = false;

    private List<DbmNode> _children;

    /*---------------------------------------- Constructor(s) -----------------------------------------------*/
    /**
     * Construct a DbmNode object.
     * 
     * @param parent
     *            the DbmNode object for this node's parent.
     * @param name
     *            the name of this DbmNode object
     */
    protected DbmNode(DbmNode parent, String name) {
        this._parent = parent;
        this._name = name;
    }

    /*----------------------------------------- Instance method(s) ------------------------------------------*/
    boolean isPopulated()
    {
        return _populated;
    }

    void setPopulated()
    {
        _populated = true;
    }

    DbmNode getParent()
    {
        return this._parent;
    }

    /**
     * For example, catalog "c", table "t" and column "x" give "c.t.x"; a node whose parent is the
     * root gives just its own name.
     */
    public String getFullName() {

        // The database root is not part of the fully-qualified name
        if (_parent instanceof DbmDatabase) {
            return _name;
        }

        return _parent.getFullName() + "." + _name; //$NON-NLS-1$
    }

    /**
     * Get the name of this DbmNode object.
     * 
     * @return the name of this DbmNode object.
     */
    public String getName()
    {
        return this._name;
    }

    /**
     * Get the root of this DbmNode object.
     * 
     * @return the root of this DbmNode object.
     */
    DbmDatabase getRoot() {
        // Walks up to the parentless node, which must be a DbmDatabase; any other parentless node
        // makes the cast throw ClassCastException.
        return this._parent != null ? this._parent.getRoot() : (DbmDatabase) this;
    }

    /**
     * Get the child of this DbmNode object at the specified index.
     * 
     * @param index
     *            the index number of the required child
     * @return the required child DbmNode (or null if the requested index is out of bounds).
     */
    DbmNode getChild(int index) {
        // Only the upper bound is checked; a negative index still reaches List.get and throws
        // IndexOutOfBoundsException.
        if (index >= getChildCount())
        {
            return null;
        }

        return getChildren().get(index);
    }

    /**
     * Get the number of direct of children of this DbmNode object.
     * 
     * @return the number of direct children
     */
    int getChildCount()
    {
        return getChildren().size();
    }

    /**
     * Get the list of children for this DbmNode object.
     * 
     * @return the list of children for this DbmNode object.
     */
    List<DbmNode> getChildren()
    {
        populate();
        return this._children;
    }

    /**
     * Get the index of the specified child DbmNode object.
     * 
     * @param child
     *            the child DbmNode object
     * @return the index of the specified child DbmNode object.
     */
    int getIndexOfChild(DbmNode child) {
        return getChildren().indexOf(child);
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /*---------------------------------- static method(s) -------------------------------------------------*/
    /**
     * Split a fully-qualified name (such as a table or column name) into its '.'-separated
     * component parts.
     * <p>
     * This function is used by <code>getTable</code> etc.
     * 
     * @param fullName
     *            the fully-qualified name
     * @return a list of name parts in a String
     */
    public static String[] splitName(String fullName)
    {
        List<String> nameParts = new ArrayList<String>();
        // StringTokenizer drops empty tokens, so "a..b" and ".a" give ["a","b"] and ["a"]; names
        // that contain dots cannot be matched.
        StringTokenizer st = new StringTokenizer(fullName, "."); //$NON-NLS-1$

        while (st.hasMoreTokens())
        {
            nameParts.add(st.nextToken());
        }

        return nameParts.toArray(new String[nameParts.size()]);
    }

    /*------------------------- Package-only members --------------------------------------------*/
    /**
     * Get the sub-collection of children of specified type.
     * 
     * @param <T>
     *            a generic representing the requested class type for this collection.
     * @param clazz
     *            the class type for this collection.
     * @return a collection of the children of the specified class type.
     */
    protected <T extends DbmNode> List<T> getChildrenOfType(Class<T> clazz)
    {
        List<T> result = new ArrayList<T>();
        for (DbmNode node : getChildren())
        {
            if (clazz.isAssignableFrom(node.getClass()))
            {
                @SuppressWarnings("unchecked")
                T t = (T) node;
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Load the children of this DbmNode object
     * 
     * @return the Collection of children for this DbmNode object.
     */
    protected abstract Collection<? extends DbmNode> loadChildren();

    /*------------------------------ private members -----------------------------------------------*/
    private void populate()
    {
        if (!isPopulated())
        {
            // A fresh list is created even when loadChildren returns null, so leaf nodes report
            // zero children instead of null.
            _children = new ArrayList<DbmNode>();
            Collection<? extends DbmNode> children = loadChildren();

            if (children != null)
            {
                _children.addAll(children);
            }

            // The node is marked populated even when loading returned nothing, so loading never
            // runs again for this node.
            setPopulated();
        }
    }

} // end of DbmNode class
