/*
 * Sets up a currency converter from the project's global CurrencyDesc lookup table rather than
 * from the properties it is given. setProperties finds that file, opens it and reads its
 * NamedLookupTable. It then instantiates the table's references and installs the table's lookup on
 * the converter.
 */
package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.converters.CurrencyConverter;

import java.util.Map;

public class LiteralCurrencyConverter extends CurrencyConverter {

    private static final String CURRENCY_DESC_TABLE_NAME = "CurrencyDesc";

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    { ConfigFile currencyDescFile = owner.getProject().getConfigFile(GroupName.GLOBAL.toString(), GroupName.LOOKUP_TABLES.toString(), CURRENCY_DESC_TABLE_NAME);
      // The project must hold the global CurrencyDesc lookup table, or configuration stops with
      // IllegalStateException.
      if (currencyDescFile == null)
      { throw new IllegalStateException("The project has no Global Currency Description file");}
      currencyDescFile.openWithoutListening(this);
      NamedLookupTable nlt = (NamedLookupTable) currencyDescFile.getObject();
      // A file that opens without a loaded object also fails fast, before any lookup is set.
      if (nlt == null)
      { throw new IllegalStateException("The Global Currency Description file has no object");}
      // The properties and configuration arguments are never read; the lookup comes only from this
      // table's provider.
      nlt.instantiateAllReferences();
      setLookup(nlt.getLookupProvider().getLookup());
  }

}
