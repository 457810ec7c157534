/*
 * Maps ctmessage objects to rows of CTMESSAGE for greenDAO. It defines the columns, binds entity
 * fields into insert and update statements, and rebuilds entities from cursors. Column positions
 * must agree in three places: Properties ordinals, bind indices, which are one higher, and cursor
 * offsets. After an insert the generated row id is written back into the entity, which callers
 * rely on.
 */
package com.ralveto.it.gjzxApp.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ralveto.it.gjzxApp.db.ctmessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CTMESSAGE".
 */
public class ctmessageDao extends AbstractDao<ctmessage, Long> {

    public static final String TABLENAME = "CTMESSAGE";

    /**
     * Properties of entity ctmessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Maps to column "_id" as the only key. Ordinal 0 is also the offset readKey reads.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Talker = new Property(1, String.class, "talker", false, "TALKER");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property Type = new Property(3, int.class, "type", false, "TYPE");
        public final static Property IsSend = new Property(4, int.class, "isSend", false, "IS_SEND");
        public final static Property Status = new Property(5, int.class, "status", false, "STATUS");
        public final static Property CreateTime = new Property(6, long.class, "createTime", false, "CREATE_TIME");
    }

    public ctmessageDao(DaoConfig config) {
        super(config);
    }

    public ctmessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With "IF NOT EXISTS ", creating over an existing table does nothing; without it the
        // statement fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT never reuses ids of deleted rows. NOT NULL on the four integer columns
        // matches the primitive fields, which cannot hold null.
        db.execSQL("CREATE TABLE " + constraint + "\"CTMESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TALKER\" TEXT," + // 1: talker
                "\"CONTENT\" TEXT," + // 2: content
                "\"TYPE\" INTEGER NOT NULL ," + // 3: type
                "\"IS_SEND\" INTEGER NOT NULL ," + // 4: isSend
                "\"STATUS\" INTEGER NOT NULL ," + // 5: status
                "\"CREATE_TIME\" INTEGER NOT NULL );"); // 6: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without "IF EXISTS " the drop fails when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CTMESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ctmessage entity) {
        // The statement is reused, so old values are cleared first. A skipped null field then
        // stays SQL NULL, and a null id lets SQLite assign the next key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, one more than the Property ordinal; for example, ordinal 0
            // maps to index 1.
            stmt.bindLong(1, id);
        }

        String talker = entity.getTalker();
        if (talker != null) {
            stmt.bindString(2, talker);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
        // Primitive fields are always bound because they can never be null.
        stmt.bindLong(4, entity.getType());
        stmt.bindLong(5, entity.getIsSend());
        stmt.bindLong(6, entity.getStatus());
        stmt.bindLong(7, entity.getCreateTime());
    }

    /**
     * Same binding for a raw SQLiteStatement; keep both overloads in step when a column changes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ctmessage entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String talker = entity.getTalker();
        if (talker != null) {
            stmt.bindString(2, talker);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(3, content);
        }
        stmt.bindLong(4, entity.getType());
        stmt.bindLong(5, entity.getIsSend());
        stmt.bindLong(6, entity.getStatus());
        stmt.bindLong(7, entity.getCreateTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset shifts every column when this entity's columns start later in a wider result,
        // such as a join.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ctmessage readEntity(Cursor cursor, int offset) {
        // Only the nullable columns are null-checked. The NOT NULL columns are read directly, in
        // constructor order.
        ctmessage entity = new ctmessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // talker
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // content
            cursor.getInt(offset + 3), // type
            cursor.getInt(offset + 4), // isSend
            cursor.getInt(offset + 5), // status
            cursor.getLong(offset + 6) // createTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ctmessage entity, int offset) {
        // Refreshes an existing object in place instead of creating a new one, so cached
        // references see the new values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTalker(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.getInt(offset + 3));
        entity.setIsSend(cursor.getInt(offset + 4));
        entity.setStatus(cursor.getInt(offset + 5));
        entity.setCreateTime(cursor.getLong(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(ctmessage entity, long rowId) {
        // MainService broadcasts m.getId() right after insert, which depends on this write-back.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ctmessage entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ctmessage entity) {
        // A null id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls to rewrite existing rows of this table.
        return true;
    }

}
