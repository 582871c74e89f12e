/*
 * Publishes the enterprise directory's services as printers while the user is authenticated with
 * the enterprise. onStartPrinterDiscovery runs a directory search on a single-thread executor but
 * blocks on its result, so the calling thread waits. On HTTP 200 with a body, it records unknown
 * services in the shared service list and builds one printer per service, using the service id as
 * the local id and fixed capabilities. It then adds them all at once.
 * HPPrintService.onPrintJobQueued later finds the service through that id. The other callbacks
 * only log.
 */
package com.ralrolor.eprint.ppl.client.printframework;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.directory.DirectorySearchEnvelope;
import com.ralrolor.eprint.ppl.client.operations.directory.DirectorySearchOperation;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HPPrinterDiscoverySession extends PrinterDiscoverySession {

    /**
     * Used only to generate printer ids from service ids.
     */
    private HPPrintService hpPrintService;
    public HPPrinterDiscoverySession(HPPrintService hpPrintService) {
        this.hpPrintService = hpPrintService;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStartPrinterDiscovery(final List<PrinterId> priorityList) {
        // Removes the printers named in the priority list. Those among the search results are
        // added again below.
        removePrinters(priorityList);
        Log.d("PRINT PLUGIN", "onStartPrinterDiscovery");
        // Without enterprise authentication no search runs and no printers are added.
        if (ApplicationData.getInstance().isAuthenticatedEnterprise()) {
            OperationResult<DirectorySearchEnvelope> opResult = null;
            // A new executor for each discovery start, shut down in finally whatever the outcome.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                // get() blocks until the search ends. An interrupt or an exception from the search
                // leaves opResult null, which takes the else branch.
                opResult = executor.submit(
                        new DirectorySearchCallable()).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } finally {
                executor.shutdown();
            }
            // Success needs a non-null result, envelope and body together with code 200.
            if (opResult != null &&
                    opResult.getEnvelope() != null && opResult.getEnvelope().getBody() != null &&
                    opResult.getHttpCode() == 200) {
                List<PrinterInfo> printers = new ArrayList<>();
                for (Service s : opResult.getEnvelope().getBody().getServices()) {
                    // The printer's local id is the service id. HPPrintService.onPrintJobQueued
                    // uses it to find the service again, in the service list.
                    if (ApplicationData.getInstance().getServiceList().get(s.getId(), s.getDirectoryId()) == null) {
                        // Adding only when no entry matches the id and directory id keeps repeated
                        // discoveries from duplicating services.
                        ApplicationData.getInstance().getServiceList().add(s);
                    }
                    PrinterId pId = hpPrintService.generatePrinterId(s.getId());
                    // Every printer is reported idle, and no state tracking updates it later.
                    final PrinterInfo.Builder builder = new PrinterInfo.Builder(pId,
                            s.getName(), PrinterInfo.STATUS_IDLE);

                    PrinterCapabilitiesInfo.Builder capabilitiesBuilder = new PrinterCapabilitiesInfo.Builder(pId);
                    // A4 is the only media size and the default. One 600x600 resolution is the
                    // default, and color is the only supported and the default color mode.
                    capabilitiesBuilder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, true);
                    capabilitiesBuilder.addResolution(new PrintAttributes.Resolution("Default", "default resolution", 600, 600), true);
                    capabilitiesBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR);
                    builder.setCapabilities(capabilitiesBuilder.build());
                    printers.add(builder.build());
                }
                // All found printers are published in a single call.
                addPrinters(printers);
            } else {
                // A failed search calls onStopPrinterDiscovery directly, which here only logs.
                onStopPrinterDiscovery();
            }
        }
    }

    @Override
    public void onStopPrinterDiscovery() {
        Log.d("PRINT PLUGIN", "onStopPrinterDiscovery");
    }

    @Override
    public void onValidatePrinters(final List<PrinterId> list) {
        // Validation only logs, so printers keep the info given at discovery.
        Log.d("PRINT PLUGIN", "onValidatePrinters" + list);
    }

    @Override
    public void onStartPrinterStateTracking(final PrinterId id) {
        Log.d("PRINT PLUGIN", "onStartPrinterStateTracking [" + id + "]");
    }

    @Override
    public void onStopPrinterStateTracking(final PrinterId id) {
        Log.d("PRINT PLUGIN", "onStopPrinterStateTracking");
    }

    /**
     * Static and stateless. It reads the enterprise directory from ApplicationData at call time,
     * on the executor thread.
     */
    private static class DirectorySearchCallable implements Callable<OperationResult<DirectorySearchEnvelope>> {

        @Override
        public OperationResult<DirectorySearchEnvelope> call() throws Exception {
            DirectorySearchOperation operation = new DirectorySearchOperation();
            operation.setDirectory(ApplicationData.getInstance().getDirectoryList().getEnterpriseDirectory());
            return OperationProcessor.getInstance().process(operation);
        }
    }
}
