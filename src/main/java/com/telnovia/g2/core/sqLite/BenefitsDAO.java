/*
 * Keeps the local benefits table in SQLite. insertBenefitsToSqliteDb replaces the table's whole
 * contents with a given array, and getBenefitsFromSqliteDb reads every row back as Benefit
 * objects. Both methods open a fresh SQLiteDBHelper and close it before returning. Both are static
 * synchronized, so calls through this class run one at a time.
 */
package com.telnovia.g2.core.sqLite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.benefits.Benefit;

public class BenefitsDAO {

    /**
     * Replaces rather than merges: rows missing from benefits are deleted. The delete and the
     * insert share one transaction, so if either fails both roll back and the old rows stay. An
     * empty array just clears the table.
     */
    public static synchronized void insertBenefitsToSqliteDb(Benefit[] benefits, Context context) {
        SQLiteDatabase database = null;
        SQLiteDBHelper dbHelper = new SQLiteDBHelper(context);
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();

            database.execSQL("DELETE from benefits;");

            // All rows go into one multi-row INSERT, for example "insert into benefits values
            // (1,'c1',2,3,'x','100','200'),(2,'c2',4,5,'y','300','400')". The substring calls cut
            // the comma after the last group.
            if (benefits.length > 0) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("insert into benefits values ");
                for (Benefit benefit : benefits) {
                    insertSql.append("(");

                    insertSql.append(benefit.getId());
                    insertSql.append(",");
                    // clubID is quoted and escaped. appendValueToSql writes data as NULL when it
                    // is null and otherwise as an escaped, quoted string.
                    DatabaseUtils.appendEscapedSQLString(insertSql, String.valueOf(benefit.getClubID()));
                    insertSql.append(",");
                    insertSql.append(benefit.getTypeID());
                    insertSql.append(",");
                    insertSql.append(benefit.getDataTypeID());
                    insertSql.append(",");
                    DatabaseUtils.appendValueToSql(insertSql, benefit.getData());
                    insertSql.append(",'");
                    // Dates are written in quotes as text. The reader parses them with
                    // Long.parseLong, so they must be plain whole numbers.
                    insertSql.append(benefit.getDateEntered());
                    insertSql.append("','");
                    insertSql.append(benefit.getDateExpired());
                    insertSql.append("'),");
                }

                Log.d("insertBenefits", "sql = " + insertSql.substring(0, insertSql.length() - 1));
                database.execSQL(insertSql.substring(0, insertSql.length() - 1));
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BenefitsDAO.insertBenefitsToSqliteDb()" + e.getMessage());
        } finally {
            if (database != null) {
                database.endTransaction();
                database.close();
                dbHelper.close();
            }
        }
    }

    /**
     * Returns null, not an empty array, when the table has no rows. Rows come sorted by
     * dateEntered and then dataTypeID, compared as the stored values.
     */
    public static synchronized Benefit[] getBenefitsFromSqliteDb(Context context) {

        SQLiteDBHelper dbHelper = new SQLiteDBHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Benefit[] benefits = null;

        try {
            Cursor c = database.rawQuery("SELECT * FROM benefits order by dateEntered, dataTypeID;", null);

            if( c != null  && c.moveToFirst()) {
                // The array is sized from the cursor's row count and filled in cursor order.
                benefits = new Benefit[c.getCount()];
                int counter = 0;

                do {
                    Benefit benefit = new Benefit();

                    benefit.setId(c.getInt(c.getColumnIndex("id")));
                    benefit.setClubID(c.getString(c.getColumnIndex("clubID")));
                    benefit.setTypeID(c.getInt(c.getColumnIndex("typeID")));
                    benefit.setDataTypeID(c.getInt(c.getColumnIndex("dataTypeID")));
                    benefit.setData(c.getString(c.getColumnIndex("data")));
                    benefit.setDateEntered(Long.parseLong(c.getString(c.getColumnIndex("dateEntered"))));
                    benefit.setDateExpired(Long.parseLong(c.getString(c.getColumnIndex("dateExpired"))));

                    benefits[counter++] = benefit;
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        }catch(Exception e){
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.getVehicleGIDbyVINFromSQLite()" + e.getMessage());
        } finally{
            if(database != null){
                database.close();
                dbHelper.close();
            }
        }

        return benefits;
    }
}
