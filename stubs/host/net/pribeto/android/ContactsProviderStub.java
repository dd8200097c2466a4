package net.pribeto.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the phone's contacts provider (a test registers it for the contacts authority): answers a picked phone row from the contacts added to it. */
public class ContactsProviderStub extends ContentProvider {
    private final Map<String, String[]> rows = new ConcurrentHashMap<>();

    /** Adds a contact and returns the URI the picker hands back for it. */
    public Uri add(String name, String phone) {
        String id = String.valueOf(rows.size() + 1);
        rows.put(id, new String[]{name, phone});
        return Uri.withAppendedPath(Phone.CONTENT_URI, id);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String[] row = rows.get(uri.getLastPathSegment());
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = Phone.NUMBER.equals(projection[i]) ? row[1] : Phone.DISPLAY_NAME.equals(projection[i]) ? row[0] : null;
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return Phone.CONTENT_ITEM_TYPE; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
