// Replaces org.litepal.LitePal (LitePal, not served here); a replacement written from the app's callers
// (App: LitePal.initialize(Context); entity.ChangeModel.save() through LitePalSupport).
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** Holds the app's context and opens the app's SQLite database that LitePalSupport.save() writes to. */
public final class LitePal {

    private static final String DATABASE_NAME = "litepal.db";

    private static Context sContext;
    private static SQLiteDatabase sDatabase;

    private LitePal() {
    }

    /** A new start of the app (Robolectric starts one per test in the same process) opens its own database. */
    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext();
        sDatabase = null;
    }

    /** The database in the app's databases folder, opened on first use. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) {
            sDatabase = sContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        return sDatabase;
    }
}
