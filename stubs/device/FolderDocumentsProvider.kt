/* Stand-in for the device's documents provider behind the document-tree picker: it serves the
 * folders and files on disk, a document's id being its absolute path. */
package device

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsProvider
import java.io.File

class FolderDocumentsProvider : DocumentsProvider() {
  override fun onCreate() = true

  /**
   * The root and document queries return empty cursors with only the asked columns, whereas the
   * device's provider returns a row for each root and document.
   */
  override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf())

  override fun queryDocument(documentId: String, projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf())

  override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
    MatrixCursor(projection ?: arrayOf())

  override fun isChildDocument(parentDocumentId: String, documentId: String) =
    documentId.startsWith(parentDocumentId + File.separator)

  override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String =
    File(parentDocumentId, displayName).also { it.createNewFile() }.path

  override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

  override fun deleteDocument(documentId: String) {
    File(documentId).delete()
  }
}
