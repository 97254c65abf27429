// Host part (stand-in for the system document picker's provider): serves the file that the
// user picked, with its display name, as a content:// document.
package app.cyneno.vpn.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class PickedFiles extends ContentProvider {
  static final String AUTHORITY = "app.cyneno.vpn.host.documents";

  static Uri offer(File file) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY)
        .path(file.getAbsolutePath()).build();
  }

  @Override public boolean onCreate() {
    return true;
  }

  /**
   * The projection, selection and arguments are ignored here, so the cursor always holds the
   * display name and size columns in one row, whereas a real document provider returns the columns
   * asked for.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] arguments, String order) {
    File file = new File(uri.getPath());
    MatrixCursor cursor = new MatrixCursor(
        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[] {file.getName(), file.length()});
    return cursor;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    return "application/octet-stream";
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
      String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
