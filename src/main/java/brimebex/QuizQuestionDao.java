/*
 * Maps QuizQuestion objects to the nine-column quiz_questions table for greenDAO. Property
 * ordinals fix the column positions, bindValues writes an entity into a statement at ordinal plus
 * one, and the readEntity methods read it back at offset plus ordinal. Entities attached by the
 * base class get the session held here, and their delete, update and refresh calls depend on that
 * session.
 */
package brimebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "quiz_questions".
*/
public class QuizQuestionDao extends AbstractDao<QuizQuestion, Long> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "quiz_questions";

    /**
     * Properties of entity QuizQuestion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal order here, the CREATE TABLE column order, the bind indexes minus one and
         * the cursor offsets must all agree; for example, Created at 7 is bound at 8 and read at
         * offset + 7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property AnswerCorrect = new Property(2, String.class, "answerCorrect", false, "ANSWER_CORRECT");
        public final static Property AnswerWrong = new Property(3, String.class, "answerWrong", false, "ANSWER_WRONG");
        public final static Property ImgS = new Property(4, String.class, "imgS", false, "IMG_S");
        public final static Property ImgL = new Property(5, String.class, "imgL", false, "IMG_L");
        public final static Property InfoId = new Property(6, Long.class, "infoId", false, "INFO_ID");
        public final static Property Created = new Property(7, Date.class, "created", false, "CREATED");
        public final static Property Db = new Property(8, String.class, "db", false, "DB");
    }

    /**
     * Null when the one-argument constructor is used; attachEntity then hands null to each
     * QuizQuestion, and that entity's delete, update and refresh then throw DaoException.
     */
    private DaoSession daoSession;

    public QuizQuestionDao(DaoConfig config) {
        super(config);
    }
    
    public QuizQuestionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except _id is nullable, so an entity with only an id is a valid row; _id is
        // an alias of the rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"quiz_questions\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TEXT\" TEXT," + // 1: text
                "\"ANSWER_CORRECT\" TEXT," + // 2: answerCorrect
                "\"ANSWER_WRONG\" TEXT," + // 3: answerWrong
                "\"IMG_S\" TEXT," + // 4: imgS
                "\"IMG_L\" TEXT," + // 5: imgL
                "\"INFO_ID\" INTEGER," + // 6: infoId
                "\"CREATED\" INTEGER," + // 7: created
                "\"DB\" TEXT);"); // 8: db
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"quiz_questions\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, QuizQuestion entity) {
        // Clears the previous entity's values so that each null field below is written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound so that SQLite picks the rowid on insert.
            stmt.bindLong(1, id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }
 
        String answerCorrect = entity.getAnswerCorrect();
        if (answerCorrect != null) {
            stmt.bindString(3, answerCorrect);
        }
 
        String answerWrong = entity.getAnswerWrong();
        if (answerWrong != null) {
            stmt.bindString(4, answerWrong);
        }
 
        String imgS = entity.getImgS();
        if (imgS != null) {
            stmt.bindString(5, imgS);
        }
 
        String imgL = entity.getImgL();
        if (imgL != null) {
            stmt.bindString(6, imgL);
        }
 
        Long infoId = entity.getInfoId();
        if (infoId != null) {
            stmt.bindLong(7, infoId);
        }
 
        Date created = entity.getCreated();
        if (created != null) {
            // Stored as epoch milliseconds; readEntity rebuilds the Date with new Date(long).
            stmt.bindLong(8, created.getTime());
        }
 
        String db = entity.getDb();
        if (db != null) {
            stmt.bindString(9, db);
        }
    }

    @Override
    protected void attachEntity(QuizQuestion entity) {
        super.attachEntity(entity);
        // QuizQuestion.__setDaoSession gets its DAO from this session, and its active delete,
        // update and refresh calls depend on it.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads _id from this entity's first column in the row; a NULL column gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public QuizQuestion readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull so that NULL comes back as null; the arguments follow
        // the order of the nine-argument QuizQuestion constructor.
        QuizQuestion entity = new QuizQuestion(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // answerCorrect
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // answerWrong
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // imgS
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // imgL
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // infoId
            cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)), // created
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // db
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity, setting null for NULL columns, and uses the
     * same offsets as the constructor form.
     */
    @Override
    public void readEntity(Cursor cursor, QuizQuestion entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAnswerCorrect(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAnswerWrong(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImgS(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setImgL(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setInfoId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setCreated(cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)));
        entity.setDb(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    protected Long updateKeyAfterInsert(QuizQuestion entity, long rowId) {
        // The rowid returned by the insert becomes the id, since _id aliases the rowid.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(QuizQuestion entity) {
        // Returns null for a null entity and for one that has not been inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returns true, telling AbstractDao that entities may be changed in place.
        return true;
    }
    
}
