package com.zenvavio.binding;

/**
 * Trait indicating that the field may span more than one line.  This is for use with longer form text fields.
 * Implementations of FieldDescriptor should accept this feature, but implementations of views aren't obligated
 * to recognize/respect this setting.
 */
public class MultiLineFieldTrait implements FieldDescriptorTrait
{
    /**
     * Values for the EOL setting.
     */
    public static final short DO_NOTHING = 0;
    public static final short WINDOWS = 1;
    public static final short UNIX = 2;

    private int _initialRows;
    private int _maxRows;
    private short _eol;
    private int _cols;

    /**
     * Instantiates the default trait, a single-line field.
     */
    public MultiLineFieldTrait()
    {
        _initialRows = 1;
        _maxRows = 1;
        _eol = DO_NOTHING;
        // A column count of 0 means no width was set.
        _cols = 0;
    }

    /**
     * Returns a constant indicating the line-representation interpretation for the trait.
     * <p>0 : do nothing.  1: Windows-style: \r\n.  2: Unix-style: \n
     *
     * @return the constant indicating the line-representation interpretation for the trait.
     */
    public short getEOL()
    {
        return _eol;
    }

    public void setEOL(short eol)
    {
        _eol = eol;
    }

    /**
     * Returns the number of rows to display initially.
     *
     * @return the number of rows to display initially.
     */
    public int getInitialRows()
    {
        return _initialRows;
    }

    public void setInitialRows(int rows)
    {
        _initialRows = rows;
    }

    /**
     * Returns the maximum number of rows that the component is expected to tolerate.
     *
     * @return the maximum number of rows that the component is expected to tolerate.
     */
    public int getMaxRows()
    {
        return _maxRows;
    }

    public void setMaxRows(int rows)
    {
        _maxRows = rows;
    }

    public void setColumns(int cols)
    {
        _cols = cols;
    }

    public int getColumns()
    {
        return _cols;
    }

    @Override
    public Class<? extends FieldDescriptorTrait> traitType()
    {
        // Returns the runtime class, so each subclass acts as its own trait type.
        return (Class<? extends FieldDescriptorTrait>) getClass();
    }
}
