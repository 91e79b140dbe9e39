package in.android.vcredit.g.d;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds one database request: the target database, raw SQL or a table with a where clause and
 * arguments, the values to write, and state flags.
 */
public class SqlRequest implements Comparable<SqlRequest> {
    @Override
    public int compareTo(SqlRequest o) {
        return 0;
    }

    public boolean getDirty() {
        return dirty;
    }

    public boolean getClosed() {
        return closed;
    }

    /**
     * The setters store the given references as they are, with no copy, so a caller that later
     * changes its whereArgs array or ContentValues also changes this request.
     */
    private String sql;

    private SQLiteDatabase database;
    private String label;
    private String table;
    private String whereClause;
    private String[] whereArgs;
    private int count;
    private String orderBy;
    private ContentValues values;
    private long rowId;
    private int version;
    /**
     * Initial state: not dirty, not cached, active and not closed; synced is false until set.
     */
    private boolean dirty = false;
    private boolean synced;
    private boolean cached = false;
    private boolean active = true;
    private boolean closed = false;
    public boolean getActive() {
        return active;
    }

    public boolean getSynced() {
        return synced;
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setActive(boolean value) {
        this.active = value;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public int getCount() {
        return count;
    }

    public String getSql() {
        return sql;
    }

    public String getLabel() {
        return label;
    }

    public long getRowId() {
        return rowId;
    }

    public String getTable() {
        return table;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public boolean getCached() {
        return cached;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public ContentValues getValues() {
        return values;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getVersion() {
        return version;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setValues(ContentValues values) {
        this.values = values;
    }

    public void setClosed(boolean value) {
        this.closed = value;
    }

    public void setWhereArgs(String[] whereArgs) {
        this.whereArgs = whereArgs;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
