/*
 * Checks how RepositoryImpl.filePrinting answers a batch of uploads to the portal replacement.
 * Signed in as bob, a test sends files, waits on the main looper for the callback, then reads the
 * portal's pending jobs. The first batch mixes two written files with one never created; the
 * second holds one good file.
 */
package com.ralrolor.mobileprint.data;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import hosts.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The upload rules of RepositoryImpl.filePrinting: one answer for a whole batch, naming the files that failed. */
@RunWith(AppTestRunner.class)
public class FilePrintingTest {

    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        AppStart.signedIn("bob", "bob-secret", "acme");
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void aBatchIsAnsweredOnceAndTheNextStartsWithoutTheFailures() throws Exception {
        File missing = new File(AppStart.context().getCacheDir(), "missing.pdf");
        // missing.pdf is never written, so its upload fails while the two files beside it reach
        // the portal.
        List<Object> answers = print(file("report.pdf"), file("SCAN.JPG"), missing);
        assertTrue(portal.pendingJobs("bob").keySet().containsAll(Arrays.asList("report.pdf", "SCAN.JPG")));
        assertEquals(1, answers.size());
        // The one error names only the failed file, as a list; the two successful uploads add no
        // answer of their own.
        assertEquals("[missing.pdf]", ((ErrorResult) answers.get(0)).getMessage());

        // A single success here shows the failure from the first batch was not carried into this
        // one.
        assertEquals(Arrays.asList("uploaded"), print(file("notes.txt")));
        assertTrue(portal.pendingJobs("bob").containsKey("notes.txt"));
    }

    /** Sends the files as the pickers do; the answers the batch got once its uploads are done. */
    private List<Object> print(File... files) {
        List<Object> answers = new ArrayList<>();
        RepositoryImpl.getInstance(AppStart.context()).filePrinting(new Vector<>(Arrays.asList(files)),
                new RepositoryCallback<PrintingFileResponse>() {
                    @Override
                    public void onSuccess(PrintingFileResponse response) {
                        answers.add("uploaded");
                    }

                    @Override
                    public void onError(ErrorResult error) {
                        answers.add(error);
                    }
                });
        // waitFor idles the looper once more after the first answer, so answers already posted by
        // then are also counted.
        AppStart.waitFor(() -> !answers.isEmpty());
        return answers;
    }

    private static File file(String name) throws Exception {
        File file = new File(AppStart.context().getCacheDir(), name);
        // Each file holds its own name as UTF-8 bytes, so none is empty; an existing file of that
        // name is overwritten.
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
