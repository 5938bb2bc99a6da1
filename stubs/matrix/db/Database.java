// Stand-in for the PLM server: its database, held in memory. Each key KIND.NAME.SELECTABLE of the
// data file (bus.B1.current, policy.P.state[IN_WORK].signature.name, person.U.assignment,
// expression.E.value) gives one selectable of one item; a multi-valued one is joined by "|".
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class Database
{
    private final Map<String, Map<String, Map<String, String>>> items = new TreeMap<>();

    public Database(Properties data)
    {
        for (String key : data.stringPropertyNames()) {
            String[] part = key.split("\\.", 3);
            if (part.length == 3) {
                put(part[0], part[1], part[2], data.getProperty(key));
            }
        }
    }

    /** The selectables of an item, or null when there is none of that kind and name. */
    public Map<String, String> get(String kind, String name)
    {
        return items.getOrDefault(kind, Map.of()).get(name);
    }

    public void put(String kind, String name, String selectable, String value)
    {
        items.computeIfAbsent(kind, k -> new TreeMap<>())
            .computeIfAbsent(name, id -> new HashMap<>(Map.of("id", id)))
            .put(selectable, value);
    }

    /** Ids of the business objects of this type, name and revision; "*" matches any. */
    public List<String> query(String type, String name, String revision)
    {
        List<String> ids = new ArrayList<>();
        items.getOrDefault("bus", Map.of()).forEach((id, bus) -> {
            if (matches(type, bus.get("type")) && matches(name, bus.get("name")) && matches(revision, bus.get("revision"))) {
                ids.add(id);
            }
        });
        return ids;
    }

    private static boolean matches(String pattern, String value)
    {
        return pattern.equals("*") || pattern.equals(value);
    }
}
