/*
 * Holds the parts of one database write: target database, table, raw statement, where clause and
 * arguments, content values, row id, operation type and schema version. It also carries flags for
 * overwrite, caching, sync, blob content and schema change. It is a plain holder. Callers fill it
 * through setters and read it back through getters, and nothing here checks or combines the
 * fields.
 */
package in.android.vcredit.g.d;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class SqlRequest implements Comparable<SqlRequest> {
    /**
     * Reports every pair of requests as equal, since it returns 0 whatever the fields hold.
     */
    @Override
    public int compareTo(SqlRequest o) {
        return 0;
    }

    public boolean getOverwrite() {
        return overwrite;
    }

    public boolean getHasBlob() {
        return hasBlob;
    }

    private String keyColumn;

    private SQLiteDatabase database;
    private String statement;
    private String tableName;
    private String whereClause;
    private String[] whereArgs;
    private int operationType;
    private String nullColumnHack;
    private ContentValues contentValues;
    /**
     * rowId and dbVersion start at 0 until their setters are called.
     */
    private long rowId;
    private int dbVersion;
    /**
     * Initial state: no overwrite, not cached, syncable and no blob; schemaChange is false until set.
     */
    private boolean overwrite = false;
    private boolean schemaChange;
    private boolean cached = false;
    private boolean syncable = true;
    private boolean hasBlob = false;
    public boolean getSyncable() {
        return syncable;
    }

    public boolean getSchemaChange() {
        return schemaChange;
    }

    /**
     * Only keeps the reference; this class never opens, closes or queries the database.
     */
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public void setSyncable(boolean value) {
        this.syncable = value;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public String getStatement() {
        return statement;
    }

    public long getRowId() {
        return rowId;
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }

    public String getNullColumnHack() {
        return nullColumnHack;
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

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setNullColumnHack(String nullColumnHack) {
        this.nullColumnHack = nullColumnHack;
    }

    public ContentValues getContentValues() {
        return contentValues;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public void setSchemaChange(boolean schemaChange) {
        this.schemaChange = schemaChange;
    }

    /**
     * The ContentValues object is stored by reference, so later changes to it by the caller show
     * through getContentValues.
     */
    public void setContentValues(ContentValues contentValues) {
        this.contentValues = contentValues;
    }

    public void setHasBlob(boolean value) {
        this.hasBlob = value;
    }

    /**
     * The array is stored by reference, like the content values, so edits to it after this call
     * change what getWhereArgs returns.
     */
    public void setWhereArgs(String[] whereArgs) {
        this.whereArgs = whereArgs;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

}
