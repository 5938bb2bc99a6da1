// Stand-in for the PLM server's API: a business object of the in-memory database, found by its id
// or by type, name, revision and vault.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;

public class BusinessObject
{
    private String id;
    private final String type;
    private final String name;
    private final String revision;
    private final String vault;
    private Map<String, String> bus;

    public BusinessObject(String id)
    {
        this(null, null, null, null);
        this.id = id;
    }

    public BusinessObject(String type, String name, String revision, String vault)
    {
        this.type = type;
        this.name = name;
        this.revision = revision;
        this.vault = vault;
    }

    public void open(Context context) throws MatrixException
    {
        Database db = context.getDatabase();
        if (id == null) {
            for (String found : db.query(type, name, revision)) {
                if (vault.equals(db.get("bus", found).get("vault"))) {
                    id = found;
                }
            }
        }
        bus = id == null ? null : db.get("bus", id);
        if (bus == null) {
            throw new MatrixException("business object " + (id == null ? type + " " + name + " " + revision : id) + " does not exist");
        }
    }

    public void reserve(Context context, String comment) throws MatrixException
    {
        bus.put("reserved", "TRUE");
        bus.put("reservedby", context.getUser());
    }

    /**
     * Empty here: reserve already wrote into the in-memory map, whereas the server's update sends
     * the object's pending changes to the database.
     */
    public void update(Context context) throws MatrixException
    {
    }

    public void close(Context context) throws MatrixException
    {
    }
}
