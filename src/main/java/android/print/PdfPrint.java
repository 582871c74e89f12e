/*
 * Produces a PDF by driving a PrintDocumentAdapter's lifecycle by hand. It calls onStart, then
 * onLayout with the stored attributes, then onWrite of all pages into a descriptor opened on the
 * target file. Every way the chain can end (layout or write failing, being cancelled or finishing,
 * or the file failing to open) calls onFinish on the adapter before the matching listener
 * callback. Once the descriptor has been opened, it is closed first.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Writes what a PrintDocumentAdapter renders, such as a WebView's, to a PDF file without the
 * system print dialog. It sits in android.print because the adapter's layout and write callbacks
 * can only be created from this package.
 */
public class PdfPrint {

    /**
     * The same attributes are used for every layout that print runs; the constructor keeps them as
     * given.
     */
    private final PrintAttributes printAttributes;

    public interface PdfPrintResultListener {
        void onFinished();

        void onError(CharSequence error);

        void onCanceled();
    }

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /**
     * Lays the document out with the attributes given to the constructor and writes all its pages
     * to directory/fileName, replacing an existing file. The listener hears once how it ended.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File directory, final String fileName,
                      final PdfPrintResultListener listener) {
        // onStart comes before onLayout in the adapter's lifecycle, and each ending below pairs it
        // with onFinish.
        printAdapter.onStart();
        // Null old attributes make this a first layout. The fresh cancellation signals are never
        // cancelled here, so the cancelled callbacks come only from the adapter. The trailing null
        // passes no extras bundle.
        printAdapter.onLayout(null, printAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output;
                try {
                    // Layout has already run at this point, so an unopenable file still finishes
                    // the adapter before the error is reported.
                    output = getOutputFile(directory, fileName);
                } catch (IOException e) {
                    printAdapter.onFinish();
                    listener.onError(e.getMessage());
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // The descriptor is released before the listener hears that the
                                // file is done.
                                close(output);
                                printAdapter.onFinish();
                                listener.onFinished();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(output);
                                printAdapter.onFinish();
                                listener.onError(error);
                            }

                            @Override
                            public void onWriteCancelled() {
                                close(output);
                                printAdapter.onFinish();
                                listener.onCanceled();
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                printAdapter.onFinish();
                listener.onError(error);
            }

            @Override
            public void onLayoutCancelled() {
                printAdapter.onFinish();
                listener.onCanceled();
            }
        }, null);
    }

    /**
     * Missing parent directories are created. MODE_TRUNCATE empties an existing file, so a longer
     * old file keeps none of its old bytes.
     */
    private static ParcelFileDescriptor getOutputFile(File directory, String fileName) throws IOException {
        // The exists check comes first because mkdirs returns false for a directory that already
        // exists.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, fileName);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    /**
     * A failed close is only printed, so a write that finished is still reported as a success.
     */
    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
