/*
 * Reads and writes config.yml with SnakeYAML. The file is parsed once into a node tree that keeps
 * its comments, and the top-level values are built from that tree. set() replaces one key's value
 * node and save() writes the tree back, leaving the owner's comments and layout in place.
 */
package app.ixvatia.pulse.common.config;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

/**
 * A YAML file of top-level keys.
 */
final class YamlDocument {

    private final Yaml yaml;
    private final Map<String, Object> values;
    /** Null for an empty file; the first set() then starts a fresh mapping. */
    private MappingNode root;

    private YamlDocument(Yaml yaml, Map<String, Object> values, MappingNode root) {
        this.yaml = yaml;
        this.values = values;
        this.root = root;
    }

    /** Parses the file; an unreadable file or one that is not a mapping throws IOException. */
    static YamlDocument load(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        LoaderOptions loading = new LoaderOptions();
        loading.setProcessComments(true);
        DumperOptions dumping = new DumperOptions();
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumping.setProcessComments(true);
        Yaml yaml = new Yaml(loading, dumping);
        try {
            Node root = yaml.compose(new StringReader(text));
            if (root == null) return new YamlDocument(yaml, new LinkedHashMap<>(), null);
            Object values = new Values(loading).of(root);
            if (!(values instanceof Map<?, ?> map) || !(root instanceof MappingNode mapping)) {
                throw new IOException(file.getFileName() + " is not a map of settings");
            }
            Map<String, Object> byKey = new LinkedHashMap<>();
            map.forEach((k, v) -> byKey.put(String.valueOf(k), v));
            return new YamlDocument(yaml, byKey, mapping);
        } catch (YAMLException e) {
            throw new IOException(file.getFileName() + " is not valid YAML: " + e.getMessage(), e);
        }
    }

    /** Builds the values from the tree already parsed, so the file is parsed once. */
    private static final class Values extends Constructor {
        Values(LoaderOptions options) {
            super(options);
        }

        Object of(Node node) {
            return constructDocument(node);
        }
    }

    String getString(String key, String def) {
        Object value = values.get(key);
        return value == null ? def : value.toString();
    }

    int getInt(String key, int def) {
        Object value = values.get(key);
        if (value instanceof Number n) return n.intValue();
        try {
            return value == null ? def : Integer.parseInt(value.toString().strip());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean getBoolean(String key, boolean def) {
        Object value = values.get(key);
        if (value instanceof Boolean b) return b;
        String text = value == null ? "" : value.toString().strip();
        return text.equalsIgnoreCase("true") || (!text.equalsIgnoreCase("false") && def);
    }

    /** The list under {@code key} as strings, or {@code def} when the key is not a list. */
    List<String> getList(String key, List<String> def) {
        if (!(values.get(key) instanceof List<?> list)) return def;
        List<String> out = new ArrayList<>(list.size());
        for (Object item : list) {
            if (item != null) out.add(item.toString());
        }
        return out;
    }

    /** The map under {@code key} as strings; empty when absent or not a map. */
    Map<String, String> getMap(String key) {
        Map<String, String> out = new LinkedHashMap<>();
        if (values.get(key) instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                if (k != null && v != null) out.put(k.toString(), v.toString());
            });
        }
        return out;
    }

    void set(String key, Object value) {
        values.put(key, value);
        Node valueNode = yaml.represent(value);
        if (root == null) {
            root = (MappingNode) yaml.represent(Map.of());
            root.setFlowStyle(DumperOptions.FlowStyle.BLOCK);
        }
        List<NodeTuple> tuples = root.getValue();
        for (int i = 0; i < tuples.size(); i++) {
            Node keyNode = tuples.get(i).getKeyNode();
            if (keyNode instanceof ScalarNode scalar && scalar.getValue().equals(key)) {
                // The comment at the end of the old value's line stays with the new value.
                valueNode.setInLineComments(tuples.get(i).getValueNode().getInLineComments());
                tuples.set(i, new NodeTuple(keyNode, valueNode));
                return;
            }
        }
        tuples.add(new NodeTuple(yaml.represent(key), valueNode));
    }

    void save(Path file) throws IOException {
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            yaml.serialize(root == null ? yaml.represent(Map.of()) : root, out);
        }
    }
}
