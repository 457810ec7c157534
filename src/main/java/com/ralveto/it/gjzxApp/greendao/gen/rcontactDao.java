/*
 * Maps rcontact objects to rows of the RCONTACT table for greenDAO's AbstractDao. createTable and
 * dropTable manage the schema, bindValues writes an entity's fields into an insert or update
 * statement, and the two readEntity methods build or refill an entity from a cursor row. All of
 * these share one column order: id, userid, username, accountType, reserved1, reserved2. That
 * order is used by the Properties ordinals, the 1-based bind indices and the 0-based cursor
 * offsets, so a change in one must be made in all. The key is the Long id, which SQLite assigns on
 * insert and updateKeyAfterInsert copies back into the entity.
 */
package com.ralveto.it.gjzxApp.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ralveto.it.gjzxApp.db.rcontact;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "RCONTACT".
 */
public class rcontactDao extends AbstractDao<rcontact, Long> {

    public static final String TABLENAME = "RCONTACT";

    /**
     * Properties of entity rcontact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0–5 match the cursor offsets used in readEntity. Id is the only property
         * flagged as primary key, and its column is "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Userid = new Property(1, String.class, "userid", false, "USERID");
        public final static Property Username = new Property(2, String.class, "username", false, "USERNAME");
        /**
         * accountType is a primitive int, so it has no null state. Its column is NOT NULL, and it
         * is always bound and read without a null check.
         */
        public final static Property AccountType = new Property(3, int.class, "accountType", false, "ACCOUNT_TYPE");
        public final static Property Reserved1 = new Property(4, String.class, "reserved1", false, "RESERVED1");
        public final static Property Reserved2 = new Property(5, String.class, "reserved2", false, "RESERVED2");
    }

    public rcontactDao(DaoConfig config) {
        super(config);
    }

    public rcontactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS ...", so running
        // it on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"RCONTACT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USERID\" TEXT," + // 1: userid
                "\"USERNAME\" TEXT," + // 2: username
                "\"ACCOUNT_TYPE\" INTEGER NOT NULL ," + // 3: accountType
                "\"RESERVED1\" TEXT," + // 4: reserved1
                "\"RESERVED2\" TEXT);"); // 5: reserved2
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RCONTACT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, rcontact entity) {
        // Statements are reused, and a null field is skipped rather than bound. Without clearing,
        // a skipped index would keep the previous entity's value. Property ordinal n goes to bind
        // index n+1.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, which is NULL, so the AUTOINCREMENT column gets a
        // new row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(2, userid);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }
        stmt.bindLong(4, entity.getAccountType());

        String reserved1 = entity.getReserved1();
        if (reserved1 != null) {
            stmt.bindString(5, reserved1);
        }

        String reserved2 = entity.getReserved2();
        if (reserved2 != null) {
            stmt.bindString(6, reserved2);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, rcontact entity) {
        // Same binding as the DatabaseStatement variant, for the platform SQLiteStatement; the two
        // bodies must stay identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(2, userid);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }
        stmt.bindLong(4, entity.getAccountType());

        String reserved1 = entity.getReserved1();
        if (reserved1 != null) {
            stmt.bindString(5, reserved1);
        }

        String reserved2 = entity.getReserved2();
        if (reserved2 != null) {
            stmt.bindString(6, reserved2);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor row, so the key is column
        // offset+0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public rcontact readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull so that NULL becomes null rather than 0. The
        // argument order must match rcontact's constructor.
        rcontact entity = new rcontact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // username
            cursor.getInt(offset + 3), // accountType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // reserved1
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // reserved2
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, rcontact entity, int offset) {
        // Refills an existing entity in place, using the same column mapping as the constructing
        // variant.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAccountType(cursor.getInt(offset + 3));
        entity.setReserved1(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setReserved2(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(rcontact entity, long rowId) {
        // rowId is the id SQLite assigned. Storing it ties the entity to its row, so later updates
        // and deletes can find it.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(rcontact entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(rcontact entity) {
        // An entity with no id has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class write changes to existing rows of this table.
        return true;
    }

}
