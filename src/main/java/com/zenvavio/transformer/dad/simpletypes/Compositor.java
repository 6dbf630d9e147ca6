/*
 * Wraps one of six compositor kinds as an int code, built from either the code or its upper-case
 * name, and carries an optional unusable message that drives validation. Each code is an index
 * into COMPOSITOR_NAMES, so both constructors and stringForType depend on the constants and the
 * array staying in the same order. Shared instances exist for four kinds; LIST and UNION need a
 * new instance.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;

public class Compositor implements ValidatedValue
{
    private int _type;

    public static final int SEQUENCE   = 0;
    public static final int CHOICE     = 1;
    public static final int ALL        = 2;
    public static final int ATTRIBUTES = 3;
    public static final int LIST       = 4;
    public static final int UNION      = 5;

    /**
     * An entry's position is its type code: index 4 holds "LIST", which must match LIST == 4.
     */
    private static final String[] COMPOSITOR_NAMES = {"SEQUENCE", "CHOICE", "ALL", "ATTRIBUTES", "LIST", "UNION"};

    /**
     * setUnusable changes these shared instances, so marking one is seen by every holder of the
     * same constant.
     */
    public static final Compositor SEQUENCE_COMPOSITOR   = new Compositor(SEQUENCE);
    public static final Compositor CHOICE_COMPOSITOR     = new Compositor(CHOICE);
    public static final Compositor ALL_COMPOSITOR        = new Compositor(ALL);
    public static final Compositor ATTRIBUTES_COMPOSITOR = new Compositor(ATTRIBUTES);

    private String _unusableString = null;


    public Compositor (int type)
    {
        // The bounds come from the array length, so adding a name widens the accepted range; -1 or
        // 6 throw today.
        if (type >= 0 && type < COMPOSITOR_NAMES.length)
        {
            _type = type;
        }
        else
        {
            throw new ConfigDecodableDecoder.IllegalFieldValue(type + " is not a valid compositor type");
        }
    }

    public Compositor (String value)
    {
        boolean found = false;
        // Matching is exact and case-sensitive: "CHOICE" gives 1, while "choice" or null finds
        // nothing and throws.
        for (int i=0; !found && i < COMPOSITOR_NAMES.length; i++)
        {
            if (COMPOSITOR_NAMES[i].equals(value))
            {
                _type = i;
                found = true;
            }
        }
        if (!found)
        {
            throw new ConfigDecodableDecoder.IllegalFieldValue(value + " is not a valid compositor type");
        }
    }

    public void setUnusable (String message)
    {
        // Null is refused because a null message is what marks the value usable; setUsable is the
        // way to clear it.
        if (message == null)
        {
            throw new IllegalArgumentException();
        }
        _unusableString = message;
    }


    public void setUsable()
    {
        _unusableString = null;
    }


    public boolean isUnusable()
    {
        return _unusableString != null;
    }


    public boolean isValid()
    {
        return !isUnusable();
    }

    public String getValidationMessage()
    {
        return _unusableString;
    }

    public int asInt()
    {
        return _type;
    }

    @Deprecated
    public static String StringForType (int type)
    {
        return COMPOSITOR_NAMES[type];
    }

    public static String stringForType (int type)
    {
        // There is no bounds check, so a code outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        return COMPOSITOR_NAMES[type];
    }

    public String toString()
    {
        return stringForType(_type);
    }

    /**
     * Returns true if the compositor can be used to define a model group in the W3C sense.
     * That is, the compositor can be used within a group definition.  That means it is
     * SEQUENCE, CHOICE or ALL.
     * @return true if the compositor can be used to define a model group
     */
    public boolean isW3cModelGroup()
    {
        return _type == SEQUENCE || _type == CHOICE || _type == ALL;
    }
}
