package com.zenvavio.database;

import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Map of drivers used to configure a {@link TDataSources} to interact with the Database drivers.
 *
 * @see TDriver
 */
public class DriversMap
{
    /**
     * Kept as a list rather than a map, so insertion order is preserved, names may repeat, and
     * lookups by name return the first match.
     */
    private List<TDriver> _drivers;

    DriversMap()
    {
        _drivers = new ArrayList<>();
    }

    /**
     * Gets the TDriver objects in the collection.
     * <p>The name of the driver will be contained in the TDriver.
     *
     * @return A new list with all the TDriver references contained within the map.
     */
    public List<TDriver> getDrivers()
    {
        // This is a copy of the list, so changing it leaves this map alone, but the TDriver
        // objects are shared.
        return new ArrayList<>(_drivers);
    }

    /**
     * @deprecated Use the new set of methods with index parameters or {@link #add(TDriver)}
     */
    @Deprecated
    public void put(String driverName, TDriver driver)
    {
        // Renames the passed driver itself when the names differ.
        if (!driverName.equals(driver.getName()))
        {
            driver.setName(driverName);
        }
        add(driver);
    }

    /**
     * @deprecated Use the new set of methods with index parameters or {@link #add(int, TDriver)}
     */
    @Deprecated
    public void insert(int index, String driverName, TDriver driver)
    {
        if (!driverName.equals(driver.getName()))
        {
            driver.setName(driverName);
        }
        _drivers.add(index, driver);
    }

    public void add(TDriver driver)
    {
        // Appends without the blank-name check that add(int, TDriver) applies.
        _drivers.add(_drivers.size(), driver);
    }

    public void add(int index, TDriver driver)
    {
        if (StringUtils.isBlank(driver.getName()))
        {
            throw new IllegalStateException("TDriver name cannot be emtpy or null");
        }
        _drivers.add(index, driver);
    }

    /**
     * The index must refer to an existing entry. Removing and then inserting at the same index
     * leaves the other positions unchanged.
     */
    public void replace(int index, TDriver driver)
    {
        _drivers.remove(index);
        _drivers.add(index, driver);
    }

    /**
     * Remove the driver associated with driverName
     */
    public void remove(String driverName)
    {
        TDriver toRemove = null;
        for (TDriver driver : _drivers)
        {
            // Compared as driverName.equals(...), so a null driverName throws and a driver with a
            // null name never matches.
            if (driverName.equals(driver.getName()))
            {
                toRemove = driver;
                break;
            }
        }

        if (toRemove != null)
        {
            _drivers.remove(toRemove);
        }
    }

    public void remove(final TDriver driver)
    {
        _drivers.remove(driver);
    }

    /**
     * @deprecated Does the same thing as {@link #clear()}
     */
    @Deprecated
    public void removeAll()
    {
        clear();
    }

    /**
     * Removes all driver references from the Map
     */
    public void clear()
    {
        _drivers.clear();
    }

    public int indexOf(TDriver driver)
    {
        return _drivers.indexOf(driver);
    }

    public TDriver get(int index)
    {
        return _drivers.get(index);
    }

    /**
     * Locates the driver by name.
     * @return The driver or null
     */
    public TDriver get(String name)
    {
        for (TDriver driver : _drivers)
        {
            if (name.equals(driver.getName()))
            {
                return driver;
            }
        }
        return null;
    }

    public String getNameAt(int index)
    {
        return _drivers.get(index).getName();
    }

    public String[] getNames()
    {
        List<String> names = new ArrayList<>(_drivers.size());
        for (TDriver driver : _drivers)
        {
            names.add(driver.getName());
        }
        return names.toArray(new String[names.size()]);
    }

    public int indexOfName(String name)
    {
        for (int i = 0; i < _drivers.size(); i++)
        {
            TDriver driver = _drivers.get(i);
            if (name.equals(driver.getName()))
            {
                return i;
            }
        }
        // Returns -1 when no driver has that name.
        return -1;
    }

    public int size()
    {
        return _drivers.size();
    }
}
