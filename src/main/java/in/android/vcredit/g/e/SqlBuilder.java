/*
 * Turns table writes into complete SQL text, with each value written inline as a literal rather
 * than as a bound parameter. The insert and update builders walk a ContentValues map once to
 * collect column names and values in the same order, then render each value with toSqlLiteral.
 * Delete and update render their WHERE clause with bindArguments, which swaps each ? for a quoted
 * argument. Every builder only returns the statement string, and running it is up to the caller.
 */
package in.android.vcredit.g.e;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlBuilder {
    /**
     * Indexed by the conflict mode a builder wants: 0 adds nothing, 4 gives OR IGNORE and 5 gives
     * OR REPLACE; the surrounding spaces are part of each entry.
     */
    private static final String[] conflictClauses = {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};


    /**
     * Appends idCol and the literal id as an extra column after the ContentValues columns. For
     * example, values {name:"A", qty:3} with idCol "id" and id 7 give INSERT INTO t(name,qty,id)
     * VALUES ('A',3,7). The id is added only when values has entries; with none, the
     * nullColumnHack branch is taken and idCol is left out.
     */
    public static String buildInsertWithId(SQLiteDatabase db, String table, String nullColumnHack,
                                          ContentValues values, boolean encrypted, boolean backup, String idCol, long id) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        sb.append(conflictClauses[0]);
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');

        Object[] bindArgs = null;
        int size = (values != null && values.size() > 0)
                ? values.size() : 0;
        if (size > 0) {
            bindArgs = new Object[size];
            int i = 0;
            // One pass over keySet fills both the column list and bindArgs, so the i-th column and
            // the i-th literal in the VALUES loop below line up.
            for (String colName : values.keySet()) {
                sb.append((i > 0) ? "," : "");
                sb.append(colName);
                bindArgs[i++] = values.get(colName);
            }

            if(!TextUtils.isEmpty(idCol)) {
                sb.append((i > 0) ? "," : "");
                sb.append(idCol);
            }

            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                String statement = toSqlLiteral(bindArgs[i]);
                sb.append((i > 0) ? ("," + statement) : statement);
            }

            if(!TextUtils.isEmpty(idCol)) {
                // i equals size here, which is at least 1 in this branch, so the id is always
                // preceded by a comma.
                sb.append((i > 0) ? ("," + id) : id);
            }
        } else {
            //noinspection ConstantConditions
            sb.append(nullColumnHack + ") VALUES (NULL");
        }

        sb.append(')');

        return sb.toString();
    }

    /**
     * Renders columns and values like buildInsertWithId, without the id column, and adds OR
     * REPLACE so that a row clashing on a unique key replaces the stored row.
     */
    public static String buildInsertOrReplace(SQLiteDatabase db, String table, String nullColumnHack,
                                          ContentValues values, boolean encrypted, boolean backup) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        sb.append(conflictClauses[5]);
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');

        Object[] bindArgs = null;
        int size = (values != null && values.size() > 0)
                ? values.size() : 0;
        if (size > 0) {
            bindArgs = new Object[size];
            int i = 0;
            for (String colName : values.keySet()) {
                sb.append((i > 0) ? "," : "");
                sb.append(colName);
                bindArgs[i++] = values.get(colName);
            }

            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                String statement = toSqlLiteral(bindArgs[i]);
                sb.append((i > 0) ? ("," + statement) : statement);
            }

        } else {
            //noinspection ConstantConditions
            sb.append(nullColumnHack + ") VALUES (NULL");
        }

        sb.append(')');

        return sb.toString();
    }


    /**
     * Same rendering as buildInsertOrReplace, but with OR IGNORE, so a clashing row leaves the
     * stored row as it is and the statement adds nothing.
     */
    public static String buildInsertOrIgnore(SQLiteDatabase db, String table, String nullColumnHack,
                                              ContentValues values, boolean encrypted, boolean backup) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        sb.append(conflictClauses[4]);
        sb.append(" INTO ");
        sb.append(table);
        sb.append('(');

        Object[] bindArgs = null;
        int size = (values != null && values.size() > 0)
                ? values.size() : 0;
        if (size > 0) {
            bindArgs = new Object[size];
            int i = 0;
            for (String colName : values.keySet()) {
                sb.append((i > 0) ? "," : "");
                sb.append(colName);
                bindArgs[i++] = values.get(colName);
            }

            sb.append(')');
            sb.append(" VALUES (");
            for (i = 0; i < size; i++) {
                String statement = toSqlLiteral(bindArgs[i]);
                sb.append((i > 0) ? ("," + statement) : statement);
            }

        } else {
            //noinspection ConstantConditions
            sb.append(nullColumnHack + ") VALUES (NULL");
        }

        sb.append(')');

        return sb.toString();
    }

    /**
     * With a null or empty whereClause no WHERE is added, and the statement removes every row of
     * the table.
     */
    public static String buildDelete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        final StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(table);

        // Append the WHERE clause, with optional arguments.
        if (!TextUtils.isEmpty(whereClause)) {
            sb.append(" WHERE ");
            sb.append(bindArguments(whereClause, whereArgs));

        }

        return sb.toString();
    }

    /**
     * Throws IllegalArgumentException for null or empty values before building anything. Each
     * column is rendered as col=literal. For example, {qty:5} with whereClause "id=?" and args
     * {"9"} gives UPDATE t SET qty=5 WHERE id='9'.
     */
    public static String buildUpdate(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }

        StringBuilder sql = new StringBuilder(120);
        sql.append("UPDATE ");
        sql.append(conflictClauses[0]);
        sql.append(table);
        sql.append(" SET ");

        // move all bind args to one array
        int setValuesSize = values.size();
        int bindArgsSize = (whereArgs == null) ? setValuesSize : (setValuesSize + whereArgs.length);
        Object[] bindArgs = new Object[bindArgsSize];

        int i = 0;
        for (String colName : values.keySet()) {
            sql.append((i > 0) ? "," : "");
            sql.append(colName);
            bindArgs[i++] = values.get(colName);
            sql.append("=" + toSqlLiteral(bindArgs[i - 1]));
        }
        if (whereArgs != null) {
            for (i = setValuesSize; i < bindArgsSize; i++) {
                bindArgs[i] = whereArgs[i - setValuesSize];
            }
        }
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" WHERE ");
            // whereArgs reach the SQL only through bindArguments, so each one appears as a quoted
            // string even when it holds a number.
            sql.append(bindArguments(whereClause, whereArgs));
        }

        return sql.toString();
    }

    /**
     * Picks the literal form by runtime type. null gives null; Integer, Long, Float, Double and
     * other Number types give their toString; Boolean gives 1 or 0; a byte array gives a bare ?. A
     * String or any other object gives single-quoted text with each ' doubled, e.g. O'Brien
     * becomes 'O''Brien'.
     */
    public static String toSqlLiteral(Object obj) {
        return (obj == null) ? "null" :
                (obj instanceof String) ? ("'" + ((String) obj).replaceAll("'", "''") + "'") :
                        (obj instanceof Integer) ? ((Integer) obj).toString() :
                                ((obj instanceof Long) ? ((Long) obj).toString() :
                                        ((obj instanceof  Float) ? ((Float) obj).toString()
                                                : (obj instanceof  Double) ? ((Double) obj).toString()
                                                        : (obj instanceof  byte[]) ? "?"
                                                            : (obj instanceof Boolean) ? (((Boolean) obj) ? "1" : "0")
                                                            : (obj instanceof Number) ? obj.toString()
                                                            : ("'" + String.valueOf(obj).replaceAll("'", "''") + "'")));
    }

    /**
     * Replaces ? marks from left to right with args in order, and returns sql unchanged when args
     * is null. Marks beyond args.length stay as ?, and surplus args are ignored. For example, "a=?
     * AND b=?" with {"x"} gives "a='x' AND b=?".
     */
    public static String bindArguments(String sql, String[] args) {
        if(args == null) {
            return sql;
        }

        int pc = args.length;
        String replacement;
        Pattern patternQuestion = Pattern.compile("\\?");
        Matcher matcher =  patternQuestion.matcher(sql);
        int i = 0;
        if(sql != null && !sql.trim().isEmpty()){
            // quotes inside arguments are doubled, and inserted arguments are not scanned for placeholders again
            StringBuffer result = new StringBuffer();
            while (matcher.find() && i < pc) {
                replacement = "'" + (args[i] == null ? "null" : args[i].replace("'", "''")) + "'";
                // quoteReplacement stops a $ or backslash in an argument from being read as a
                // group reference by appendReplacement.
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
                i++;
            }
            // Copies the text after the last replaced mark, including any ? marks that had no
            // argument.
            matcher.appendTail(result);
            sql = result.toString();
        }
        return sql;
    }
}
