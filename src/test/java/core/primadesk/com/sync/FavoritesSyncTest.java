package core.primadesk.com.sync;

import android.content.Intent;
import android.os.FileObserver;

import com.ralrolor.mobileprint.AppStart;
import com.ralrolor.mobileprint.AppTestRunner;
import com.ralrolor.mobileprint.data.RepositoryImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.network.PrimadeskNetworkManager;
import hosts.docserver.DocServer;
import hosts.portal.PortalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The favourites sync that the main screen starts: the server's favourites are downloaded to the
 * favourites folder and recorded in favorites.db; local edits (seen by FileService) are uploaded
 * and local deletions take the favourite off on the server at the next sync.
 */
@RunWith(AppTestRunner.class)
public class FavoritesSyncTest {

    private static final File FOLDER = new File(PrimadeskNetworkManager.FAVORIATES_DOCUMENT_FOLDER);

    private PortalServer portal;
    private DocServer docs;
    private String email;
    private String root;

    @Before
    public void setUp() throws Exception {
        portal = AppStart.portal();
        docs = AppStart.documentCloud();
        AppStart.signedIn("alice", "alice-secret", "acme");
        RepositoryImpl repository = RepositoryImpl.getInstance(AppStart.context());
        email = repository.getUserEmail();
        docs.addUserWithDocuments(email, repository.getAuthToken(), repository.getUserOrganization());
        root = docs.accountPath(docs.accountId(email, DocServer.GOOGLE_DRIVE)) + "/~/";
        // A new device: the folder is in external storage, which outlives the app's data.
        File[] left = FOLDER.listFiles();
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
    }

    @After
    public void tearDown() {
        docs.stop();
        portal.stop();
    }

    @Test
    public void theServersFavouritesAreDownloadedAtTheStart() throws Exception {
        AppStart.fromLauncher();
        start(SyncService.class);
        AppStart.waitFor(() -> PDFileDao.getInstance().queryForAll().size() == 1);
        assertArrayEquals(docs.file(root + "Thesis draft.pdf"), Files.readAllBytes(new File(FOLDER, "Thesis draft.pdf").toPath()));
    }

    @Test
    public void localEditsAreUploadedAndLocalDeletionsTakeTheFavouriteOff() throws Exception {
        docs.favorite(root + "Lecture notes/Week 1.pdf");
        AppStart.fromLauncher();
        ServiceController<SyncService> sync = start(SyncService.class);
        AppStart.waitFor(() -> PDFileDao.getInstance().queryForAll().size() == 2);

        // The user edits the thesis and deletes Week 1. Robolectric's file observer reports no
        // access or close; the test delivers the kernel's events itself.
        byte[] edited = editThesis(FileObserver.ACCESS, FileObserver.MODIFY, FileObserver.CLOSE_WRITE);
        new File(FOLDER, "Week 1.pdf").delete();

        // The next start of the app syncs again.
        sync.destroy();
        start(SyncService.class);
        AppStart.waitFor(() -> PDFileDao.getInstance().queryForAll().size() == 1);
        AppStart.waitFor(() -> Arrays.equals(edited, docs.file(root + "Thesis draft.pdf")));
        assertEquals(1, docs.favorites(email).size());
        assertFalse(docs.favorites(email).get(0).endsWith("Week 1.pdf"));
    }

    @Test
    public void aFavouriteSavedByDeletingAndWritingItAgainStaysAFavourite() throws Exception {
        docs.favorite(root + "Lecture notes/Week 1.pdf");
        AppStart.fromLauncher();
        ServiceController<SyncService> sync = start(SyncService.class);
        AppStart.waitFor(() -> PDFileDao.getInstance().queryForAll().size() == 2);

        // An editor saves the thesis by deleting it and writing it anew; the user deletes Week 1.
        start(FileService.class);
        FileService.observer.stopWatching();
        File thesis = new File(FOLDER, "Thesis draft.pdf");
        thesis.delete();
        FileService.observer.onEvent(FileObserver.DELETE, thesis.getName());
        Files.write(thesis.toPath(), DocServer.pdf("Thesis draft, saved again"));
        for (int event : new int[] {FileObserver.CREATE, FileObserver.MODIFY, FileObserver.CLOSE_WRITE}) {
            FileService.observer.onEvent(event, thesis.getName());
        }
        new File(FOLDER, "Week 1.pdf").delete();

        // The sync handles the thesis before Week 1.
        sync.destroy();
        start(SyncService.class);
        AppStart.waitFor(() -> docs.favorites(email).size() < 2);
        assertEquals(1, docs.favorites(email).size());
        assertTrue(docs.favorites(email).get(0).endsWith("Thesis draft.pdf"));
        assertTrue(thesis.exists());
    }

    @Test
    public void favouritesChangedOnTheServerAreChangedOnThePhone() throws Exception {
        docs.favorite(root + "Lecture notes/Week 1.pdf");
        AppStart.fromLauncher();
        ServiceController<SyncService> sync = start(SyncService.class);
        AppStart.waitFor(() -> PDFileDao.getInstance().queryForAll().size() == 2);

        // On the web the user swaps Week 1 for Week 2: the server's list is as long as the phone's.
        docs.unfavorite(root + "Lecture notes/Week 1.pdf");
        docs.favorite(root + "Lecture notes/Week 2.pdf");
        sync.destroy();
        sync = start(SyncService.class);
        AppStart.waitFor(() -> PDFileDao.getInstance().queryForAll().stream().anyMatch(f -> f.getName().equals("Week 2.pdf")));
        assertFalse(new File(FOLDER, "Week 1.pdf").exists());

        // Then keeps Week 1 alone: the server's list is shorter than the phone's.
        docs.unfavorite(root + "Thesis draft.pdf");
        docs.unfavorite(root + "Lecture notes/Week 2.pdf");
        docs.favorite(root + "Lecture notes/Week 1.pdf");
        sync.destroy();
        start(SyncService.class);
        AppStart.waitFor(() -> new File(FOLDER, "Week 1.pdf").exists());
    }

    @Test
    public void anEditWrittenWithoutReadingIsUploaded() throws Exception {
        AppStart.fromLauncher();
        ServiceController<SyncService> sync = start(SyncService.class);
        AppStart.waitFor(() -> PDFileDao.getInstance().queryForAll().size() == 1);

        // An editor saves the thesis over the old copy without reading it.
        byte[] edited = editThesis(FileObserver.MODIFY, FileObserver.CLOSE_WRITE);

        sync.destroy();
        start(SyncService.class);
        AppStart.waitFor(() -> Arrays.equals(edited, docs.file(root + "Thesis draft.pdf")));
    }

    /** Writes a new thesis over the old one and delivers the given file events; returns what was written. */
    private static byte[] editThesis(int... events) throws Exception {
        start(FileService.class);
        FileService.observer.stopWatching();
        File thesis = new File(FOLDER, "Thesis draft.pdf");
        byte[] edited = DocServer.pdf("Thesis draft, chapter two");
        Files.write(thesis.toPath(), edited);
        thesis.setLastModified(System.currentTimeMillis() + 60000);
        for (int event : events) {
            FileService.observer.onEvent(event, thesis.getName());
        }
        return edited;
    }

    /** Creates the service from the intent the app started it with, as the system does. */
    private static <T extends android.app.Service> ServiceController<T> start(Class<T> service) {
        for (Intent intent : shadowOf((android.app.Application) AppStart.context()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return Robolectric.buildService(service, intent).create();
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }
}
