/*
 * Stores Flight objects in a single SQLite table, FLIGHTS, and reads them back. Each write maps
 * every Flight field to one column through COLS_FLIGHTS, turning null strings into "" and a null
 * date into 0 so that the NOT NULL schema accepts the row; getFlights reverses this by cursor
 * position. Every data method calls establishDb before touching db, which lazily opens one
 * writable database shared through the db field, and cleanup drops it so the next call reopens it.
 * flightExists and removeFlight identify a flight by FLIGHTNUMBER together with RFCDATE, not by
 * ID. The nested open helper creates the table and, on a version change, adds later columns.
 */
package cgn.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cgn.app.model.Flight;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelper {
    /**
     * Column names in table order. The writers and getFlights use these positions directly:
     * getFlights reads cursor columns 0 to 25 by number, so inserting or reordering an entry
     * shifts every read and write. Index 0 is ID, which AUTOINCREMENT fills on insert and which
     * only updateFlight passes explicitly.
     */
    private static final String[] COLS_FLIGHTS = new String[]{
            "ID", "DEPARTURE", "FLIGHTDATE", "FLIGHTNUMBER", "PLANETYPE",
            "DESTINATION", "DESTINATION_EXPANDED", "FLIGHTSTATUS", "FLIGHTMODE",
            "DESTINATION_COUNTRYCODE", "RFCDATE", "EXPECTED", "OPERATING_CARRIER", "OPERATING_CARRIER_NAME",
            "TERMINAL", "REMARK", "CHECKIN", "BOARDING", "BOOKINGLINK", "GATE", "COLOR", "FONTCOLOR", "TERMINALCHECKIN", "TERMINALCHECKINSHORT", "TERMINALGATE", "TERMINALGATESHORT"
    };

    /**
     * Used as the log message when a schema statement fails.
     */
    private static final String CLASSNAME = DBHelper.class.getSimpleName();
    private final Context context;
    /**
     * Owns schema creation and migration, and is kept for the object's whole life so establishDb
     * can reopen the database after cleanup.
     */
    private final DBOpenHelper dbOpenHelper;
    /**
     * Opened lazily by establishDb and shared by all queries; null after cleanup until the next
     * call reopens it.
     */
    private SQLiteDatabase db;

    /**
     * Adds a new row without checking for an existing one. The table has no unique key besides ID,
     * so inserting the same flight twice gives two rows, which is why removeFlight may delete
     * several. A null flight is ignored, and ID is left out so SQLite assigns the next
     * AUTOINCREMENT value.
     */
    public void insertFlight(Flight flight) {
        if (flight != null) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(COLS_FLIGHTS[1], flight.isDeparture() ? 1 : 0);
            // A missing date is stored as 0 milliseconds, which getFlights reads back as the epoch
            // start rather than null.
            initialValues.put(COLS_FLIGHTS[2], (flight.getDate() != null) ? flight.getDate().getTime() : 0L);
            // Null strings become "" because every text column is NOT NULL; getFlights therefore
            // returns "" where the original field was null.
            initialValues.put(COLS_FLIGHTS[3], (flight.getFlightnumber() == null) ? "" : flight.getFlightnumber());
            initialValues.put(COLS_FLIGHTS[4], (flight.getPlaneType() == null) ? "" : flight.getPlaneType());
            initialValues.put(COLS_FLIGHTS[5], (flight.getDestination() == null) ? "" : flight.getDestination());
            initialValues.put(COLS_FLIGHTS[6], (flight.getDestination_expanded() == null) ? "" : flight.getDestination_expanded());
            initialValues.put(COLS_FLIGHTS[7], (flight.getStatus() == null) ? "" : flight.getStatus());
            initialValues.put(COLS_FLIGHTS[8], (flight.getMode() == null) ? "" : flight.getMode());
            initialValues.put(COLS_FLIGHTS[9], (flight.getDestination_countrycode() == null) ? "" : flight.getDestination_countrycode());
            initialValues.put(COLS_FLIGHTS[10], (flight.getRfcdate() == null) ? "" : flight.getRfcdate());
            initialValues.put(COLS_FLIGHTS[11], (flight.getExpected() == null) ? "" : flight.getExpected());
            initialValues.put(COLS_FLIGHTS[12], (flight.getOperating_carrier() == null) ? "" : flight.getOperating_carrier());
            initialValues.put(COLS_FLIGHTS[13], (flight.getOperating_carrier_name() == null) ? "" : flight.getOperating_carrier_name());
            initialValues.put(COLS_FLIGHTS[14], (flight.getTerminal() == null) ? "" : flight.getTerminal());
            initialValues.put(COLS_FLIGHTS[15], (flight.getRemark() == null) ? "" : flight.getRemark());
            initialValues.put(COLS_FLIGHTS[16], (flight.getCheckin() == null) ? "" : flight.getCheckin());
            initialValues.put(COLS_FLIGHTS[17], (flight.getBoarding() == null) ? "" : flight.getBoarding());
            initialValues.put(COLS_FLIGHTS[18], (flight.getBookinglink() == null) ? "" : flight.getBookinglink());
            initialValues.put(COLS_FLIGHTS[19], (flight.getGate() == null) ? "" : flight.getGate());
            initialValues.put(COLS_FLIGHTS[20], (flight.getColor() == null) ? "" : flight.getColor());
            initialValues.put(COLS_FLIGHTS[21], (flight.getFontColor() == null) ? "" : flight.getFontColor());
            initialValues.put(COLS_FLIGHTS[22], (flight.getTerminalCheckin() == null) ? "" : flight.getTerminalCheckin());
            initialValues.put(COLS_FLIGHTS[23], (flight.getTerminalCheckinShort() == null) ? "" : flight.getTerminalCheckinShort());
            initialValues.put(COLS_FLIGHTS[24], (flight.getTerminalGate() == null) ? "" : flight.getTerminalGate());
            initialValues.put(COLS_FLIGHTS[25], (flight.getTerminalGateShort() == null) ? "" : flight.getTerminalGateShort());
            // The database is opened only once a row is ready to write, so a null flight never
            // opens it.
            establishDb();
            db.insert("FLIGHTS", null, initialValues);
        }
    }

    /**
     * Flights that are null or have an ID below 1 are ignored, since AUTOINCREMENT hands out IDs
     * starting at 1.
     */
    public void updateFlight(Flight flight) {
        if (flight != null && flight.getId() >= 1) {
            ContentValues updateValues = new ContentValues();
            // Putting the ID makes replace target that row. SQLite's REPLACE deletes the row with
            // the same primary key and inserts this one, and if no row has that ID, a new row is
            // created under it.
            updateValues.put(COLS_FLIGHTS[0], flight.getId());
            updateValues.put(COLS_FLIGHTS[1], flight.isDeparture() ? 1 : 0);
            updateValues.put(COLS_FLIGHTS[2], (flight.getDate() != null) ? flight.getDate().getTime() : 0L);
            updateValues.put(COLS_FLIGHTS[3], (flight.getFlightnumber() == null) ? "" : flight.getFlightnumber());
            updateValues.put(COLS_FLIGHTS[4], (flight.getPlaneType() == null) ? "" : flight.getPlaneType());
            updateValues.put(COLS_FLIGHTS[5], (flight.getDestination() == null) ? "" : flight.getDestination());
            updateValues.put(COLS_FLIGHTS[6], (flight.getDestination_expanded() == null) ? "" : flight.getDestination_expanded());
            updateValues.put(COLS_FLIGHTS[7], (flight.getStatus() == null) ? "" : flight.getStatus());
            updateValues.put(COLS_FLIGHTS[8], (flight.getMode() == null) ? "" : flight.getMode());
            updateValues.put(COLS_FLIGHTS[9], (flight.getDestination_countrycode() == null) ? "" : flight.getDestination_countrycode());
            updateValues.put(COLS_FLIGHTS[10], (flight.getRfcdate() == null) ? "" : flight.getRfcdate());
            updateValues.put(COLS_FLIGHTS[11], (flight.getExpected() == null) ? "" : flight.getExpected());
            updateValues.put(COLS_FLIGHTS[12], (flight.getOperating_carrier() == null) ? "" : flight.getOperating_carrier());
            updateValues.put(COLS_FLIGHTS[13], (flight.getOperating_carrier_name() == null) ? "" : flight.getOperating_carrier_name());
            updateValues.put(COLS_FLIGHTS[14], (flight.getTerminal() == null) ? "" : flight.getTerminal());
            updateValues.put(COLS_FLIGHTS[15], (flight.getRemark() == null) ? "" : flight.getRemark());
            updateValues.put(COLS_FLIGHTS[16], (flight.getCheckin() == null) ? "" : flight.getCheckin());
            updateValues.put(COLS_FLIGHTS[17], (flight.getBoarding() == null) ? "" : flight.getBoarding());
            updateValues.put(COLS_FLIGHTS[18], (flight.getBookinglink() == null) ? "" : flight.getBookinglink());
            updateValues.put(COLS_FLIGHTS[19], (flight.getGate() == null) ? "" : flight.getGate());
            updateValues.put(COLS_FLIGHTS[20], (flight.getColor() == null) ? "" : flight.getColor());
            updateValues.put(COLS_FLIGHTS[21], (flight.getFontColor() == null) ? "" : flight.getFontColor());
            updateValues.put(COLS_FLIGHTS[22], (flight.getTerminalCheckin() == null) ? "" : flight.getTerminalCheckin());
            updateValues.put(COLS_FLIGHTS[23], (flight.getTerminalCheckinShort() == null) ? "" : flight.getTerminalCheckinShort());
            updateValues.put(COLS_FLIGHTS[24], (flight.getTerminalGate() == null) ? "" : flight.getTerminalGate());
            updateValues.put(COLS_FLIGHTS[25], (flight.getTerminalGateShort() == null) ? "" : flight.getTerminalGateShort());
            establishDb();

            // Replace writes the whole row from the flight, so fields left null on the object
            // overwrite stored values with "".
            db.replace("FLIGHTS", null, updateValues);

        }
    }

    /**
     * Reads every row, with no WHERE or ORDER BY, into new Flight objects in the order SQLite
     * returns them. On an SQLException it returns the flights built so far, possibly an empty
     * list.
     */
    public List<Flight> getFlights() {
        ArrayList<Flight> ret = new ArrayList<Flight>();
        Cursor c = null;
        establishDb();
        try {
            // Passing COLS_FLIGHTS as the projection fixes the cursor's column order to the array
            // order, which is what makes the numeric getters below line up.
            c = db.query("FLIGHTS", COLS_FLIGHTS, null, null, null, null, null);
            // The row count drives the loop, so moveToFirst's result need not be checked; with
            // zero rows the body never runs.
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) {
                Flight flight = new Flight();
                flight.setId(c.getInt(0));
                // Any stored value other than 1 reads as false; insertFlight and updateFlight
                // write only 0 or 1.
                flight.setDeparture(c.getInt(1) == 1);
                // A stored 0 gives Date(0), not null, so a flight saved without a date comes back
                // at the epoch start.
                flight.setDate(new Date(c.getLong(2)));
                flight.setFlightnumber(c.getString(3));
                flight.setPlaneType(c.getString(4));
                flight.setDestination(c.getString(5));
                flight.setDestination_expanded(c.getString(6));
                flight.setStatus(c.getString(7));
                flight.setMode(c.getString(8));
                flight.setDestination_countrycode(c.getString(9));
                flight.setRfcdate(c.getString(10));
                flight.setExpected(c.getString(11));
                flight.setOperating_carrier(c.getString(12));
                flight.setOperating_carrier_name(c.getString(13));
                flight.setTerminal(c.getString(14));
                flight.setRemark(c.getString(15));
                flight.setCheckin(c.getString(16));
                flight.setBoarding(c.getString(17));
                flight.setBookinglink(c.getString(18));
                flight.setGate(c.getString(19));
                flight.setColor(c.getString(20));
                flight.setFontColor(c.getString(21));
                flight.setTerminalCheckin(c.getString(22));
                flight.setTerminalCheckinShort(c.getString(23));
                flight.setTerminalGate(c.getString(24));
                flight.setTerminalGateShort(c.getString(25));
                ret.add(flight);
                c.moveToNext();
            }
        } catch (SQLException e) {
            // The finally block still closes the cursor after this return.
            return ret;
        } finally {
            // Runs on every path, including the early return from the catch.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Counts rows whose FLIGHTNUMBER and RFCDATE both equal the flight's; the flight must be
     * non-null. Returns false when the count is 0 or the query throws an SQLException.
     */
    public boolean flightExists(Flight flight) {
        Cursor c = null;
        establishDb();
        try {
            // Both bind values must be non-null strings. Rows saved from a flight with a null
            // number or RFCDATE hold "" in that column, so only "" matches them.
            c = db.rawQuery("SELECT count (id) as c FROM FLIGHTS where FLIGHTNUMBER=? and RFCDATE = ? ", new String[]{flight.getFlightnumber(), flight.getRfcdate()});
            int numRows = c.getCount();
            // COUNT yields one row even when nothing matches, so the answer normally comes from
            // the value read below.
            if (numRows == 0) {
                return false;
            }
            c.moveToFirst();
            // The COUNT value, so 1 or more means at least one matching row.
            int i = c.getInt(0);
            return i > 0;

        } catch (SQLException e) {
            return false;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Deletes every row that matches the flight number and RFCDATE, which can be more than one
     * row.
     */
    public void removeFlight(Flight flight) {
        Cursor c = null;
        establishDb();
        try {
            // Matches rows the same way flightExists does. The returned row count is not used, and
            // an SQLException makes the method return quietly.
            db.delete("FLIGHTS", " FLIGHTNUMBER = ? and RFCDATE = ?", new String[]{flight.getFlightnumber(), flight.getRfcdate()});
        } catch (SQLException e) {
            return;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Opens the database immediately, which may run onCreate or onUpgrade on the calling thread
     * before the constructor returns.
     */
    public DBHelper(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
        establishDb();
        this.context = context;
    }

    /**
     * Reuses the open handle and asks the open helper for a writable database only when db is
     * null, that is on first use or after cleanup.
     */
    private void establishDb() {
        if (db == null) {
            db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * The next call of any method reopens the database.
     */
    public void cleanup() {
        // Setting db to null after closing is what lets establishDb detect that it must reopen.
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Creates and migrates the database file named "cgn" at schema version 5. SQLiteOpenHelper
     * calls onCreate for a new file and onUpgrade when the stored version is lower than 5.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {
        private final Context context;

        public DBOpenHelper(Context context) {
            // Raising this version number is what triggers onUpgrade on existing databases.
            super(context, "cgn", null, 5);
            this.context = context;
        }

        /**
         * Builds the full 26-column table. Its column names must match COLS_FLIGHTS, because every
         * query and write uses those names. An SQLException is logged and swallowed, which leaves
         * the file without the table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE IF NOT EXISTS `FLIGHTS`(");
            sb.append("`ID` integer PRIMARY KEY AUTOINCREMENT,");
            sb.append("`DEPARTURE` integer not null,");
            sb.append("`FLIGHTDATE` DATETIME NOT NULL,");
            sb.append("`FLIGHTNUMBER` text NOT NULL,");
            sb.append("`PLANETYPE` text NOT NULL,");
            sb.append("`DESTINATION` text NOT NULL,");
            sb.append("`DESTINATION_EXPANDED` text NOT NULL,");
            sb.append("`FLIGHTSTATUS` text NOT NULL,");
            sb.append("`FLIGHTMODE` text NOT NULL,");
            sb.append("`DESTINATION_COUNTRYCODE` text NOT NULL,");
            sb.append("`RFCDATE` text NOT NULL,");
            sb.append("`EXPECTED` text NOT NULL,");
            sb.append("`OPERATING_CARRIER` text NOT NULL,");
            sb.append("`OPERATING_CARRIER_NAME` text NOT NULL,");
            sb.append("`TERMINAL` text NOT NULL,");
            sb.append("`REMARK` text NOT NULL,");
            sb.append("`CHECKIN` text NOT NULL,");
            sb.append("`BOARDING` text NOT NULL,");
            sb.append("`BOOKINGLINK` text NOT NULL,");
            sb.append("`GATE` text NOT NULL,");
            sb.append("`COLOR` text NOT NULL,");
            sb.append("`FONTCOLOR` text NOT NULL,");
            sb.append("`TERMINALCHECKIN` text NOT NULL,");
            sb.append("`TERMINALCHECKINSHORT` text NOT NULL,");
            sb.append("`TERMINALGATE` text NOT NULL,");
            sb.append("`TERMINALGATESHORT` text NOT NULL); ");
            try {
                db.execSQL(sb.toString());
            } catch (SQLException e) {
                Log.e("CGN", CLASSNAME, e);
            }
        }

        /**
         * First creates the table if it is missing, then tries to add each later column. On a
         * table that already has a column, that ALTER fails with an SQLException that is logged
         * and skipped, so this step can run on any older schema. For example, a table that stops
         * at BOOKINGLINK gains GATE through TERMINALGATESHORT, each filled with "", while a table
         * made by the CREATE just above rejects all seven ALTERs and stays as it is. SQLite needs
         * the non-null DEFAULT to add a NOT NULL column to existing rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE IF NOT EXISTS `FLIGHTS`(");
            sb.append("`ID` integer PRIMARY KEY AUTOINCREMENT,");
            sb.append("`DEPARTURE` integer not null,");
            sb.append("`FLIGHTDATE` DATETIME NOT NULL,");
            sb.append("`FLIGHTNUMBER` text NOT NULL,");
            sb.append("`PLANETYPE` text NOT NULL,");
            sb.append("`DESTINATION` text NOT NULL,");
            sb.append("`DESTINATION_EXPANDED` text NOT NULL,");
            sb.append("`FLIGHTSTATUS` text NOT NULL,");
            sb.append("`FLIGHTMODE` text NOT NULL,");
            sb.append("`DESTINATION_COUNTRYCODE` text NOT NULL,");
            sb.append("`RFCDATE` text NOT NULL,");
            sb.append("`EXPECTED` text NOT NULL,");
            sb.append("`OPERATING_CARRIER` text NOT NULL,");
            sb.append("`OPERATING_CARRIER_NAME` text NOT NULL,");
            sb.append("`TERMINAL` text NOT NULL,");
            sb.append("`REMARK` text NOT NULL,");
            sb.append("`CHECKIN` text NOT NULL,");
            sb.append("`BOARDING` text NOT NULL,");
            sb.append("`BOOKINGLINK` text NOT NULL,");
            sb.append("`GATE` text NOT NULL,");
            sb.append("`COLOR` text NOT NULL,");
            sb.append("`FONTCOLOR` text NOT NULL,");
            sb.append("`TERMINALCHECKIN` text NOT NULL,");
            sb.append("`TERMINALCHECKINSHORT` text NOT NULL,");
            sb.append("`TERMINALGATE` text NOT NULL,");
            sb.append("`TERMINALGATESHORT` text NOT NULL); ");
            try {
                db.execSQL(sb.toString());
            } catch (SQLException e) {
                Log.e("CGN", CLASSNAME, e);
            }
            String[] sqls = {
                    "ALTER TABLE `FLIGHTS` ADD COLUMN GATE TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN COLOR TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN FONTCOLOR TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN TERMINALCHECKIN TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN TERMINALCHECKINSHORT TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN TERMINALGATE TEXT NOT NULL DEFAULT ''",
                    "ALTER TABLE `FLIGHTS` ADD COLUMN TERMINALGATESHORT TEXT NOT NULL DEFAULT ''"};

            // Each ALTER has its own try, so one duplicate column does not stop the rest.
            for (String altersql : sqls) {
                try {
                    db.execSQL(altersql);
                } catch (SQLException e) {
                    Log.e("CGN", CLASSNAME, e);
                }
            }
        }
    }
}
