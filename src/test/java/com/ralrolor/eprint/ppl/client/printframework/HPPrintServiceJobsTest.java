/*
 * Tests the app's print service as another app's print job would reach it. The test plays the
 * system print spooler: a dynamic proxy for IPrintServiceClient records the printers the service
 * reports, keeps the last job state it sets, and writes PDF into the document descriptor when
 * asked. The test binds the service, gives it the spooler, starts printer discovery and queues a
 * job on the first printer. It then checks that the job completes, shows up in the app's job list
 * and reaches the server under the document's name with .pdf added.
 */
package com.ralrolor.eprint.ppl.client.printframework;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.ralrolor.eprint.ppl.client.PrintStart;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import hosts.printservice.PrintServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Printing from other apps through the Android print framework to the enterprise services. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the enterprise stand-in's HTTPS runs on the JDK's own TLS
public class HPPrintServiceJobsTest {

    /**
     * A minimal PDF. The spooler proxy writes it as the job's document, and it must reach the
     * server byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes();

    private PrintServer server;

    @Before
    public void setUp() throws Exception {
        server = new PrintServer(0);
        server.start();
        AppStart.printServiceUser(server, "ENTERPRISE", "eve@corp.example");
    }

    @After
    public void tearDown() {
        AppStart.stopServices();
        server.stop();
    }

    @Test
    public void thePrintersAreTheEnterpriseServicesAndAPrintJobBecomesAJob() throws Exception {
        PrintStart.dashboard();
        // The system's print spooler: it binds the print service, lists its printers, hands it a
        // job of another app and writes the job's document when asked
        List<PrinterInfo> printers = new ArrayList<>();
        // Holds the last state the service set for the job. It is shared between the proxy, called
        // when the service reports, and the test's wait.
        AtomicInteger state = new AtomicInteger();
        IPrintServiceClient spooler = (IPrintServiceClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IPrintServiceClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onPrintersAdded":
                            ((ParceledListSlice<?>) args[0]).getList().forEach(printer -> printers.add((PrinterInfo) printer));
                            return null;
                        case "setPrintJobState":
                            // args[1] is the new state. Returning true reports the state change as
                            // accepted.
                            state.set((Integer) args[1]);
                            return true;
                        case "writePrintJobData":
                            // Closing the stream at the end of the try block ends the data the
                            // service reads from the descriptor.
                            try (FileOutputStream out = new FileOutputStream(((ParcelFileDescriptor) args[0]).getFileDescriptor())) {
                                out.write(PDF);
                            }
                            return null;
                        default:
                            // Other calls are only acknowledged: true for boolean results,
                            // otherwise null.
                            return method.getReturnType() == boolean.class ? true : null;
                    }
                });
        HPPrintService service = Robolectric.buildService(HPPrintService.class).create().get();
        // The spooler's steps run in order: bind, set the client, create a discovery session, then
        // start discovery, which reports the printers through onPrintersAdded.
        IPrintService print = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        print.setClient(spooler);
        print.createPrinterDiscoverySession();
        print.startPrinterDiscovery(new ArrayList<>());
        AppStart.waitFor(() -> !printers.isEmpty());
        // The printers must be the two enterprise services, in this order.
        assertEquals(List.of("Second floor printer", "Secure release queue"),
                printers.stream().map(PrinterInfo::getName).collect(Collectors.toList()));

        // A queued job with a fresh id, aimed at the first printer, and a document named "Boarding
        // pass".
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setPrinterId(printers.get(0).getId());
        job.setState(PrintJobInfo.STATE_QUEUED);
        job.setDocumentInfo(new PrintDocumentInfo.Builder("Boarding pass").build());
        print.onPrintJobQueued(job);
        // STATE_COMPLETED reported to the spooler means the service has handed the job over to the
        // app.
        AppStart.waitFor(() -> state.get() == PrintJobInfo.STATE_COMPLETED);

        List<Job> jobs = ApplicationData.getInstance().getJobList().getJobs();
        AppStart.waitFor(() -> !jobs.isEmpty() && server.jobStatus(jobs.get(0).getId()) == PrintServer.READY);
        // The upload is named after the document with ".pdf" added, and it holds the exact bytes
        // the spooler wrote.
        assertArrayEquals(PDF, server.uploadedFile(jobs.get(0).getId(), "Boarding pass.pdf"));
    }
}
