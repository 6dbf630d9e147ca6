/*
 * Holds a project's metadata: a lookup table of user-defined name/value entries plus three
 * reserved values (project key, version and status) that entries can reference through
 * placeholders. The constructor loads property definitions from a bundled XML template. At
 * design-time build, those definitions become the property set, entries whose name matches a
 * reserved label are marked unusable, and composed values are recomputed. Every change to reserved
 * values ends in updateMetadataProperties, which rebuilds a name-keyed map of MetadataProperty
 * wrappers from the table and lets each value resolve its placeholders against that map and the
 * reserved values.
 */
package com.ellaria.translator.dad;

import com.zenvavio.transformer.configfiles.ConfigFileIOException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.ProjectProperties;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TableEntry;
import com.zenvavio.transformer.tbeans.propertyeditors.LookupTableEditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public class Metadata extends PropertyValueSet {

    /**
     * Pairs the key used to look a reserved value up in project properties (propertyName) with the
     * label under which it is stored and referenced in placeholders.
     */
    public static class ReservedProperty {
        private String propertyName;
        private String label;

        public ReservedProperty(String propertyName, String label) {
            this.propertyName = propertyName;
            this.label = label;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Current string value of one reserved property; only Metadata can change it, through the
     * private setter.
     */
    public static class ReservedPropertyValue {
        private ReservedProperty reservedProperty;
        private String value;

        public ReservedPropertyValue(ReservedProperty reservedProperty, String value) {
            this.reservedProperty = reservedProperty;
            this.value = value;
        }

        private void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public ReservedProperty getReservedProperty() {
            return reservedProperty;
        }
    }


    public static final int PROPERTIES_LIMIT = 20;

    /**
     * The three reserved properties; their labels become the keys of reservedPropertyValuesMap and
     * the names usable in placeholders such as {$Project Version$}.
     */
    private final static List<ReservedProperty> RESERVED_NAMES =
            Collections.unmodifiableList(Arrays.asList(
                    new ReservedProperty("projectPrefix", "Project Key"),
                    new ReservedProperty("projectVersion", "Project Version"),
                    new ReservedProperty("projectStatus", "Project Status")));
    /**
     * Name of the lookup-table property that holds the user entries, and also the name of its
     * definition in the template.
     */
    public final static String METADATA_PROPERTYVALUESET = "Metadata";
    private PropertyDefinitionSet propertiesDefinitions;
    /**
     * Keyed by label, not by propertyName: for example "Project Key" maps to the value for
     * "projectPrefix". The constructor replaces this map wholesale through
     * createReservedProperties.
     */
    private Map<String, ReservedPropertyValue> reservedPropertyValuesMap = new HashMap<>();

    public Metadata() {
        try (final BufferedReader br = new BufferedReader(
                new InputStreamReader(Metadata.class.getResourceAsStream(
                        "/com/ellaria/translator/templates/Metadata.xml"),
                        StandardCharsets.UTF_8
                ))) {
            // Lines are concatenated without separators before parsing, so newlines in the
            // template are dropped; a structure error is rethrown as
            // InvalidConfigFileRuntimeException and a read error as ConfigFileIOException.
            StringBuilder fileString = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                fileString.append(line);
            }

            propertiesDefinitions = new PropertyDefinitionSet();
            propertiesDefinitions.setFromXML(
                    "MetadataTemplate",
                    fileString.toString());
        } catch (ConfigFileStructureException e) {
            throw new InvalidConfigFileRuntimeException(e);
        } catch (IOException e) {
            throw new ConfigFileIOException(e);
        }

        // Reserved values start as empty strings, one per reserved property.
        createReservedProperties();
    }

    /**
     * Builds an independent copy: a fresh Metadata, its mandatory table, and one new TableEntry
     * per original entry carrying only the name text and the raw, uncomposed value, followed by
     * the reserved values. Original entries are cast to MetadataPropertyName and
     * MetadataPropertyValue, so any other entry type fails with ClassCastException.
     */
    public Metadata cloneMetadata(ConfigUpdater updater) {
        Metadata clonedMetaData = new Metadata();

        // Ensures the clone has a lookup table to add entries to, creating it through updater when
        // it is missing.
        LookupTable clonedLut = (LookupTable) clonedMetaData.checkMandatoryProperty(updater).getValue();

        Property property = getMetadataProperty();
        if (property != null && property.getValue() instanceof LookupTable) {
            LookupTable origLut = (LookupTable) property.getValue();

            for (int i = 0; i < origLut.getTableEntryCount(); i++) {
                TableEntry te = new TableEntry();

                // A null name or value half is left unset on the copy rather than being copied.
                if (origLut.getTableEntry(i).getIn() != null) {
                    te.setIn(((MetadataPropertyName) origLut.getTableEntry(i).getIn()).getName(), updater);
                }

                if (origLut.getTableEntry(i).getOut() != null) {
                    te.setOut(((MetadataPropertyValue) origLut.getTableEntry(i).getOut()).getValue(), updater);
                }

                clonedLut.addTableEntry(te, updater);
            }
        }

        // Copies reserved values by label and recomputes the clone's composed values; this runs
        // after the entries exist, so placeholders can resolve against them.
        clonedMetaData.updateReservedPropertyValuesFromOtherMetadata(this);

        clonedMetaData.instantiateAllReferences();

        return clonedMetaData;
    }

    public PropertyDefinitionSet getPropertyDefinitionSet() {
        return propertiesDefinitions;
    }

    private void createReservedProperties() {
        reservedPropertyValuesMap = RESERVED_NAMES.stream()
                .collect(Collectors.toMap(
                        ReservedProperty::getLabel,
                        r -> new ReservedPropertyValue(r, "")
                ));
    }

    /**
     * Matches key against the reserved propertyName (for example "projectVersion"), not the label.
     * An unknown key changes nothing and skips the recomputation, and key must be non-null because
     * key.equals is called on it.
     */
    public void updateReservedPropertyValueByKey(String key, String newValue) {
        Optional<Map.Entry<String, ReservedPropertyValue>> matchingReservedPropertyValue =
                reservedPropertyValuesMap.entrySet()
                        .stream()
                        .filter(entry -> key.equals(entry.getValue().getReservedProperty().getPropertyName()))
                        .findAny();

        if (matchingReservedPropertyValue.isPresent()) {
            updateSingleReservedPropertyValue(matchingReservedPropertyValue.get().getValue(), newValue);
            updateMetadataProperties();
        }
    }

    /**
     * Sets each reserved value to the project's string property of the same propertyName, then
     * recomputes composed values; a null projectProperties is ignored.
     */
    public void updateReservedPropertyValuesByProjectProperties(ProjectProperties projectProperties) {
        if (projectProperties != null) {
            updateReservedPropertyValues(
                    rpvToUpdate -> projectProperties.getStringProperty(rpvToUpdate.reservedProperty.propertyName));
        }
    }

    /**
     * Copies values label by label from otherMetadata's reserved map, then recomputes composed
     * values.
     */
    public void updateReservedPropertyValuesFromOtherMetadata(Metadata otherMetadata) {
        Map<String, ReservedPropertyValue> sourceReservedPropertyMap = otherMetadata.getReservedPropertyValuesMap();

        if (sourceReservedPropertyMap != null) {
            updateReservedPropertyValues(
                    rpvToUpdate -> sourceReservedPropertyMap.get(rpvToUpdate.getReservedProperty().getLabel()).getValue());
        }
    }

    /**
     * Applies newValueBuilder to every reserved value, then recomputes all composed values once,
     * so derived entries see the new values.
     */
    private void updateReservedPropertyValues(Function<ReservedPropertyValue, String> newValueBuilder) {
        reservedPropertyValuesMap.values()
                .stream()
                .forEach(reservedPropertyValue -> updateSingleReservedPropertyValue(
                        reservedPropertyValue, newValueBuilder.apply(reservedPropertyValue)));
        updateMetadataProperties();
    }

    /**
     * Null-safe comparison: the value is replaced only when it differs, and null and "" count as
     * different.
     */
    private static void updateSingleReservedPropertyValue(
            ReservedPropertyValue reservedPropertyValue,
            String newValue) {
        if (!StringUtils.equals(newValue, reservedPropertyValue.value)) {
            reservedPropertyValue.setValue(newValue);
        }
    }

    /**
     * The project is set on the definitions before the property set is built from them.
     * Reserved-name flagging and recomposition come after that, because both read the metadata
     * property from that set.
     */
    @Override

    protected void buildDesignTime1PostChildren() {
        propertiesDefinitions.setProject(getProject());
        makePropertySet(new PropertyDefinitionSet[]{propertiesDefinitions}, null);

        checkMetadataPropertiesWithReservedNames();

        updateMetadataProperties();
    }

    /**
     * Marks the name cell of every entry whose name equals a reserved label, such as "Project
     * Status", as unusable, then resets child error flags; the property value is cast to
     * LookupTable without a check.
     */
    private void checkMetadataPropertiesWithReservedNames() {
        Property property = getMetadataProperty();

        if (property != null) {
            LookupTable metadataProperties = (LookupTable) property.getValue();
            IntStream.range(0, metadataProperties.getTableEntryCount()).forEach(i -> {
                TableEntry entry = metadataProperties.getTableEntry(i);
                if (entry != null &&
                        entry.getIn() != null &&
                        entry.getIn() instanceof MetadataPropertyName &&
                        reservedPropertyValuesMap.containsKey(((MetadataPropertyName) entry.getIn()).getName())) {
                    entry.getInProperty().setUnusable("Reserved key: " + entry.getIn());
                }
            });
        }

        resetChildErrorFlags();
    }

    /**
     * Returns the existing metadata property, or creates one and adds it via originator when it is
     * missing or its value is not a LookupTable. The new table comes from the template definition
     * and is null if the template does not define it.
     */
    public Property checkMandatoryProperty(ConfigUpdater originator) {
        Property property = getMetadataProperty();

        if (property == null ||
                !(property.getValue() instanceof LookupTable)) {

            property = createMetadataProperty();

            addProperty(property, originator);
        }

        return property;
    }

    /**
     * Looks in the design-time property set first and returns the effective property at that
     * index. When the name is not found there, it scans this object's own properties linearly, and
     * returns null if neither source has it.
     */
    private Property getMetadataProperty() {
        PropertySet propertySet = dgetPropertySet();
        int index = propertySet.indexForName(METADATA_PROPERTYVALUESET);

        if (index != -1) {
            return propertySet.getEffectiveProperty(index);
        } else {
            int count = getPropertyCount();
            for (int i = 0; i < count; i++) {
                Property property = getProperty(i);
                if (property.getName().strequals(METADATA_PROPERTYVALUESET)) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Builds a fresh Metadata only to reach the template definition, so the template resource is
     * read again on each call; the table is null when the template has no Metadata definition.
     */
    private static Property createMetadataProperty() {
        PropertyDefinition def = new Metadata().getPropertyDefinitionSet().getPropertyDefinition(METADATA_PROPERTYVALUESET);
        return Property.createLookupTableValue(METADATA_PROPERTYVALUESET,
                def == null ?
                        null : LookupTableEditor.makeLookupTable(def));
    }

    /**
     * Read-only view of the map; the ReservedPropertyValue objects in it are the same ones this
     * instance updates.
     */
    public Map<String, ReservedPropertyValue> getReservedPropertyValuesMap() {
        return Collections.unmodifiableMap(reservedPropertyValuesMap);
    }

    /**
     * Rebuilds the map on every call, in table order, keyed by each entry name's text. Entries
     * without a name are skipped, and for duplicate names the first entry wins. Each new
     * MetadataProperty rescans its value for placeholders.
     */
    public Map<String, MetadataProperty> getMetadataPropertyMap() {
        Map<String, MetadataProperty> properties = new LinkedHashMap<>();

        Property property = getMetadataProperty();

        if (property != null) {
            LookupTable metadataProperties = (LookupTable) property.getValue();
            IntStream.range(0, metadataProperties.getTableEntryCount())
                    .forEachOrdered(i -> {
                        TableEntry entry = metadataProperties.getTableEntry(i);
                        if (entry != null && entry.getIn() != null) {
                            MetadataProperty mp = new MetadataProperty(entry);
                            properties.putIfAbsent(mp.getMetadataPropertyName().toString(), mp);
                        }
                    });
        }

        return properties;
    }

    /**
     * Lists the names a property may reference: all reserved keys first, then every entry whose
     * name cell and name are valid, whose value has no placeholders, and which is not propertyName
     * itself. Example: with Region = "EU" and Full = "{$Region$}", asking for Full yields the
     * reserved labels plus Region.
     */
    public static List<String> getMetadataSimplePropertiesNames(
            MetadataPropertyName propertyName,
            Map<String, ReservedPropertyValue> reservedProperties,
            Map<String, MetadataProperty> properties) {
        Set<String> simpleNames = new LinkedHashSet<>(reservedProperties.keySet());

        // A null propertyName excludes nothing, because no name text equals null.
        String ownName = (propertyName == null) ? null : propertyName.toString();

        properties.entrySet()
                .stream()
                .filter(e -> e.getValue().getInProperty().isValid())
                .filter(e -> e.getValue().getMetadataPropertyValue().isSimple())
                .filter(e -> e.getValue().getMetadataPropertyName().isValid())
                .filter(e -> !e.getValue().getMetadataPropertyName().toString().equals(ownName))
                .forEach(p -> simpleNames.add(p.getKey()));

        return new ArrayList<>(simpleNames);
    }

    /**
     * Composes every entry against the same map and the same reserved values. The result does not
     * depend on iteration order, because only the raw values of simple entries are ever
     * substituted, and simplicity is fixed when each wrapper is built.
     */
    public Map<String, MetadataProperty> updateMetadataProperties() {
        Map<String, MetadataProperty> properties = getMetadataPropertyMap();

        properties.entrySet()
                .stream()
                .forEach(entry -> entry.getValue().getMetadataPropertyValue()
                        .setComposedValue(entry.getKey(), reservedPropertyValuesMap, properties));

        // Runs after composition, so the check sees the composed values and errors just set.
        checkProblems();
        return properties;
    }

    /**
     * Counts table entries, including unnamed ones; returns 0 when the table is missing or is not
     * a LookupTable.
     */
    public int getMetadataPropertiesCount() {
        Property property = getMetadataProperty();

        if (property != null && property.getValue() instanceof LookupTable) {
            LookupTable lut = (LookupTable) property.getValue();
            return lut.getTableEntryCount();
        }

        return 0;
    }

    public static int getReservedNamesCount() {
        return RESERVED_NAMES.size();
    }
}
