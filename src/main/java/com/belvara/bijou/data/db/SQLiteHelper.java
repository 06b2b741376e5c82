/*
 * Opens the app's single SQLite file. On a fresh install it builds every table from the data
 * sources' create statements; when the stored version is older, it migrates the file step by step.
 * Each data source constructs its own helper and calls getWritableDatabase through open, and that
 * call is when the framework runs onCreate or onUpgrade. makePlaceholders supplies the "?,?,..."
 * lists that data sources splice into IN clauses while the values themselves go in as bound
 * arguments.
 */
package com.belvara.bijou.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.Size;
import com.belvara.bijou.data.model.SizeGroup;
import com.belvara.bijou.data.model.StockLevel;
import com.belvara.bijou.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * This number is stored in the database file. Raising it makes the framework call onUpgrade
     * with the file's old number, so each bump needs a matching case there and matching create
     * statements in onCreate.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "theedit.db";

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist, so it must create the current schema
     * directly; the upgrade steps are not replayed for new installs.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        String create_product_table = ProductDataSource.DATABASE_CREATE;
        database.execSQL(create_product_table);

        String create_product_size_table = ProductSizeStockDataSource.DATABASE_CREATE;
        database.execSQL(create_product_size_table);

        String create_action_table = ActionDataSource.DATABASE_CREATE;
        database.execSQL(create_action_table);

        String create_supplier_table = SupplierDataSource.DATABASE_CREATE;
        database.execSQL(create_supplier_table);

        String create_brand_table = BrandDataSource.DATABASE_CREATE;
        database.execSQL(create_brand_table);

        String create_category_table = CategoryDataSource.DATABASE_CREATE;
        database.execSQL(create_category_table);

        String create_card_table = UserCardDataSource.DATABASE_CREATE;
        database.execSQL(create_card_table);

        String create_shipping_address_table = ShippingAddressDataSource.DATABASE_CREATE;
        database.execSQL(create_shipping_address_table);

        String create_order_history_table = OrderHistoryDataSource.DATABASE_CREATE;
        database.execSQL(create_order_history_table);

        String create_curated_list_table = CuratedListDataSource.DATABASE_CREATE;
        database.execSQL(create_curated_list_table);
    }

    /**
     * The cases have no breaks. Execution starts at the case equal to the file's old version and
     * falls through every later case, so a file at version 3 gets isRead on CuratedList, then sku
     * and url, then color on Product. Each step must therefore work on a schema that all earlier
     * steps have already changed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Upgrade logic from version 1 goes here using ALTER TABLE statements
        switch (oldVersion) {
            case 1:
                Logger.i("Database", "Upgraded to version "+newVersion);
                String alter_order_history_table = "ALTER TABLE OrderHistory ADD COLUMN orderId TEXT";
                db.execSQL(alter_order_history_table);

            case 2:
                Logger.i("Database", "Upgrading...");
                // Existing Product rows take SizeGroup.NA as the new column's default.
                String alter_sizeGroups_string = "ALTER TABLE Product ADD COLUMN sizeGroups TEXT DEFAULT " + SizeGroup.NA;
                db.execSQL(alter_sizeGroups_string);

                //migrate from old size storage to new size storage
                ProductDataSource productDataSource = new ProductDataSource(db);
                // Old sizes are read before any table changes and before the transaction opens,
                // and are kept in memory keyed by product id.
                HashMap<String, ArrayList<Size>> pIdSizesMap = productDataSource.getOldListOfProductSizes();

                // The drop, both creates, every size insert and the clearing of sizesCSV are
                // committed together when endTransaction follows setTransactionSuccessful.
                db.beginTransaction();

                //create new table
                String drop_action_table = "DROP TABLE IF EXISTS Action";
                db.execSQL(drop_action_table);
                String create_action_table = "CREATE TABLE Action(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, productId TEXT NOT NULL, timestamp INTEGER NOT NULL, type TEXT NOT NULL, sent INTEGER NOT NULL, FOREIGN KEY(productId) REFERENCES Product (_id) );";
                db.execSQL(create_action_table);

                String create_product_size_table = "create table ProductSizeStock(_id INTEGER NOT NULL PRIMARY KEY, productId TEXT NOT NULL, size TEXT NOT NULL, stockLevel TEXT NOT NULL );";
                db.execSQL(create_product_size_table);

                //enter all data from old sizes into new table
                ProductSizeStockDataSource productSizeStockDataSource = new ProductSizeStockDataSource(db);
                for (Map.Entry<String, ArrayList<Size>> entry : pIdSizesMap.entrySet()) {
                    String productId = entry.getKey();
                    ArrayList<Size> sizes = entry.getValue();

                    //by default all the migrated sizes are marked as in stock
                    for (Size size : sizes) {
                        // A product with three old sizes gets three ProductSizeStock rows, each
                        // marked StockLevel.ok, because the old map holds only Size values and no
                        // stock information.
                        productSizeStockDataSource.insert(new ProductSizeStock(productId, size, StockLevel.ok));
                    }
                }

                //clear old sizes in the product table
                db.execSQL("UPDATE Product SET sizesCSV = ''");
                db.setTransactionSuccessful();
                db.endTransaction();

                Logger.i("Database", "Upgraded to version "+newVersion);

            case 3: //will hit this case if 2 was hit or if needed to upgrade to version 3
                Logger.i("Database", "Upgraded to version "+newVersion);
                String alter_is_read_string = "ALTER TABLE CuratedList ADD COLUMN isRead INTEGER DEFAULT 1";
                db.execSQL(alter_is_read_string);

            case 4: //will hit this case if 3 was hit or if needed to upgrade to version 4
                Logger.i("Database", "Upgraded to version "+newVersion);
                String alter_sku_string = "ALTER TABLE Product ADD COLUMN sku TEXT";
                db.execSQL(alter_sku_string);

                String alter_url_string = "ALTER TABLE Product ADD COLUMN url TEXT";
                db.execSQL(alter_url_string);

            case 5: //will hit this case if 4 was hit or if needed to upgrade to version 5
                Logger.i("Database", "Upgraded to version "+newVersion);
                String alter_color_string = "ALTER TABLE Product ADD COLUMN color TEXT";
                db.execSQL(alter_color_string);
                break;
        }
    }

    /**
     * Builds a comma-separated list of len question marks for an IN clause; for example, len 3
     * gives "?,?,?" in a builder sized 3*2-1 = 5 chars. A len below 1 throws, so callers must
     * handle empty lists before calling.
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
