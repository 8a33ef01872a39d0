/*
 * Stores the app's package catalogue, usage log, active package balances and pinned quick-buy
 * packages in one SQLite database, and answers the queries the rest of the app makes against it.
 * onCreate builds five tables and seeds the catalogue with 32 fixed rows; onUpgrade adds whichever
 * tables an older schema lacks and always rebuilds and reseeds the catalogue. Most readers fetch
 * rows by column position, so they depend on the column order in the CREATE statements. Active
 * package balances are drawn down by deducting usage from the soonest-expiring package of a type
 * and spilling any excess into the next one.
 */
package tk.dorvalix.gebeta;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper as the schema version; a device holding a lower version gets
	 * onUpgrade with that old number and this one.
	 */
	private static final int SCHEMA = 5;
    private static final String TAG = "DBHelper";
	/**
	 * Kept from the constructor for getCosts, which opens a second helper with it.
	 */
	Context context;
	private static final String DATABASE_NAME = "gebeta.db";

	/**
	 * Readers take catalogue columns by index in this order: id 0, type 1, duration 2, amount 3,
	 * price 4, self_code 5, gift_code 6.
	 */
	static final String PACKAGE_TYPE_TABLE = "package_type";
	static final String PACKAGE_TYPE_ID = "id";
	static final String PACKAGE_TYPE_TYPE = "type";
	static final String PACKAGE_TYPE_DURATION= "duration";
	static final String PACKAGE_TYPE_AMOUNT = "amount";
	static final String PACKAGE_TYPE_PRICE = "price";
	static final String PACKAGE_TYPE_SELF_CODE = "self_code";
	static final String PACKAGE_TYPE_GIFT_CODE = "gift_code";

	/**
	 * Values of the catalogue type column; getPrice and getPackages filter on them.
	 */
	static final int PACKAGE_TYPE_DATA = 1;
	static final int PACKAGE_TYPE_SMS = 2;
	static final int PACKAGE_TYPE_NIGHT_VOICE = 3;


	static final String GEBETA_LOG_ID = "_id";
	static final String GEBETA_LOG_TABLE = "gebeta_log";
	static final String GEBETA_LOG_TYPE = "type";
	static final String GEBETA_LOG_AMOUNT = "amount";
	static final String GEBETA_LOG_PRICE = "price";
	static final String GEBETA_LOG_TO = "too";
	static final String GEBETA_LOG_PEAK = "peak";
	static final String GEBETA_LOG_DATE = "date";
	static final String GEBETA_LOG_TIME= "time";

	static final int LOG_OFF_PEAK = 0;
	static final int LOG_ON_PEAK = 1;

	/**
	 * getCosts folds these log types into its six cost slots; a type it has no case for is left
	 * out of every total.
	 */
	static final int LOG_TYPE_OUTGOING_CALL = 1;
	static final int LOG_TYPE_DATA = 2;
	static final int LOG_TYPE_SMS_SENT = 3;
	static final int LOG_TYPE_DATA_PACKAGE_SENT = 4;
	static final int LOG_TYPE_SMS_PACKAGE_SENT = 5;
	static final int LOG_TYPE_NIGHT_VOICE_PACKAGE_SENT = 6;
	static final int LOG_TYPE_DATA_PACKAGE_BOUGHT = 7;
	static final int LOG_TYPE_SMS_PACKAGE_BOUGHT = 8;
	static final int LOG_TYPE_NIGHT_VOICE_PACKAGE_BOUGHT = 9;
    static final int LOG_TYPE_CREDIT_TRASNFERRED = 10;


	static final String DAILY_DATA_USAGE_TABLE = "daily_data_usage";
	static final String DAILY_DATA_USAGE_COUNT = "count";
	static final String DAILY_DATA_USAGE_DATE = "date";

	/**
	 * Read by position as _id 0, package_type 1, remaining_amount 2, max_amount 3, bought_on 4,
	 * expires_on 5.
	 */
	static final String ACTIVE_PACKAGES_TABLE = "active_packages";
	static final String ACTIVE_PACKAGES_PACKAGE_TYPE= "package_type";
	static final String ACTIVE_PACKAGES_REMAINING_AMOUNT = "remaining_amount";
	static final String ACTIVE_PACKAGES_MAX_AMOUNT = "max_amount";
	static final String ACTIVE_PACKAGES_BOUGHT_ON = "bought_on";
	static final String ACTIVE_PACKAGES_EXPIRES_ON = "expires_on";

    /**
     * package_id holds a catalogue id; getQuickBuyPackages resolves each one against package_type.
     */
    static final String PINNED_PACKAGES_TABLE = "pinned_packages";
    static final String PINNED_PACKAGES_ID = "id";
    static final String PINNED_PACKAGES_PACKAGE_ID = "package_id";


	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, on a device with no database file, and leaves the schema at version SCHEMA
		// without going through onUpgrade.
		db.execSQL("CREATE TABLE "
				+PACKAGE_TYPE_TABLE+" (" 
				+PACKAGE_TYPE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+PACKAGE_TYPE_TYPE+" INT, "
				+PACKAGE_TYPE_DURATION+" INT, "
				+PACKAGE_TYPE_AMOUNT+" INT, "
				+PACKAGE_TYPE_PRICE+" REAL, "
				+PACKAGE_TYPE_SELF_CODE+" TEXT, "
				+PACKAGE_TYPE_GIFT_CODE+" TEXT);");
		db.execSQL("CREATE TABLE "
                +GEBETA_LOG_TABLE+" ("
                +GEBETA_LOG_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +GEBETA_LOG_TYPE+" INT, "
                +GEBETA_LOG_AMOUNT+" REAL, "
                +GEBETA_LOG_PRICE+" REAL, "
                +GEBETA_LOG_TO+" TEXT, "
                +GEBETA_LOG_PEAK+" INT, "
                +GEBETA_LOG_DATE+" LONG, "
                +GEBETA_LOG_TIME+" TEXT); ");
		db.execSQL("CREATE TABLE "
                +DAILY_DATA_USAGE_TABLE+" ( "
                +GEBETA_LOG_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +DAILY_DATA_USAGE_COUNT+" REAL, "
                +DAILY_DATA_USAGE_DATE+" LONG );");
		db.execSQL("CREATE TABLE "
                +ACTIVE_PACKAGES_TABLE+" ( "
                +GEBETA_LOG_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +ACTIVE_PACKAGES_PACKAGE_TYPE+" INTEGER, "
                +ACTIVE_PACKAGES_REMAINING_AMOUNT+" REAL,"
                +ACTIVE_PACKAGES_MAX_AMOUNT+" REAL, "
                +ACTIVE_PACKAGES_BOUGHT_ON+" LONG , "
                +ACTIVE_PACKAGES_EXPIRES_ON+" LONG);");
        db.execSQL("CREATE TABLE "
                +PINNED_PACKAGES_TABLE+"("
                +PINNED_PACKAGES_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +PINNED_PACKAGES_PACKAGE_ID+" INTEGER);");


		// One ContentValues is reused for every row; each put replaces the key from the previous
		// pass, so each insert carries only the current row's values.
		ContentValues values = new ContentValues();

		// The four arrays are parallel: index i in each describes seed row i, so an edit to one
		// must keep the others aligned.
		int[] packageType = {
				PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA,
				PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA,
				PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA,
				PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,
				PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,
				PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE,
				PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE,
				PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE,
				PACKAGE_TYPE_DATA,PACKAGE_TYPE_DATA,PACKAGE_TYPE_DATA
		};

		int[] packageDuration = {1,1,1,7,7,30,30,30,30,30,30,30,30,
				1,1,1,7,7,30,30,
				0,0,0,0,30,30,30,30,30,
				0,0,0
		};

		int[] packageAmount = {25,55,100,100,250,500,1000,2000,4000,8000,10000,20000,30000,
				10,20,40,80,150,300,600,
				30,60,120,420,100,170,250,270,360,
				25,55,100
		};

		double[] packagePrice = {5,10,15,20,50,85,165,320,600,1000,1200,2200,3000,
				2,3,5,10,15,30,50,
				3.49, 4.99, 6.99, 9.99, 60, 100, 140, 150, 200,
				3,6,9
		};
		
		// The bound matches the array length of 13 data, 7 SMS, 9 night voice and 3 more data
		// rows; changing the arrays without changing it skips rows or overruns them.
		for(int i=0; i<32; i++) {
			values.put(PACKAGE_TYPE_TYPE, packageType[i]);
			values.put(PACKAGE_TYPE_DURATION, packageDuration[i]);
			values.put(PACKAGE_TYPE_AMOUNT, packageAmount[i]);
			values.put(PACKAGE_TYPE_PRICE, packagePrice[i]);
			db.insert(PACKAGE_TYPE_TABLE, PACKAGE_TYPE_TYPE, values);
		}
	}
	
	/**
	 * Creates only the tables the old schema lacks, then unconditionally rebuilds the catalogue,
	 * so any catalogue rows added at runtime are replaced by the seed.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		/*
		 * Added Active Packages Table
		 */
		if(oldVer == 1 && newVer == 4 || oldVer == 1 && newVer == 5)  {
			// Only a version 1 database lacks both active_packages and pinned_packages, so both
			// are created here.
			db.execSQL("CREATE TABLE "
	                +ACTIVE_PACKAGES_TABLE+" ( "
	                +GEBETA_LOG_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
	                +ACTIVE_PACKAGES_PACKAGE_TYPE+" INTEGER, "
	                +ACTIVE_PACKAGES_REMAINING_AMOUNT+" REAL,"
	                +ACTIVE_PACKAGES_MAX_AMOUNT+" REAL, "
	                +ACTIVE_PACKAGES_BOUGHT_ON+" LONG , "
	                +ACTIVE_PACKAGES_EXPIRES_ON+" LONG);");
            db.execSQL("CREATE TABLE "
                    +PINNED_PACKAGES_TABLE+"("
                    +PINNED_PACKAGES_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +PINNED_PACKAGES_PACKAGE_ID+" INTEGER);");
		} else if(oldVer == 2 && newVer == 4 || oldVer == 2 && newVer == 5) {
            // A version 2 database already has active_packages and only needs pinned_packages;
            // from version 3 or 4 neither branch runs and only the catalogue is rebuilt.
            db.execSQL("CREATE TABLE "
                    +PINNED_PACKAGES_TABLE+"("
                    +PINNED_PACKAGES_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                    +PINNED_PACKAGES_PACKAGE_ID+" INTEGER);");
        }

		db.execSQL("DROP TABLE "
				+PACKAGE_TYPE_TABLE);
		// Rebuilt with all seven columns, as onCreate makes it; the seed leaves the codes empty.
		db.execSQL("CREATE TABLE "
				+PACKAGE_TYPE_TABLE+" (" 
				+PACKAGE_TYPE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+PACKAGE_TYPE_TYPE+" INT, "
				+PACKAGE_TYPE_DURATION+" INT, "
				+PACKAGE_TYPE_AMOUNT+" INT, "
				+PACKAGE_TYPE_PRICE+" REAL, "
				+PACKAGE_TYPE_SELF_CODE+" TEXT, "
				+PACKAGE_TYPE_GIFT_CODE+" TEXT);");


		// Same seed as in onCreate, so a change to the catalogue must be made in both places or
		// upgraded and fresh installs will differ.
		ContentValues values = new ContentValues();

		int[] packageType = {
				PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA,
				PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA,
				PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA, PACKAGE_TYPE_DATA,
				PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,
				PACKAGE_TYPE_SMS,PACKAGE_TYPE_SMS,
				PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE,
				PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE,
				PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE, PACKAGE_TYPE_NIGHT_VOICE,
				PACKAGE_TYPE_DATA,PACKAGE_TYPE_DATA,PACKAGE_TYPE_DATA
		};

		int[] packageDuration = {1,1,1,7,7,30,30,30,30,30,30,30,30,
				1,1,1,7,7,30,30,
				0,0,0,0,30,30,30,30,30,
				0,0,0
		};

		int[] packageAmount = {25,55,100,100,250,500,1000,2000,4000,8000,10000,20000,30000,
				10,20,40,80,150,300,600,
				30,60,120,420,100,170,250,270,360,
				25,55,100
		};

		double[] packagePrice = {5,10,15,20,50,85,165,320,600,1000,1200,2200,3000,
				2,3,5,10,15,30,50,
				3.49, 4.99, 6.99, 9.99, 60, 100, 140, 150, 200,
				3,6,9
		};
		
		for(int i=0; i<32; i++) {
			values.put(PACKAGE_TYPE_TYPE, packageType[i]);
			values.put(PACKAGE_TYPE_DURATION, packageDuration[i]);
			values.put(PACKAGE_TYPE_AMOUNT, packageAmount[i]);
			values.put(PACKAGE_TYPE_PRICE, packagePrice[i]);
			db.insert(PACKAGE_TYPE_TABLE, PACKAGE_TYPE_TYPE, values);
		}
	}
	
	/**
	 * Looks up the catalogue price for an exact amount, duration and type, binding all three as
	 * string arguments, and returns 0.0 when no row matches.
	 */
	public double getPrice(String duration, String amount, Context context, int packageType) {
		double result = 0.0;
		DBHelper dbHelper = new DBHelper(context.getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"SELECT price FROM package_type WHERE amount = ? AND duration = ? AND type = ? ; ",
				new String[]{String.valueOf(amount), String.valueOf(duration), String.valueOf(packageType)});
		// If several rows match, each overwrites result and the last row read wins.
		while (c.moveToNext()) {
			result = c.getDouble(0);
		}
		dbHelper.close();
		c.close();
		return result;
	}

	/**
	 * Sums logged prices by category from the start of the current billing period, taken as the
	 * day of month in cal. Slots are 0 calls, 1 data, 2 SMS, 3 packages bought, 4 packages sent, 5
	 * credit transferred. The passed Calendar is changed in place.
	 */
	public float[] getCosts(Calendar cal) {
		float[] result = new float[6];

		int bdate = cal.get(Calendar.DATE);
		int today = Calendar.getInstance().get(Calendar.DATE);

		// If the billing day has not yet come this month, the period began last month; with
		// billing day 25 and today the 10th, cal moves back to the 25th of the previous month.
		if(bdate > today) {
			cal.add(Calendar.MONTH, -1);
		}

		// The result is spliced into the SQL unquoted and compared numerically with the date
		// column, so its format must match what the log stores.
		String billingBegins = GebetaUtils.calendarToString(cal, false);
			
		for(int i=0; i<6; i++) {
			result[i] = 0;
		}
			
		// Opens a separate helper on the context saved by the constructor rather than using this
		// instance.
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"SELECT type, price FROM " 
						+ GEBETA_LOG_TABLE 
						+ " WHERE " 
						+ GEBETA_LOG_DATE 
						+ " >= " 
						+ billingBegins 
						+ " ;", null);
		// Bought and sent package types share slots 3 and 4 respectively, whatever the package
		// kind.
		while (c.moveToNext()) {
				switch(c.getInt(0)) {
				case LOG_TYPE_OUTGOING_CALL:
					result[0] += c.getFloat(1);
					break;
				case LOG_TYPE_DATA:
					result[1] += c.getFloat(1);
					break;
				case LOG_TYPE_SMS_SENT:
					result[2] += c.getFloat(1);
					break;
				case LOG_TYPE_DATA_PACKAGE_SENT:
				case LOG_TYPE_SMS_PACKAGE_SENT:
				case LOG_TYPE_NIGHT_VOICE_PACKAGE_SENT:
					result[4] += c.getFloat(1);
					break;
				case LOG_TYPE_DATA_PACKAGE_BOUGHT:
				case LOG_TYPE_SMS_PACKAGE_BOUGHT:
				case LOG_TYPE_NIGHT_VOICE_PACKAGE_BOUGHT:
					result[3] += c.getFloat(1);
					break;
                case LOG_TYPE_CREDIT_TRASNFERRED:
                    result[5] += c.getFloat(1);
                    break;
				}
		}
			
		db.close();
		c.close();
		dbHelper.close();
			
		return result;
	}

	/**
	 * Returns active packages matching a filter: VOICE keeps monthly and night voice rows, ALL
	 * keeps every row, and any other value keeps rows of exactly that type.
	 */
	ArrayList<ActivePackage> getActivePackages(int typeOfPackage) {
		ArrayList<ActivePackage> results = new ArrayList<ActivePackage>();
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT * FROM "+ACTIVE_PACKAGES_TABLE+" ;";
		Cursor c = db.rawQuery(query, null);
		// Null means the table is empty; a non-empty table in which nothing passes the filter
		// gives an empty list instead.
		if(c.getCount() < 1) {
			db.close();
			c.close();
			results = null;
		} else {
			while(c.moveToNext()) {
				// Type 5 selects only packages of type 3 or 4
				if(typeOfPackage == ActivePackage.VOICE && c.getInt(1) != ActivePackage.MONTHLY_VOICE && c.getInt(1) != ActivePackage.NIGHT_VOICE) {
					continue;
				} 
				// Reached for VOICE only after the voice check passed, so the first clause makes
				// VOICE rows skip this test.
				if(typeOfPackage != ActivePackage.VOICE && typeOfPackage != c.getInt(1) //Look for package "1" for example
						&& typeOfPackage != ActivePackage.ALL) { //Look for all packages
					continue;
				}
				results.add(new ActivePackage(c.getInt(1), c.getFloat(2), c.getFloat(3), c.getLong(4), c.getLong(5)));
			}
			db.close();
			c.close();
		}
		return results;
	}

	/**
	 * Inserts one row from the package's getters; the id is assigned by AUTOINCREMENT.
	 */
	void addActivePackage(ActivePackage newActivePackage) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(ACTIVE_PACKAGES_PACKAGE_TYPE, newActivePackage.getPackageType());
		contentValues.put(ACTIVE_PACKAGES_REMAINING_AMOUNT, newActivePackage.getRemainingAmount());
		contentValues.put(ACTIVE_PACKAGES_MAX_AMOUNT, newActivePackage.getMaxAmount());
		contentValues.put(ACTIVE_PACKAGES_BOUGHT_ON, newActivePackage.getBoughtOn());
		contentValues.put(ACTIVE_PACKAGES_EXPIRES_ON, newActivePackage.getExpiresOn());

		db.insert(ACTIVE_PACKAGES_TABLE, ACTIVE_PACKAGES_PACKAGE_TYPE, contentValues);
	}

	void deleteAllActivePackages() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(DBHelper.ACTIVE_PACKAGES_TABLE, null, null);
		db.close();
	}

	/**
	 * Scans active packages by purchase time and reports whether the earliest monthly or night
	 * voice one is monthly; it gives false both when night voice comes first and when neither kind
	 * is present.
	 */
	boolean monthlyPrecedesNightly() {
		boolean result = true;
		int firstPackageEncountered = -1;
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT * FROM "+ACTIVE_PACKAGES_TABLE+" ORDER BY "+ACTIVE_PACKAGES_BOUGHT_ON+" ASC;";
		Cursor c = db.rawQuery(query,null);
		while (c.moveToNext()) {
			if(ActivePackage.MONTHLY_VOICE == c.getInt(1) || ActivePackage.NIGHT_VOICE == c.getInt(1)) {
				firstPackageEncountered = c.getInt(1);
				break;
			}
		}
		db.close();
		c.close();
		if(firstPackageEncountered == ActivePackage.MONTHLY_VOICE) {
			return result;
		}
		result = false;
		return result;
	}

	/**
	 * Draws used from the package of this type that expires first, writing back its new balance.
	 * When the balance goes below zero the package is deleted and the excess is deducted
	 * recursively from the next-soonest one of the same type. With no package of that type left it
	 * only logs and the remaining excess is dropped.
	 */
	void deductUsedAmountFromActivePackage(int packageType, float used) {
		int idOfOldestPackage = -1;
		float remainingAmount = 0.0f;
		SQLiteDatabase db = getReadableDatabase();
		// Ordering by expiry makes the first row of the wanted type the soonest to expire, so it
		// is the one charged.
		String query = "SELECT * FROM "+ACTIVE_PACKAGES_TABLE+" ORDER BY "+ACTIVE_PACKAGES_EXPIRES_ON+" ASC;";
		Cursor c = db.rawQuery(query,null);
		while(c.moveToNext()) {
			if(packageType == c.getInt(1)) {
				idOfOldestPackage = c.getInt(0);
				remainingAmount = c.getFloat(c.getColumnIndex(DBHelper.ACTIVE_PACKAGES_REMAINING_AMOUNT));
				break;
			}
		}
		if(idOfOldestPackage == -1) {
			Log.d(TAG, "No active package of type "+packageType);
			db.close();
			c.close();
			return;
		}
        Log.d(TAG, "Deducting used amount from package id "+idOfOldestPackage+" of type "+packageType);
		// Example: remaining 30 and used 50 gives -20, so the row is deleted and 20 is charged to
		// the next package; a balance of exactly 0 keeps the row.
		remainingAmount -= used;
		db.close();
		db = getWritableDatabase();
		String locQuery = "UPDATE "+ACTIVE_PACKAGES_TABLE+" SET "+ACTIVE_PACKAGES_REMAINING_AMOUNT+" = "+remainingAmount+" WHERE _id = "+idOfOldestPackage+";";
		db.execSQL(locQuery);
		db.close();
		c.close();
		if(remainingAmount < 0) {
			deleteActivePackage(idOfOldestPackage);
			deductUsedAmountFromActivePackage(packageType, (-1*remainingAmount));
		}
	}

	private void deleteActivePackage(int packageId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(DBHelper.ACTIVE_PACKAGES_TABLE, "_id = ?", new String[]{""+packageId});
		db.close();
	}

	/**
	 * Deletes every active package whose expiry is at or before the given time in milliseconds.
	 */
	void expireActivePackage(long oldTimeInMillis) {
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT * FROM "+ACTIVE_PACKAGES_TABLE+" WHERE "+ACTIVE_PACKAGES_EXPIRES_ON+" <= "+oldTimeInMillis+" ;";
		Cursor c = db.rawQuery(query,null);
		ArrayList<Integer> idSet = new ArrayList<Integer>();
		while(c.moveToNext()) {
			int id = c.getInt(0);
			idSet.add(id);
			Log.d(TAG, "Active Package with ID "+id+" expired");
		}
		db.close();
		c.close();
		// The ids are collected and the cursor closed first because each delete opens and closes
		// the database itself.
		for(int i : idSet)
			deleteActivePackage(i);
	}


	/**
	 * Returns catalogue rows of one type, or all rows for TYPE_ALL, and null when none match.
	 */
	ArrayList<GebetaPackage> getPackages(int type) {
		String query;
		ArrayList<GebetaPackage> packageHolder = new ArrayList<GebetaPackage>();
		if(type == GebetaPackage.TYPE_ALL) {
			query = "SELECT * FROM "+PACKAGE_TYPE_TABLE+";";
		} else {
			query = "SELECT * FROM "+PACKAGE_TYPE_TABLE+" WHERE "+PACKAGE_TYPE_TYPE+" = "+type+";";
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(query,null);
		if(c.getCount() < 1) {
			db.close();
			c.close();
			packageHolder = null;
		} else {
			while(c.moveToNext()) {
				// Passes column 2 (duration) before column 1 (type), the same order used by every
				// GebetaPackage built in this class.
				packageHolder.add(new GebetaPackage(c.getInt(0), c.getInt(2), c.getInt(1),
						c.getInt(3), c.getFloat(4), c.getString(5), c.getString(6)));
			}
			db.close();
			c.close();
		}
		return packageHolder;
	}
	
	/**
	 * Groups catalogue rows by duration into separate lists and returns them as a list of lists,
	 * or null when no row matches the type.
	 */
	ArrayList<ArrayList<GebetaPackage>> getSplitedPacakges(int type) throws IllegalStateException { 
		String query;
		ArrayList<ArrayList<GebetaPackage>> packageHolder = new ArrayList<ArrayList<GebetaPackage>>();
		if(type == GebetaPackage.TYPE_ALL) {
			query = "SELECT * FROM "+PACKAGE_TYPE_TABLE+" ORDER BY "+PACKAGE_TYPE_DURATION+";";
		} else {
			query = "SELECT * FROM "+PACKAGE_TYPE_TABLE+" WHERE "+PACKAGE_TYPE_TYPE+" = "+type+" ORDER BY "+PACKAGE_TYPE_DURATION+";";
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		if(c.getCount() < 1) {
			db.close();
			c.close();
			packageHolder = null;
		} else {
			ArrayList<GebetaPackage> nightly = new ArrayList<GebetaPackage>();
			ArrayList<GebetaPackage> daily = new ArrayList<GebetaPackage>();
			ArrayList<GebetaPackage> weekend = new ArrayList<GebetaPackage>();
			ArrayList<GebetaPackage> weekly = new ArrayList<GebetaPackage>();
			ArrayList<GebetaPackage> monthly = new ArrayList<GebetaPackage>();
			
			while(c.moveToNext()) {
				// Only durations 0, 1, 2, 7 and 30 have a group; a row with any other duration is
				// dropped.
				switch(c.getInt(2)) { //We assume the duration contains this information
				case 0:
					nightly.add(new GebetaPackage(c.getInt(0), c.getInt(2), c.getInt(1),
							c.getInt(3), c.getFloat(4), c.getString(5), c.getString(6)));
					break;
				case 1:
					daily.add(new GebetaPackage(c.getInt(0), c.getInt(2), c.getInt(1),
							c.getInt(3), c.getFloat(4), c.getString(5), c.getString(6)));
					break;
				case 30:
					monthly.add(new GebetaPackage(c.getInt(0), c.getInt(2), c.getInt(1),
							c.getInt(3), c.getFloat(4), c.getString(5), c.getString(6)));
					break;
				case 2:
					weekend.add(new GebetaPackage(c.getInt(0), c.getInt(2), c.getInt(1),
							c.getInt(3), c.getFloat(4), c.getString(5), c.getString(6)));
					break;
				case 7:
					weekly.add(new GebetaPackage(c.getInt(0), c.getInt(2), c.getInt(1),
							c.getInt(3), c.getFloat(4), c.getString(5), c.getString(6)));
					break;
				}
			}
			
			// Groups are added in the fixed order 0, 1, 2, 7, 30 and empty ones are left out; the
			// seeded SMS rows, with durations 1,1,1,7,7,30,30, give three lists of 3, 2 and 2
			// packages.
			if(nightly.size() > 0)
				packageHolder.add(nightly);
			if(daily.size() > 0)
				packageHolder.add(daily);
			if(weekend.size() > 0)
				packageHolder.add(weekend);
			if(weekly.size() > 0)
				packageHolder.add(weekly);
			if(monthly.size() > 0)
				packageHolder.add(monthly);
			
			db.close();
			c.close();
		}
		return packageHolder;
	}

    /**
     * Pins a catalogue id; nothing prevents the same id being pinned twice, and a duplicate then
     * shows up twice in getQuickBuyPackages.
     */
    void addQuickBuyPackage(int id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PINNED_PACKAGES_PACKAGE_ID, id);
        db.insert(PINNED_PACKAGES_TABLE, PINNED_PACKAGES_PACKAGE_ID, values);
        db.close();
    }

    /**
     * Resolves pinned ids into catalogue packages in two passes: read all pinned ids, then look
     * each one up by id. Returns null when nothing is pinned; a pin whose id is missing from the
     * catalogue adds nothing.
     */
    ArrayList<GebetaPackage> getQuickBuyPackages() {
        ArrayList<GebetaPackage> quickPacks = new ArrayList<GebetaPackage>();
        ArrayList<Integer> ids = new ArrayList<Integer> ();
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT "+PINNED_PACKAGES_PACKAGE_ID+" FROM "+PINNED_PACKAGES_TABLE;
        Cursor c = db.rawQuery(query, null);
        if(c.getCount() < 1) {
            db.close();
            c.close();
            quickPacks = null;
        } else {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
            c.close();
            db.close();
            db = getReadableDatabase();
            for(int i : ids) {
                c = db.rawQuery("SELECT * FROM "+PACKAGE_TYPE_TABLE+" WHERE "+PACKAGE_TYPE_ID+" = "+i, null);
                while(c.moveToNext()) {
                    try {
                        // A row whose GebetaPackage construction throws IllegalStateException is
                        // skipped and the remaining rows are still read.
                        quickPacks.add(new GebetaPackage(c.getInt(0), c.getInt(2), c.getInt(1),
                                c.getInt(3), c.getFloat(4), c.getString(5), c.getString(6)));
                    } catch (IllegalStateException e) { }
                }
                c.close();
            }
            db.close();
            c.close();
        }
        return quickPacks;
    }

    /**
     * Removes every pin row holding this catalogue id, duplicates included.
     */
    void removeQuickBuyPackage(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(PINNED_PACKAGES_TABLE, PINNED_PACKAGES_PACKAGE_ID + " = ?", new String[]{""+id});
        db.close();
    }

    /*
     * This method assumes that id's will be provided for every
     * single object in newPackages
     */
    void updatePackages(ArrayList<GebetaPackage> newPackages) {
        // Replaces the whole catalogue with newPackages, keeping each package's own id so
        // pinned_packages rows, which store catalogue ids, still resolve afterwards.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE "
                +PACKAGE_TYPE_TABLE);
        db.execSQL("CREATE TABLE "
                +PACKAGE_TYPE_TABLE+" ("
                +PACKAGE_TYPE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                +PACKAGE_TYPE_TYPE+" INT, "
                +PACKAGE_TYPE_DURATION+" INT, "
                +PACKAGE_TYPE_AMOUNT+" INT, "
                +PACKAGE_TYPE_PRICE+" REAL, "
                +PACKAGE_TYPE_SELF_CODE+" TEXT, "
                +PACKAGE_TYPE_GIFT_CODE+" TEXT);");

        ContentValues values = new ContentValues();
        // Ids are inserted explicitly, so a repeated id breaks the primary key and that row is not
        // stored; an empty list leaves an empty table, for which getPackages returns null.
        for(GebetaPackage i : newPackages) {
            values.put(PACKAGE_TYPE_ID, i.getId());
            values.put(PACKAGE_TYPE_TYPE, i.getType());
            values.put(PACKAGE_TYPE_DURATION, i.getDuration());
            values.put(PACKAGE_TYPE_AMOUNT, i.getAmount());
            values.put(PACKAGE_TYPE_PRICE, i.getPrice());
            values.put(PACKAGE_TYPE_SELF_CODE, i.getSelfCode());
            values.put(PACKAGE_TYPE_GIFT_CODE, i.getGiftCode());
            db.insert(PACKAGE_TYPE_TABLE, PACKAGE_TYPE_ID, values);
        }
    }
}
