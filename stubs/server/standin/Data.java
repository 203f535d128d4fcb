package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's state, in memory: rows by kind (game, forum, tag, config, news, ...), first read
 * from the seed files (seed*.txt). A seed line is "kind|field=value|field=value..."; blank lines and lines
 * starting with '#' are skipped; values cannot hold '|'.
 */
public final class Data {
    private final Map<String, List<Map<String, String>>> rows = new LinkedHashMap<>();

    /** Adds the rows of a seed file. */
    public void read(File file) throws IOException {
        Data data = this;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq < 0) {
                    throw new IOException(file + ": field without '=' in: " + line);
                }
                row.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            data.add(parts[0].trim(), row);
        }
    }

    public synchronized void add(String kind, Map<String, String> row) {
        rows.computeIfAbsent(kind, k -> new ArrayList<>()).add(row);
    }

    /** A copy of every row of this kind, in seed order. */
    public synchronized List<Map<String, String>> rows(String kind) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> row : rows.getOrDefault(kind, new ArrayList<>())) {
            list.add(new LinkedHashMap<>(row));
        }
        return list;
    }

    /** Sets fields (name, value, ...) on each row of this kind whose field equals value; returns how many rows. */
    public synchronized int update(String kind, String field, String value, String... changes) {
        int n = 0;
        for (Map<String, String> row : rows.getOrDefault(kind, new ArrayList<>())) {
            if (String.valueOf(value).equals(row.get(field))) {
                for (int i = 0; i + 1 < changes.length; i += 2) {
                    row.put(changes[i], changes[i + 1]);
                }
                n++;
            }
        }
        return n;
    }

    /** Removes each row of this kind whose field equals value; returns how many rows. */
    public synchronized int remove(String kind, String field, String value) {
        List<Map<String, String>> list = rows.getOrDefault(kind, new ArrayList<>());
        int before = list.size();
        list.removeIf(row -> String.valueOf(value).equals(row.get(field)));
        return before - list.size();
    }

    /** The rows of this kind whose field equals value. */
    public List<Map<String, String>> rows(String kind, String field, String value) {
        List<Map<String, String>> list = rows(kind);
        list.removeIf(row -> !String.valueOf(value).equals(row.get(field)));
        return list;
    }
}
