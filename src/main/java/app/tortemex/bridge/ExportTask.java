/*
 * Does one of two jobs, chosen by kind. Kind 0 checks a MethodCall, then either encodes a chart
 * frame directory into a temporary video or picks an existing zip under
 * app_flutter/chart-timelapse. It then creates a document in the granted tree URI, streams the
 * file into it and replies on the UI thread. Any other kind forwards an error code, message and
 * details to a ReplyForwarder's reply. The constructor's untyped fields are read differently for
 * each kind, so callers must pass values of the matching types.
 */
package app.tortemex.bridge;

import android.net.Uri;
import android.provider.DocumentsContract;

import app.tortemex.MainActivity;

import kotlin.io.CloseableKt;

import dispatch.DispatchRunnable;

import tasks.FcmRunnable;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import io.flutter.plugin.common.MethodCall;

import results.ReplyForwarder;

import video.TimelapseEncoder;

/** Copies a chart export from private storage into a user-selected document tree, or forwards a call error. */
public final class ExportTask implements Runnable {
    /**
     * For kind 0, the MethodCall; otherwise, the error code string.
     */
    public final Object exportBridge;
    public final int kind;
    /**
     * For kind 0, the MethodChannel.Result; otherwise, the error details.
     */
    public final Object result;
    /**
     * For kind 0, the MainActivity; otherwise, the ReplyForwarder.
     */
    public final Object target;
    /**
     * For kind 0, the document tree Uri; otherwise, the error message string.
     */
    public final Comparable uri;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                MethodCall call = (MethodCall) this.exportBridge;
                Uri uri = (Uri) this.uri;
                MethodChannel.Result result = (MethodChannel.Result) this.result;
                // Document created in the tree; removed again when writing into it fails.
                Uri createdUri = null;
                // Encoded video in private storage; removed once the export ends.
                File tempFile = null;
                try {
                    try {
                        // Canonical root path that both branches resolve their relative argument
                        // against.
                        File timelapseRoot = new File(activity.getApplicationInfo().dataDir, "app_flutter/chart-timelapse").getCanonicalFile();
                        Object fileName = call.argument("fileName");
                        String method = call.method;
                        if (fileName == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        String documentName = (String) fileName;
                        // The target name must be at most 240 letters, digits, dots, underscores
                        // or hyphens and end in .zip or .mp4; for example, chart-7.mp4 passes,
                        // while "my chart.mp4" fails on the space.
                        if (documentName.length() > 240 || !Pattern.compile("[A-Za-z0-9._-]+\\.(zip|mp4)").matcher(documentName).matches()) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        File archive;
                        // Any method name other than exportVideo takes the zip branch.
                        if (method.equals("exportVideo")) {
                            Object directory = call.argument("directory");
                            if (directory == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            File frameDirectory = MainActivity.resolveInside(timelapseRoot, (String) directory);
                            Pattern namePattern = Pattern.compile("chart-[0-9]+");
                            String name = frameDirectory.getName();
                            // Only the last path segment is checked: a directory named chart-42
                            // passes, but chart-42a does not.
                            if (!namePattern.matcher(name).matches()) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            Object speed = call.argument("speed");
                            if (speed == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            // The encoded file is recorded as temporary so the finally block
                            // removes it; speed may be any Number and is passed on as a double.
                            archive = TimelapseEncoder.encodeVideo(activity, frameDirectory, ((Number) speed).doubleValue(), new ChartProgressCallback(activity, call));
                            tempFile = archive;
                        } else {
                            Object source = call.argument("source");
                            if (source == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            File sourceArchive = MainActivity.resolveInside(timelapseRoot, (String) source);
                            Pattern namePattern = Pattern.compile("chart-[0-9]+\\.zip");
                            String name = sourceArchive.getName();
                            if (!namePattern.matcher(name).matches()) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // An existing zip is copied as it is, and because tempFile stays null,
                            // it is kept afterwards.
                            archive = sourceArchive;
                        }
                        // Turns the tree URI into the URI of its root document, which is the
                        // parent createDocument needs.
                        Uri treeDocumentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                        // The MIME type follows the method, not the file name's extension.
                        Uri document = DocumentsContract.createDocument(activity.getContentResolver(), treeDocumentUri, method.equals("exportVideo") ? "video/mp4" : "application/zip", documentName);
                        if (document == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        String documentUri;
                        try {
                            // Mode w opens the new document for writing, so the copy starts at its
                            // beginning.
                            OutputStream outputStream = activity.getContentResolver().openOutputStream(document, "w");
                            if (outputStream == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            try {
                                FileInputStream inputStream = new FileInputStream(archive);
                                try {
                                    byte[] buffer = new byte[8192];
                                    // Copies in 8 KiB chunks until read returns -1 at end of file.
                                    for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                                        outputStream.write(buffer, 0, read);
                                    }
                                } catch (Throwable copyError) {
                                    // Closes the input while keeping the copy failure as the
                                    // primary exception.
                                    CloseableKt.closeFinally(inputStream, copyError);
                                    throw copyError;
                                }
                                inputStream.close();
                            } catch (Throwable streamError) {
                                CloseableKt.closeFinally(outputStream, streamError);
                                throw streamError;
                            }
                            outputStream.close();
                            documentUri = document.toString();
                        } catch (Exception writeError) {
                            // Set only here, so the document is deleted only when opening, copying
                            // or closing fails, not when createDocument itself returned null.
                            createdUri = document;
                            throw writeError;
                        }
                        activity.runOnUiThread(new FcmRunnable(result, 4, documentUri));
                    } catch (Exception error) {
                        // Deletion is best effort; a failure there is swallowed so the error reply
                        // is still sent.
                        if (createdUri != null) {
                            try {
                                DocumentsContract.deleteDocument(activity.getContentResolver(), createdUri);
                            } catch (Exception ignored) {
                            }
                        }
                        // Any Exception raised by validation, encoding or copying ends in this
                        // single reply, without the exception's details.
                        activity.runOnUiThread(new DispatchRunnable(result));
                    }
                } finally {
                    // Runs after the reply is posted, on success and failure alike; the boolean
                    // result of delete is ignored.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                return;
            }
            // Kind 1 and any other value behave the same.
            case 1:
                ((ReplyForwarder) this.target).reply.error((String) this.exportBridge, (String) this.uri, this.result);
                return;
            default:
                ((ReplyForwarder) this.target).reply.error((String) this.exportBridge, (String) this.uri, this.result);
                return;
        }
    }

    public ExportTask(Object target, Object exportBridge, Comparable uri, Object result, int kind) {
        this.kind = kind;
        this.target = target;
        this.exportBridge = exportBridge;
        this.uri = uri;
        this.result = result;
    }
}
