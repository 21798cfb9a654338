package com.torrerio.services.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.torrerio.services.components.commontypes.CodeDomainInfo;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasetType;
import com.torrerio.services.components.commontypes.DomainInfo;
import com.torrerio.services.components.commontypes.Feature;
import com.torrerio.services.components.commontypes.FieldInfo;
import com.torrerio.services.components.commontypes.RangeDomainInfo;

/**
 * Stand-in for the remote GIS service's data store: datasources -> datasets -> features, all in memory. Shared by the
 * data, map and spatial endpoint groups. It starts with one datasource, "World", holding the dataset "Landuse" (REGION, no
 * features) whose field KIND has a code domain (R, C, A) and field AREA a range domain (0 to 1000000). Unknown names throw
 * NoSuchElementException (404), duplicates IllegalArgumentException (400).
 */
public class StubStore {

    public static class Datasource {
        public final String name;
        public String description = "";
        public String coordUnit = "METER";
        public String distanceUnit = "METER";
        public final Map<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();

        Datasource(String name) {
            this.name = name;
        }
    }

    public static class Dataset {
        public final DatasetInfo info;
        public final List<Feature> features = new ArrayList<Feature>();
        public final List<FieldInfo> fields = new ArrayList<FieldInfo>();
        public final List<DomainInfo> domains = new ArrayList<DomainInfo>();
        private int nextId = 1;

        Dataset(DatasetInfo info) {
            this.info = info;
        }

        /**
         * Stores the features under new IDs and returns those IDs.
         */
        public int[] add(List<Feature> added) {
            int[] ids = new int[added.size()];
            for (int i = 0; i < ids.length; i++) {
                Feature feature = added.get(i);
                feature.ID = ids[i] = nextId++;
                features.add(feature);
            }
            return ids;
        }
    }

    private final Map<String, Datasource> datasources = new LinkedHashMap<String, Datasource>();

    public StubStore() {
        addDatasource("World");
        DatasetInfo info = new DatasetInfo();
        info.name = "Landuse";
        info.type = DatasetType.REGION;
        Dataset landuse = addDataset("World", info);
        for (String name : new String[] {"KIND", "AREA"}) {
            FieldInfo field = new FieldInfo();
            field.name = name;
            landuse.fields.add(field);
        }
        CodeDomainInfo kind = new CodeDomainInfo();
        kind.fieldName = "KIND";
        kind.codes = new String[] {"R", "C", "A"};
        RangeDomainInfo area = new RangeDomainInfo();
        area.fieldName = "AREA";
        area.max = 1000000;
        landuse.domains.addAll(Arrays.asList(kind, area));
    }

    public Set<String> datasourceNames() {
        return datasources.keySet();
    }

    public Datasource addDatasource(String name) {
        return datasources.computeIfAbsent(name, Datasource::new);
    }

    public Datasource datasource(String name) {
        Datasource datasource = datasources.get(name);
        if (datasource == null) {
            throw new NoSuchElementException("datasource not found: " + name);
        }
        return datasource;
    }

    public List<DatasetInfo> datasetInfos(String datasourceName) {
        List<DatasetInfo> infos = new ArrayList<DatasetInfo>();
        for (Dataset dataset : datasource(datasourceName).datasets.values()) {
            infos.add(dataset.info);
        }
        return infos;
    }

    public Dataset dataset(String datasourceName, String datasetName) {
        Dataset dataset = datasource(datasourceName).datasets.get(datasetName);
        if (dataset == null) {
            throw new NoSuchElementException("dataset not found: " + datasetName + "@" + datasourceName);
        }
        return dataset;
    }

    public List<Feature> features(String datasourceName, String datasetName) {
        return dataset(datasourceName, datasetName).features;
    }

    /**
     * Adds an empty dataset with the SMID field to an existing datasource.
     */
    public Dataset addDataset(String datasourceName, DatasetInfo info) {
        Datasource datasource = datasource(datasourceName);
        if (info.name == null || info.name.isEmpty() || datasource.datasets.containsKey(info.name)) {
            throw new IllegalArgumentException("dataset name empty or taken: " + info.name);
        }
        info.dataSourceName = datasourceName;
        Dataset dataset = new Dataset(info);
        FieldInfo smid = new FieldInfo();
        smid.name = "SMID";
        dataset.fields.add(smid);
        datasource.datasets.put(info.name, dataset);
        return dataset;
    }

    public void removeDataset(String datasourceName, String datasetName) {
        dataset(datasourceName, datasetName);
        datasource(datasourceName).datasets.remove(datasetName);
    }

    /**
     * Whether the feature passes a simple "FIELD op VALUE" attribute filter (op: = <> != < <= > >=; VALUE may be
     * quoted; numbers compare as numbers; SMID is the feature ID). A blank filter passes everything.
     */
    public static boolean matches(Feature feature, String filter) {
        if (filter == null || filter.trim().isEmpty()) {
            return true;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\\s*(\\w+)\\s*(<>|!=|<=|>=|=|<|>)\\s*'?([^']*?)'?\\s*").matcher(filter);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + filter);
        }
        String value = value(feature, m.group(1));
        if (value == null) {
            return false;
        }
        int c;
        try {
            c = Double.compare(Double.parseDouble(value), Double.parseDouble(m.group(3)));
        } catch (NumberFormatException e) {
            c = value.compareTo(m.group(3));
        }
        switch (m.group(2)) {
            case "=": return c == 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: return c != 0;
        }
    }

    /**
     * The feature's value of a field (SMID is the feature ID), null when it has no such field.
     */
    public static String value(Feature feature, String field) {
        if (field.equalsIgnoreCase("SMID")) {
            return String.valueOf(feature.ID);
        }
        for (int i = 0; feature.fieldNames != null && i < feature.fieldNames.length; i++) {
            if (feature.fieldNames[i].equalsIgnoreCase(field)) {
                return feature.fieldValues[i];
            }
        }
        return null;
    }
}
