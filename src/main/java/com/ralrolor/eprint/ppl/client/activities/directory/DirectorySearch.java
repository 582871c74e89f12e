/*
 * Lets the user pick a print service for a set of printable data, through tabs for nearby
 * services, saved shortcuts, providers and a map, plus a free-text search field. Tab clicks set
 * the highlighted button and the visible panel, then reuse a cached list, rebuild shortcuts from
 * stored data, or start TaskSearchServices or TaskSearchProviders in the background. Those tasks'
 * onPostExecute draws a result only while a tab that shows it is still active. The fields
 * activeButton and activeScreen, the cached lists and the task references are the state these
 * paths share, and setting a cache or task to null is how a later call is made to fetch again.
 * Choosing a service starts JobDetails for a result, and a returned job id opens that job and
 * closes this screen, while GeoLocationService is started in onResume and stopped in onPause.
 */
package com.ralrolor.eprint.ppl.client.activities.directory;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.ralrolor.eprint.ppl.client.util.Constants.LOG_TAG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.activities.job.JobDetails;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.application.ServerInfo;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.data.service.ServiceList;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.directory.DirectorySearchEnvelope;
import com.ralrolor.eprint.ppl.client.operations.directory.DirectorySearchOperation;
import com.ralrolor.eprint.ppl.client.operations.envelope.Item;
import com.ralrolor.eprint.ppl.client.operations.provider.ProviderEnvelope;
import com.ralrolor.eprint.ppl.client.operations.provider.ProviderOperation;
import com.ralrolor.eprint.ppl.client.services.GeoLocationService;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Constants.SupportedType;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.ScrollableGridView;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

/**
 * The map fragment hands over its GoogleMap through onMapReady, which onCreate registers; until
 * then googleMap is null, and updateServicesOnMap draws nothing but still unlocks the screen.
 */
public class DirectorySearch extends ActivityBase implements OnMapReadyCallback
{

    /**
     * Looked up by handleIntent from the context id in the intent; while it is null, support
     * checks use an empty printable list and JobDetails is started without a context id.
     */
    private PrintableDataContext    printableDataContext;

    private GoogleMap               googleMap;
    private SupportMapFragment      mapFragment;

    //Activity UI
    private LinearLayout            directorySearchListNoResultSearch;
    private LinearLayout            directorySearchListNoResultNearMe;
    private LinearLayout            directorySearchListNoResultGPS;
    private LinearLayout            directorySearchListNoResultShortcuts;
    private LinearLayout            directorySearchListNoConnection;
    private LinearLayout            directorySearchListLoading;
    private TextView                directorySearchListLoadingText;
    private LinearLayout            directorySearchNearbyButton;
    private TextView                directorySearchNearbyText;
    private LinearLayout            directorySearchProvidersButton;
    private TextView                directorySearchProvidersText;
    private LinearLayout            directorySearchMapButton;
    private TextView                directorySearchMapText;
    private LinearLayout            directorySearchShortcutsButton;
    private TextView                directorySearchShortcutsText;
    private ListView                directorySearchListFullSupported;
    private ListView                directoryShortcutsListLastUsed;
    private View                    directorySearchShortcutsLine;
    private View                    directorySearchMapLine;
    private FrameLayout             directorySearchMapLayout;
    private View                    directorySearchNearbyLine;
    private TextView                directorySearchClickableWarning;
    private TextView                directorySearchClickableWarningText;
    private EditText                directorySearchField;
    private ScrollableGridView      providerGridview_fsupported;
    private ScrollableGridView      providerGridview_psupported;
    private ScrollableGridView      providerGridview_nsupported;
    private ScrollView              providers_scrollview;
    private View                    directoryProvidersLine;
    private LinearLayout            psupported_text;
    private LinearLayout            nsupported_text;

    /**
     * Written by TaskSearchServices.doInBackground and read by fillServicesList after
     * onPostExecute; null means a near-me search found no location, while an empty list means the
     * search ran and found nothing, failed everywhere or was cancelled.
     */
    ArrayList<Service>              mServicesList;
    /**
     * Kept after the task ends so retrieveProviders can redraw from mProvidersList without
     * fetching again; only the refresh menu item sets it back to null.
     */
    private TaskSearchProviders     mTaskSearchProviders;
    /**
     * Holds the latest service search, whether near-me, query or map. retrieveServices reuses it
     * when it is a near-me task that is pending, running or finished, so callers that need a fresh
     * near-me fetch set it to null first, as onResume and fillEnterprisePullPrinters do.
     */
    private AsyncTask<String, Integer, ArrayList<Service>> mTaskSearchServices;

    //Screens
    private static final int        SCREEN_NOTDEFINED             = -1;
    /**
     * Each screen id picks the one panel setActiveScreen shows; SCREEN_NOTDEFINED matches no case
     * and serves as the starting value that makes the first real setActiveScreen call take effect.
     */
    private static final int        SCREEN_NEARBY                 = 0;
    private static final int        SCREEN_SHORTCUTS              = 1;
    private static final int        SCREEN_SEARCH                 = 2;
    private static final int        SCREEN_PROVIDERS              = 3;
    private static final int        SCREEN_MAP                    = 4;
    private static final int        SCREEN_NORESULTS_SEARCH       = 5;
    private static final int        SCREEN_NORESULTS_NEARME       = 6;
    private static final int        SCREEN_NORESULTS_GPSOFF       = 7;
    private static final int        SCREEN_NORESULTS_SHORTCUTS    = 8;
    private static final int        SCREEN_NORESULTS_PROVIDERS    = 9;
    private static final int        SCREEN_NO_CONNECTION          = 10;
    private static final int        SCREEN_LOADING_SEARCH         = 11;
    private static final int        SCREEN_LOADING_NEAR           = 12;
    private static final int        SCREEN_LOADING_PROVIDERS      = 13;

    //Buttons
    private static final int        BUTTON_NONE                   = 3;
    /**
     * Button ids only have to differ from each other, because they are compared in switches and in
     * the onPostExecute checks that decide whether a finished search is still wanted; BUTTON_NONE
     * and BUTTON_SEARCH both leave every tab unhighlighted.
     */
    private static final int        BUTTON_NEARBY                 = 0;
    private static final int        BUTTON_SHORTCUTS              = 1;
    private static final int        BUTTON_SEARCH                 = 2;
    private static final int        BUTTON_PROVIDERS              = 4;
    private static final int        BUTTON_MAP                    = 5;

    //Data
    private boolean                 usingLocationInformation      = false;

    /**
     * Picks the comparator in sortList; TaskSearchServices sets it to true once a location has
     * been attached to its operations.
     */
    private ArrayList<Service>      mLastServiceSearchNearby      = null;
    /**
     * Last near-me results, shared by the Nearby tab, the Map tab and the map's info window
     * clicks; null makes the next Nearby or Map click fetch again.
     */
    private ArrayList<Service>      mLastServiceSearchQuery       = null;

    /**
     * Last free-text results; the Enter key and the refresh item set it back to null before each
     * new query.
     */
    private HashMap<String, Service> servicesOnMap                = new HashMap<>();

    //Current screen
    private int activeScreen;

    //Current selected button
    private int activeButton;

    /**
     * Provider directories from the last TaskSearchProviders run. fillProvidersGrids shows the
     * no-connection screen when it is null, which happens when there is no visible enterprise
     * directory and no usable provider response.
     */
    private DirectoryList mProvidersList                      = null;
    /**
     * Set by fillEnterprisePullPrinters to keep the PPL operations out of TaskSearchServices.
     * While it is set, Back returns to the Providers tab instead of leaving, and setActiveButton
     * clears it for the Shortcuts, Providers and Map tabs.
     */
    private boolean searchOnlyEnterprise                      = false;
    /**
     * Most recently used service found by loadFavoritesAndLastUsed; onCreate opens it at once when
     * enterprise is the only authenticated service and the default printer setting is on.
     */
    private Service lastUsed;

    public DirectorySearch()
    {
        super(R.layout.directorysearch, false);
    }

    @Override
    public void onBackPressed()
    {
        if (searchOnlyEnterprise)
        {
            searchOnlyEnterprise = false;
            setActiveButton(BUTTON_PROVIDERS);
            setActiveScreen(SCREEN_PROVIDERS, false);
        }
        else
        {
            super.onBackPressed();
            if (mTaskSearchServices != null)
            {
                mTaskSearchServices.cancel(true);
            }
            if (mTaskSearchProviders != null)
            {
                mTaskSearchProviders.cancel(true);
            }
        }
    }

    @Override
    public void onClickHomeButton()
    {
        new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE)
        {
            @Override
            public void onClickOK()
            {
                if (mTaskSearchServices != null)
                {
                    mTaskSearchServices.cancel(true);
                }
                if (mTaskSearchProviders != null)
                {
                    mTaskSearchProviders.cancel(true);
                }
                DirectorySearch.this.finish();
                Intent dashboardIntent = new Intent();
                dashboardIntent.setClass(DirectorySearch.this.getApplicationContext(), Dashboard.class);
                if (ApplicationData.getInstance().getApplicationSettings().getPrintSource().equals("OPENIN"))
                {
                    dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else
                {
                    dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                DirectorySearch.this.startActivity(dashboardIntent);

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Nothing below runs if the activity is already finishing after the base onCreate, so no
        // views are looked up and no tasks start.
        if (isFinishing())
        {
            return;
        }

        directorySearchListLoading          = (LinearLayout)findViewById(R.id.DirectorySearchListLoading);
        directorySearchListLoadingText      = (TextView)findViewById(R.id.DirectorySearchListLoadingText);
        directorySearchListNoResultSearch   = (LinearLayout)findViewById(R.id.DirectorySearchListNoResultSearch);
        directorySearchListNoResultNearMe   = (LinearLayout)findViewById(R.id.DirectorySearchListNoResultNearMe);
        directorySearchListNoResultGPS      = (LinearLayout)findViewById(R.id.DirectorySearchListNoResultGPS);
        directorySearchListNoResultShortcuts = (LinearLayout)findViewById(R.id.DirectorySearchListNoResultShortcuts);
        directorySearchListNoConnection     = (LinearLayout)findViewById(R.id.DirectorySearchListNoConnection);
        directorySearchNearbyButton         = (LinearLayout)findViewById(R.id.DirectorySearchNearby);
        directorySearchProvidersButton      = (LinearLayout)findViewById(R.id.DirectorySearchProviders);
        directorySearchNearbyText           = (TextView)findViewById(R.id.DirectorySearchNearbyText);
        directorySearchShortcutsButton      = (LinearLayout)findViewById(R.id.DirectorySearchShortcuts);
        directorySearchShortcutsText        = (TextView)findViewById(R.id.DirectorySearchShortcutsText);
        directorySearchMapButton            = (LinearLayout) findViewById(R.id.DirectorySearchMap);
        directorySearchMapText              = (TextView) findViewById(R.id.DirectorySearchMapText);
        directorySearchListFullSupported    = (ListView)findViewById(R.id.DirectorySearchListFullSupported);
        directoryShortcutsListLastUsed      = (ListView)findViewById(R.id.DirectoryShortcutsListLastUsed);
        directorySearchField                = (EditText)findViewById(R.id.DirectorySearchField);
        directorySearchShortcutsLine        = findViewById(R.id.DirectorySearchShortcutsLine);
        directorySearchMapLine              = findViewById(R.id.DirectorySearchMapLine);
        directorySearchMapLayout            = (FrameLayout) findViewById(R.id.directorySearchMapLayout);
        mapFragment                         = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        directorySearchNearbyLine           = findViewById(R.id.DirectorySearchNearbyLine);
        directorySearchClickableWarning     = (TextView)findViewById(R.id.DirectorySearchClickableWarning);
        directorySearchClickableWarningText = (TextView)findViewById(R.id.DirectorySearchClickableWarningText);
        directorySearchProvidersText        = (TextView)findViewById(R.id.DirectorySearchProvidersText);
        directoryProvidersLine              = findViewById(R.id.DirectoryProvidersLine);
        providerGridview_fsupported         = (ScrollableGridView)findViewById(R.id.provider_gridview_fsupported);
        providerGridview_psupported         = (ScrollableGridView)findViewById(R.id.provider_gridview_psupported);
        providerGridview_nsupported         = (ScrollableGridView)findViewById(R.id.provider_gridview_nsupported);
        providers_scrollview                = (ScrollView)findViewById(R.id.providers_scrollview);
        psupported_text                     = (LinearLayout)findViewById(R.id.psupported_text);
        nsupported_text                     = (LinearLayout)findViewById(R.id.nsupported_text);

        // Keeps the soft keyboard closed when the screen opens, even though the layout contains
        // the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // onMapReady is called later with the map; a Map tab click before then finds googleMap
        // null.
        mapFragment.getMapAsync(this);

        // Tab labels are upper-cased at runtime from whatever text the layout gives them.
        directorySearchNearbyText.setText(directorySearchNearbyText.getText().toString().toUpperCase());
        directorySearchShortcutsText.setText(directorySearchShortcutsText.getText().toString().toUpperCase());
        directorySearchProvidersText.setText(directorySearchProvidersText.getText().toString().toUpperCase());
        directorySearchMapText.setText(directorySearchMapText.getText().toString().toUpperCase());

        // No screen id equals this value, so the first setActiveScreen call always redraws.
        activeScreen = SCREEN_NOTDEFINED;

        // Nearby reuses the cached near-me list when there is one; otherwise retrieveServices
        // either waits on a near-me task that is already pending or running, or starts a new one.
        directorySearchNearbyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setActiveButton(BUTTON_NEARBY);
                setActiveScreen(SCREEN_NEARBY, false);

                if (mLastServiceSearchNearby != null)
                {
                    updateSearchResults(mLastServiceSearchNearby);
                }
                else
                {
                    retrieveServices(true);
                }
            }
        });

        // The loading screen is set before retrieveProviders, which keeps it while a task is
        // pending or running, or replaces it with the grids once a finished task's list is there.
        directorySearchProvidersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setActiveButton(BUTTON_PROVIDERS);
                setActiveScreen(SCREEN_LOADING_PROVIDERS, false);
                retrieveProviders();
            }
        });

        // Shortcuts are rebuilt on each click from the stored service list and pull printer items,
        // with no task involved.
        directorySearchShortcutsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setActiveButton(BUTTON_SHORTCUTS);
                setActiveScreen(SCREEN_SHORTCUTS, false);
                loadFavoritesAndLastUsed();
            }
        });

        // With no cached near-me list the map gets its own near-me task flagged isMap, whose
        // onPostExecute stores the result as the near-me cache before drawing markers.
        directorySearchMapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setActiveButton(BUTTON_MAP);
                setActiveScreen(SCREEN_MAP, false);
                if (mLastServiceSearchNearby != null)
                {
                    updateServicesOnMap();
                }
                else
                {
                    retrieveServicesToMap();
                }
            }
        });

        // Only the ACTION_DOWN of Enter runs a search, so the matching key up does not start a
        // second one. The cached query results are dropped first so the new text is always
        // fetched, and returning b lets every other key reach the field.
        directorySearchField.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                boolean b = (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER);
                if (b)
                {
                    setActiveButton(BUTTON_SEARCH);
                    mLastServiceSearchQuery = null;
                    retrieveServices(false);
                }
                return b;
            }
        });

        // Opens the system location settings; when the user comes back, onResume retries the
        // near-me search if the GPS-off screen is still shown and a location is now available.
        directorySearchClickableWarning.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        // The warning's text view opens the same location settings as the warning itself.
        directorySearchClickableWarningText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        ApplicationData applicationData = ApplicationData.getInstance();
        applicationData.getServerInfoByType("ENTERPRISE");

        // Without any authentication a message is shown whose OK goes to the dashboard and whose
        // cancel just finishes; the setup below still runs while the message is up.
        if (!applicationData.isAuthenticatedAny())
        {
            new UserMessage(UserMessage.MessageCode.PENDING_AUTHENTICATION, this)
            {
                @Override
                public void onClickOK()
                {
                    DirectorySearch.this.finish();
                    Intent dashboard = new Intent();
                    dashboard.setClass(DirectorySearch.this.getApplicationContext(), Dashboard.class);
                    dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    DirectorySearch.this.startActivity(dashboard);
                }

                @Override
                public void onCancel()
                {
                    DirectorySearch.this.finish();
                }
            };
        }

        //We try to retrieve the information of the intent passed
        Intent intent = getIntent();
        // The context has to be known before the performClick calls below, because the Nearby and
        // Shortcuts paths build support checks and detail intents from it.
        handleIntent(intent);

        // Providers are fetched in every case; if the Providers tab is not active when the task
        // ends, its result waits in mProvidersList until that tab is clicked.
        retrieveProviders();

        // With enterprise as the only authenticated service and the default printer setting on,
        // the Shortcuts click runs loadFavoritesAndLastUsed, which fills lastUsed, and that
        // service opens straight away. With no last-used service, or with the setting off, the
        // Nearby tab opens instead. Otherwise the Providers tab shows loading until the provider
        // task's onPostExecute fills the grids.
        if (enterpriseIsTheOnlyActiveService())
        {
            if (applicationData.getApplicationSettings().isEnterpriseUseDefaultPrinter())
            {
                directorySearchShortcutsButton.performClick();
                if (lastUsed != null)
                {
                    createPrinterDetailsIntent(lastUsed.getDirectoryId(), lastUsed.getId());
                }
                else
                {
                    directorySearchNearbyButton.performClick();
                }
            }
            else
            {
                directorySearchNearbyButton.performClick();
            }
        }
        else
        {
            setActiveButton(BUTTON_PROVIDERS);
            setActiveScreen(SCREEN_LOADING_PROVIDERS, false);
        }
    }

    private boolean enterpriseIsTheOnlyActiveService()
    {
        // True only when the enterprise server is authenticated and PPL is not; both flags come
        // from ApplicationData.
        return ApplicationData.getInstance().isAuthenticatedEnterprise() && !ApplicationData.getInstance().isAuthenticatedPPL();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(LOG_TAG, "DirectorySearch::onResume");

        // Shortcut lists are rebuilt on each resume so they match the stored service list every
        // time the screen comes back.
        if (activeScreen == SCREEN_SHORTCUTS || activeScreen == SCREEN_NORESULTS_SHORTCUTS)
        {
            loadFavoritesAndLastUsed();
        }

        // If the GPS-off screen is still up, both location permissions are granted and a location
        // is now available, a fresh near-me search starts. Setting mTaskSearchServices to null
        // matters here: otherwise retrieveServices would redraw the old finished near-me task,
        // whose null list leads straight back to the GPS-off screen.
        if (activeScreen == SCREEN_NORESULTS_GPSOFF && ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)
        {
            if (GeoLocationService.isLocationAvailable())
            {
                setActiveScreen(SCREEN_NEARBY, true);
                mLastServiceSearchNearby = null;
                mTaskSearchServices = null;
                retrieveServices(true);
            }
        }

        // The location service is started on each resume and stopped in onPause; the searches read
        // GeoLocationService.isLocationAvailable and getFreshLocation in between.
        startService(new Intent(getApplicationContext(), GeoLocationService.class));

        Intent intent = getIntent();
        // The context id is read again on each resume.
        handleIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "DirectorySearch:onNewIntent ");
        // The FINISH action closes this screen; any other new intent only replaces
        // printableDataContext when it carries a non-empty context id.
        if (intent.getAction() != null && intent.getAction().equals("com.ralrolor.eprint.ppl.client.intent.action.FINISH"))
        {
            finish();
        }
        else
        {
            handleIntent(intent);
        }
    }

    //To retrieve the content from the intent
    private void handleIntent(Intent intent)
    {
        Log.d(LOG_TAG, "DirectorySearch:handleIntent ");
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            //First we retrieve the intent data
            String contextid = extras.getString("ePrint_PrintableDataContextId");
            if (contextid != null && !contextid.equals(""))
            {
                Log.d(LOG_TAG, "DirectorySearch::handleIntent - context id:" + contextid);
                printableDataContext = ApplicationData.getInstance().getPrintableDataContext(contextid);
            }
            else
            {
                Log.e(LOG_TAG, "DirectorySearch::handleIntent error");
            }
            extras.getString("ePrint_PrintableDataContextId");
        }
        else
        {
            Log.e(LOG_TAG, "DirectorySearch::handleIntent - intent.getExtras() is null");
        }
    }

    //Sets the active button for the current activity
    private void setActiveButton(int option)
    {
        if (option != BUTTON_NONE && option != BUTTON_SEARCH && option != BUTTON_NEARBY)
        {
            if (searchOnlyEnterprise)
            {
                Log.d(LOG_TAG, "DirectorySearch:setActiveButton here");
                mLastServiceSearchNearby = null;
                searchOnlyEnterprise = false;
                mTaskSearchServices = null;
            }
            else
            {
                Log.d(LOG_TAG, "DirectorySearch:setActiveButton ");
                searchOnlyEnterprise = false;
            }
        }

        // onPostExecute and the options menu read activeButton to decide whether a finished search
        // still belongs on screen and which items to offer.
        activeButton = option;

        // Every tab is greyed and its underline hidden first, so at most one tab ends up
        // highlighted by the switch.
        directorySearchNearbyText.setTextColor(getResources().getColor(R.color.grey_3));
        directorySearchShortcutsText.setTextColor(getResources().getColor(R.color.grey_3));
        directorySearchProvidersText.setTextColor(getResources().getColor(R.color.grey_3));
        directorySearchMapText.setTextColor(getResources().getColor(R.color.grey_3));

        directorySearchShortcutsLine.setVisibility(View.INVISIBLE);
        directoryProvidersLine.setVisibility(View.INVISIBLE);
        directorySearchNearbyLine.setVisibility(View.INVISIBLE);
        directorySearchMapLine.setVisibility(View.INVISIBLE);

        switch (option)
        {
            case BUTTON_NEARBY:
                directorySearchNearbyText.setTextColor(Color.BLACK);
                directorySearchNearbyLine.setVisibility(View.VISIBLE);
                break;
            case BUTTON_SHORTCUTS:
                directorySearchShortcutsText.setTextColor(Color.BLACK);
                directorySearchShortcutsLine.setVisibility(View.VISIBLE);
                break;
            // Search and None leave all four tabs grey, because a text search belongs to no tab.
            case BUTTON_SEARCH:
            case BUTTON_NONE:
                directorySearchNearbyText.setTextColor(getResources().getColor(R.color.grey_3));
                directorySearchShortcutsText.setTextColor(getResources().getColor(R.color.grey_3));
                directorySearchProvidersText.setTextColor(getResources().getColor(R.color.grey_3));
                directorySearchMapText.setTextColor(getResources().getColor(R.color.grey_3));
                directorySearchShortcutsLine.setVisibility(View.INVISIBLE);
                directoryProvidersLine.setVisibility(View.INVISIBLE);
                directorySearchNearbyLine.setVisibility(View.INVISIBLE);
                directorySearchMapLine.setVisibility(View.INVISIBLE);
                break;
            case BUTTON_PROVIDERS:
                directorySearchProvidersText.setTextColor(Color.BLACK);
                directoryProvidersLine.setVisibility(View.VISIBLE);
                break;

            case BUTTON_MAP:
                directorySearchMapText.setTextColor(Color.BLACK);
                directorySearchMapLine.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Redraws only when the screen changes, unless force is set. Callers force it when new content
     * arrives for the screen already shown, because retrieveServices and updateSearchResults can
     * hide the result list directly without changing activeScreen.
     */
    private void setActiveScreen(int screen, boolean force)
    {
        if (this.activeScreen != screen || force)
        {
            this.activeScreen = screen;

            //Hack to hide soft keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any screen change closes the keyboard, including one opened for the search field.
            imm.hideSoftInputFromWindow(directorySearchField.getWindowToken(), 0);

            //Hide all the possible views
            directorySearchListLoading.setVisibility(View.GONE);
            directorySearchListNoResultSearch.setVisibility(View.GONE);
            directorySearchListNoResultNearMe.setVisibility(View.GONE);
            directorySearchListNoResultGPS.setVisibility(View.GONE);
            directorySearchListNoResultShortcuts.setVisibility(View.GONE);
            directorySearchListNoConnection.setVisibility(View.GONE);

            providers_scrollview.setVisibility(View.GONE);
            directorySearchMapLayout.setVisibility(View.GONE);

            directoryShortcutsListLastUsed.setVisibility(View.GONE);
            directorySearchListFullSupported.setVisibility(View.GONE);

            //Show the view related to the current screen
            switch (activeScreen)
            {
                case SCREEN_MAP:
                    directorySearchMapLayout.setVisibility(View.VISIBLE);
                    break;

                // Nearby and search results share one list view; updateSearchResults decides what
                // data it shows.
                case SCREEN_NEARBY:
                case SCREEN_SEARCH:
                    directorySearchListFullSupported.setVisibility(View.VISIBLE);
                    break;

                // Focus moves to the Shortcuts tab, away from the search field.
                case SCREEN_SHORTCUTS:
                    directoryShortcutsListLastUsed.setVisibility(View.VISIBLE);
                    directorySearchShortcutsButton.requestFocus();
                    break;

                case SCREEN_PROVIDERS:
                    providers_scrollview.setVisibility(View.VISIBLE);
                    break;

                case SCREEN_NORESULTS_SHORTCUTS:
                    directorySearchListNoResultShortcuts.setVisibility(View.VISIBLE);
                    break;

                case SCREEN_NORESULTS_GPSOFF:
                    directorySearchListNoResultGPS.setVisibility(View.VISIBLE);
                    break;

                case SCREEN_NORESULTS_NEARME:
                    directorySearchListNoResultNearMe.setVisibility(View.VISIBLE);
                    break;

                // The provider no-results screen reuses the near-me no-results panel.
                case SCREEN_NORESULTS_PROVIDERS:
                    directorySearchListNoResultNearMe.setVisibility(View.VISIBLE);
                    break;

                case SCREEN_NORESULTS_SEARCH:
                    directorySearchListNoResultSearch.setVisibility(View.VISIBLE);
                    break;

                // The three loading screens share one panel and differ only in the text set here.
                case SCREEN_LOADING_SEARCH:
                    directorySearchListLoadingText.setText(R.string.searching_printingservices);
                    directorySearchListLoading.setVisibility(View.VISIBLE);
                    break;

                case SCREEN_LOADING_NEAR:
                    directorySearchListLoadingText.setText(R.string.searching_nearyou);
                    directorySearchListLoading.setVisibility(View.VISIBLE);
                    break;

                case SCREEN_LOADING_PROVIDERS:
                    directorySearchListLoadingText.setText(R.string.searching_providers);
                    directorySearchListLoading.setVisibility(View.VISIBLE);
                    break;

                case SCREEN_NO_CONNECTION:
                    directorySearchListNoConnection.setVisibility(View.VISIBLE);
                    break;

                // Any id with no case here leaves every panel hidden.
                default:
                    Log.e(LOG_TAG, "DirectorySearch::setActiveAction error");
                    break;
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101)
        {
            if (resultCode == RESULT_OK)
            {
                Bundle bundle = data.getExtras();
                if (bundle != null)
                {
                    String jobid = bundle.getString("job");
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), JobDetails.class);
                    intent.putExtra("job", jobid);
                    intent.putExtra("internal", true);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Any search task is cancelled first so its result is not drawn while the details screen is
     * open. A service id opens the service, with the directory id added when there is one; a
     * directory id alone opens the directory. For example ("d1", null) sends DetailsFrom.DIRECTORY
     * with d1, while (null, "s7") sends DetailsFrom.SERVICE with only s7. When both ids are null
     * nothing starts.
     */
    public void createPrinterDetailsIntent(String directoryId, String serviceId)
    {
        if (mTaskSearchServices != null)
        {
            mTaskSearchServices.cancel(true);
        }

        if (directoryId == null && serviceId == null)
        {
            Log.e(LOG_TAG, "DirectorySearch::createPrinterDetailsIntent directory or service is null");
        }
        else
        {
            Intent intent = new Intent();
            intent.setClass(this, JobDetails.class);
            if (printableDataContext != null)
            {
                intent.putExtra("ePrint_PrintableDataContextId", printableDataContext.getId());
            }
            else
            { Log.e(LOG_TAG, "DirectorySearch::createPrinterDetailsIntent printableDataContext is null"); }
            if (serviceId != null)
            {
                intent.putExtra("ePrint_DetailsFromId", Constants.DetailsFrom.SERVICE);
                intent.putExtra("ePrint_ServiceId", serviceId);
                if (directoryId != null)
                {
                    intent.putExtra("ePrint_DirectoryId", directoryId);
                }
            }
            else
            {
                intent.putExtra("ePrint_DetailsFromId", Constants.DetailsFrom.DIRECTORY);
                intent.putExtra("ePrint_DirectoryId", directoryId);
            }
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onPause()
    {
        Log.d(LOG_TAG, "DirectorySearch:onPause ");
        super.onPause();
        stopService(new Intent(getApplicationContext(), GeoLocationService.class));
    }

    /**
     * Favorites go to one list, and non-favorites with a last-used time above zero go to another,
     * so a favorite is not also listed as last used; null entries are skipped. Pull printers from
     * getPullPrinters form a third list. When all three lists are empty the no-shortcuts screen is
     * shown; otherwise the adapter is replaced and the caller's screen choice stands. A null
     * service list only logs.
     */
    private void loadFavoritesAndLastUsed()
    {
        ServiceList serviceList = ApplicationData.getInstance().getServiceList();
        if (serviceList == null)
        {
            Log.e(Constants.LOG_TAG, "DirectorySearch::loadFavoritesAndLastUsed service list is null");
        }
        else
        {
            ArrayList<Service> favoritesList = new ArrayList<>();
            ArrayList<Service> lastUsedList = new ArrayList<>();
            ArrayList<Service> pullPrinterList = new ArrayList<>();

            ArrayList<Service> services = serviceList.getServices();

            for (Service s : services)
            {
                //Just to be sure it is not null
                if (s != null)
                {
                    if (s.isFavorite())
                    {
                        favoritesList.add(s);
                    }
                    else
                    {
                        if (s.getLastTimeUsed() > 0)
                        {
                            lastUsedList.add(s);
                        }
                    }
                }
            }

            // After sorting by BY_TIME_USED, entry 0 of the service list becomes lastUsed only if
            // its time is nonzero; otherwise lastUsed keeps its earlier value.
            if (services.size() > 0)
            {
                Collections.sort(services, Service.BY_TIME_USED);
                Service service = serviceList.get(0);
                if (service.getLastTimeUsed() != 0)
                {
                    lastUsed = service;
                }
            }

            ArrayList<Service> pullPrinters = getPullPrinters();
            if (pullPrinters != null && pullPrinters.size() > 0)
            {
                Log.d(LOG_TAG, "DirectorySearch::loadFavoritesAndLastUsed Adding pull printers");
                pullPrinterList.addAll(pullPrinters);
            }

            if (pullPrinterList.size() == 0 && lastUsedList.size() == 0 && favoritesList.size() == 0)
            {
                setActiveScreen(SCREEN_NORESULTS_SHORTCUTS, false);
            }
            else
            {
                DirectorySearchFavoriteListAdapter dsfla = new DirectorySearchFavoriteListAdapter(favoritesList, lastUsedList, pullPrinterList, this);
                directoryShortcutsListLastUsed.setAdapter(dsfla);
            }
        }
    }

    /**
     * Wraps each pull printer Item as a Service under the ENTERPRISE directory's id, copying the
     * icon and id, using the content as the name and leaving the display text empty. With no items
     * or no ENTERPRISE directory the result is an empty list, not null.
     */
    private ArrayList<Service> getPullPrinters()
    {
        ArrayList<Service> pullPrinters = new ArrayList<>();
        ApplicationData applicationData = ApplicationData.getInstance();
        List<Item> itemList = applicationData.getItemList().getArrayList();
        if (itemList != null && itemList.size() > 0)
        {
            //All this stuff is the need of DirectorySearchFavoriteListAdapter. It does needs a list of services
            Directory dir = applicationData.getDirectoryList().getFromType("ENTERPRISE");

            if (dir != null)
            {
                for (Item item : itemList)
                {
                    Service service = new Service();
                    service.setIcon(item.getIcon());
                    service.setDirectory(dir.getId());
                    service.setName(item.getContent());
                    service.setId(item.getId());
                    service.setDisplay("");
                    pullPrinters.add(service);
                }
            }
            else
            {
                Log.e(LOG_TAG, "DirectorySearch::getPullPrinters Directory is null");
            }
        }
        else
        {
            Log.d(LOG_TAG, "DirectorySearch::getPullPrinters no pull printers found");
        }
        return pullPrinters;
    }

    /**
     * Switches to enterprise-only search. With pull printers, they are shown as search results.
     * With none, a fresh near-me search starts, and because searchOnlyEnterprise stays set under
     * BUTTON_NEARBY, TaskSearchServices builds only the enterprise operation. The forced
     * SCREEN_SEARCH comes first so the list view is visible before updateSearchResults fills it.
     */
    public void fillEnterprisePullPrinters()
    {
        searchOnlyEnterprise = true;
        setActiveScreen(SCREEN_SEARCH, true);

        ArrayList<Service> pullPrinters = getPullPrinters();
        if (pullPrinters != null && pullPrinters.size() > 0)
        {
            setActiveButton(BUTTON_SEARCH);
            updateSearchResults(getPullPrinters());
        }
        else
        {
            setActiveButton(BUTTON_NEARBY);
            mTaskSearchServices = null;
            retrieveServices(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.directorysearch_menu, menu);
        return true;
    }

    @Override
    public LayoutInflater getLayoutInflater()
    {
        return (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {

        MenuItem clearShortcuts = menu.findItem(R.id.directorysearch_menuClearShortcuts);
        MenuItem refreshMenuItem = menu.findItem(R.id.directorysearch_menuRefresh);

        switch (activeButton)
        {
            case BUTTON_NEARBY:
            case BUTTON_SEARCH:
            case BUTTON_NONE:
            case BUTTON_PROVIDERS:
                clearShortcuts.setVisible(false);
                refreshMenuItem.setVisible(true);
                break;

            case BUTTON_SHORTCUTS:
                if (ApplicationData.getInstance().getServiceList().haveShortcuts())
                {
                    clearShortcuts.setVisible(true);
                    refreshMenuItem.setVisible(false);
                }
                else
                {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        ApplicationData applicationData = ApplicationData.getInstance();
        // Clearing calls clearFavoritesAndLastUsed on the service list, persists the services and
        // rebuilds the shortcut list.
        if (id == R.id.directorysearch_menuClearShortcuts)
        {
            applicationData.getServiceList().clearFavoritesAndLastUsed();
            applicationData.persist(ApplicationData.PersistenceType.SERVICES);
            loadFavoritesAndLastUsed();
        }
        else if (id == R.id.directorysearch_menuRefresh)
        {
            // Refresh on Nearby or Providers does nothing while the stored task of that kind is
            // pending or running; otherwise it drops the cache and task so the fetch starts over.
            // On search or none it reruns the field's current text.
            switch (activeButton)
            {
                case BUTTON_NEARBY:
                    if (mTaskSearchServices != null)
                    {
                        if (mTaskSearchServices.getStatus() != AsyncTask.Status.RUNNING && mTaskSearchServices.getStatus() != AsyncTask.Status.PENDING)
                        {
                            mLastServiceSearchNearby = null;
                            mTaskSearchServices = null;
                            retrieveServices(true);
                        }
                    }
                    else
                    {
                        mLastServiceSearchNearby = null;
                        retrieveServices(true);
                    }
                    break;
                case BUTTON_SEARCH:
                case BUTTON_NONE:
                    mLastServiceSearchQuery = null;
                    retrieveServices(false);
                    break;
                case BUTTON_PROVIDERS:
                    if (mTaskSearchProviders != null)
                    {
                        if (mTaskSearchProviders.getStatus() != AsyncTask.Status.RUNNING && mTaskSearchProviders.getStatus() != AsyncTask.Status.PENDING)
                        {
                            mProvidersList = null;
                            mTaskSearchProviders = null;
                            retrieveProviders();
                        }
                    }
                    else
                    {
                        mProvidersList = null;
                        retrieveProviders();
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void sortList(List<Service> result)
    {
        if (usingLocationInformation)
        {
            Collections.sort(result, new Util.BestCaseComparator());
        }
        else
        {
            Collections.sort(result, new Util.AlphanumericComparator());
        }
    }

    public PrintableDataContext getPrintableDataContext()
    {
        return printableDataContext;
    }

    //Finds services near by of the current position or via a query
    private void retrieveServices(boolean nearme)
    {
        Log.d(LOG_TAG, "DirectorySearch::retrieveServices nearme:" + nearme);
        if (mTaskSearchServices != null && nearme && ((TaskSearchServices)mTaskSearchServices).isNearme())
        {
            if (mTaskSearchServices.getStatus() == AsyncTask.Status.RUNNING || mTaskSearchServices.getStatus() == AsyncTask.Status.PENDING)
            {
                setActiveScreen(SCREEN_LOADING_NEAR, false);
            }
            else if (mTaskSearchServices.getStatus() == AsyncTask.Status.FINISHED)
            {
                fillServicesList(true);
            }
            else
            {
                Log.e(LOG_TAG, "DirectorySearch::retrieveServices ??????");
            }
        }
        else
        {
            lockScreen();
            final Editable query = directorySearchField.getText();
            if (query != null)
            {
                String queryText = query.toString().trim();
                // The text "tbs" empties the field, but the search below still runs with the
                // trimmed text that was already read.
                if (queryText.equals("tbs"))
                {
                    directorySearchField.setText("");
                }

                // A near-me search ignores the text. A query needs non-blank text, so "   " trims
                // to "" and gets the invalid-query message instead of a search.
                if (nearme || !queryText.equals(""))
                {
                    // The list view is hidden directly, without changing activeScreen, which is
                    // why the result screens are later set with force.
                    directorySearchListFullSupported.setVisibility(View.GONE);

                    if (nearme)
                    {
                        setActiveScreen(SCREEN_LOADING_NEAR, false);
                    }
                    else
                    {
                        setActiveScreen(SCREEN_LOADING_SEARCH, false);
                    }

                    // With location permission granted but no location available, show the GPS off screen
                    if (nearme && ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)
                    {
                        if (!GeoLocationService.isLocationAvailable())
                        {
                            setActiveScreen(SCREEN_NORESULTS_GPSOFF, false);
                            unlockScreen();
                            return;
                        }
                    }

                    // The trimmed text is the only parameter; doInBackground reads it as
                    // params[0].
                    mTaskSearchServices = new TaskSearchServices(nearme);
                    mTaskSearchServices.execute(queryText);
                }
                else
                {
                    new UserMessage(R.string.directorysearch_invalid_query, this, UserMessage.MessageCodePriorityLevel.WARNING)
                    {
                        @Override
                        public void onClickOK()
                        {

                        }

                    };
                    unlockScreen();
                }
            }
        }
    }

    /**
     * Always starts a new near-me task flagged for the map and drops the reference to any earlier
     * task; the empty query is not used by near-me operations.
     */
    private void retrieveServicesToMap()
    {
        lockScreen();
        mTaskSearchServices = new TaskSearchServices(true, true);
        mTaskSearchServices.execute("");
    }

    /**
     * At most one provider task exists until refresh sets it to null. Later calls show loading
     * while it is pending or running, and once it has finished they redraw the grids from
     * mProvidersList.
     */
    private void retrieveProviders()
    {
        Log.d(LOG_TAG, "DirectorySearch:retrieveProviders ");
        if (mTaskSearchProviders == null)
        {
            mTaskSearchProviders = new TaskSearchProviders();
            mTaskSearchProviders.execute(null, null, null);
            setActiveScreen(SCREEN_LOADING_PROVIDERS, false);
        }
        else
        {
            if (mTaskSearchProviders.getStatus() == AsyncTask.Status.RUNNING || mTaskSearchProviders.getStatus() == AsyncTask.Status.PENDING)
            {
                setActiveScreen(SCREEN_LOADING_PROVIDERS, false);
            }
            else if (mTaskSearchProviders.getStatus() == AsyncTask.Status.FINISHED)
            {
                fillProvidersGrids();
            }
            else
            {
                Log.e(LOG_TAG, "DirectorySearch::retrieveProviders ");
            }
        }
    }

    /**
     * Stores the map and adds the info window listener; updateServicesOnMap draws the markers
     * later.
     */
    @Override
    public void onMapReady(GoogleMap map)
    {

        googleMap = map;

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                // Before the details screen opens, the near-me list is stored as the service
                // search result cache, as updateSearchResults does for the list view.
                if (mLastServiceSearchNearby != null && !mLastServiceSearchNearby.isEmpty())
                {
                    ServiceList serviceList = new ServiceList();
                    serviceList.setServices(mLastServiceSearchNearby);
                    ApplicationData.getInstance().setServiceSearchResultCache(serviceList);
                }

                final List<PrintableData> pList;

                if (printableDataContext == null)
                {
                    Log.e(LOG_TAG, "DirectorySearch::updateSearchResults error printableDataContext is NULL");
                    pList = new ArrayList<>();
                }
                else
                {
                    pList = printableDataContext.getPrintableDataList();
                }

                // The marker id is looked up in servicesOnMap; any of the three known support
                // situations opens the service's details, and anything else is only logged.
                Service service = servicesOnMap.get(marker.getId());
                if (service != null)
                {
                    SupportedType situation = Util.getSupportSituation(pList, service.getDirectory());

                    if (situation == SupportedType.NOT_SUPPORTED)
                    {
                        createPrinterDetailsIntent(service.getDirectoryId(), service.getId());
                    }
                    else if (situation == SupportedType.PARTIALLY_SUPPORTED || situation == SupportedType.FULLY_SUPPORTED)
                    {
                        createPrinterDetailsIntent(service.getDirectoryId(), service.getId());
                    }
                    else
                    {
                        Log.e(LOG_TAG, "DirectorySearch.updateSearchResults(...).new OnItemClickListener() {...}::onItemClick situation not defined");
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "DirectorySearch.updateSearchResults(...).new Service is null");
                }
            }
        });
    }

    /**
     * Replaces all markers with one per cached near-me service and records each marker id for info
     * window clicks. Latitude and longitude come as strings, and Double.parseDouble throws
     * NumberFormatException for text that is not a number. The screen is unlocked in every case,
     * even when the map is not ready or the cache is empty.
     */
    private void updateServicesOnMap()
    {
        if (googleMap != null)
        {
            if (mLastServiceSearchNearby != null && !mLastServiceSearchNearby.isEmpty())
            {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                googleMap.clear();
                servicesOnMap.clear();
                for (final Service s : mLastServiceSearchNearby)
                {
                    double lat = Double.parseDouble(s.getGeolocation().getLatitude());
                    double lng = Double.parseDouble(s.getGeolocation().getLongitude());

                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(lat, lng)).title(s.getName());
                    builder = builder.include(options.getPosition());
                    Marker marker = googleMap.addMarker(options);
                    servicesOnMap.put(marker.getId(), s);
                }

                // The bounds cover all markers: services at (10, 20) and (12, 24) give a
                // south-west corner of (10, 20) and a north-east corner of (12, 24). The camera
                // moves only after the map has loaded, because newLatLngBounds with padding alone
                // needs the map's laid-out size; 30 is the padding in pixels.
                final LatLngBounds bounds = builder.build();
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
                {
                    @Override
                    public void onMapLoaded()
                    {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                    }
                });
            }
        }
        unlockScreen();
    }

    /**
     * For near-me, null means there was no location and shows the GPS-off screen, an empty list
     * shows no results, and a non-empty list is cached and shown only while Nearby is still the
     * active tab. For a query, null or empty shows no results, and results are cached only while
     * the search or no tab is active. The screen is unlocked at the end in every branch.
     */
    private void fillServicesList(boolean fromNear)
    {
        Log.d(LOG_TAG, "DirectorySearch:fillServicesList nearme: " + fromNear);
        if (fromNear)
        {
            if (mServicesList == null)
            {
                setActiveScreen(SCREEN_NORESULTS_GPSOFF, false);
            }
            else if (mServicesList.size() == 0)
            {
                setActiveScreen(SCREEN_NORESULTS_NEARME, false);
            }
            else
            {
                if (activeButton == BUTTON_NEARBY)
                {
                    //Save it only if user is still currently searching near me
                    mLastServiceSearchNearby = mServicesList;
                    // Forced so the list view is made visible even when activeScreen already holds
                    // SCREEN_NEARBY, as when a Nearby click redraws a finished task.
                    setActiveScreen(SCREEN_NEARBY, true);
                    updateSearchResults(mLastServiceSearchNearby);
                }
                else
                {
                    Log.d(LOG_TAG, "DirectorySearch:fillServicesList erro");
                }
            }
        }
        else
        {
            if (mServicesList == null || mServicesList.size() == 0)
            {
                setActiveScreen(SCREEN_NORESULTS_SEARCH, false);
            }
            else
            {
                if (activeButton == BUTTON_SEARCH || activeButton == BUTTON_NONE)
                {
                    //Save it only if user is still currently searching
                    mLastServiceSearchQuery = mServicesList;
                    setActiveScreen(SCREEN_SEARCH, true);
                    updateSearchResults(mLastServiceSearchQuery);
                }
                else
                {
                    Log.e(LOG_TAG, "DirectorySearch::fillServicesList dafuck?");
                }
            }
        }
        unlockScreen();
    }

    /**
     * Only directories of type ENTERPRISE, or with the premium accelerator attribute, are placed,
     * each in the grid for its support situation against the printable data. For example, an
     * ENTERPRISE directory that supports everything goes to the full grid, a premium one that
     * supports part goes to the partial grid with its header, and a directory that is neither is
     * left out. The whole unfiltered list is stored as the directory search result cache.
     */
    private void fillProvidersGrids()
    {
        Log.d(LOG_TAG, "DirectorySearch::fillProvidersGrids ");
        // A null list shows the no-connection screen, and null or empty directories show no
        // results.
        if (mProvidersList != null)
        {
            if (mProvidersList.getDirectories() != null)
            {
                if (mProvidersList.getDirectories().size() > 0)
                {
                    ApplicationData.getInstance().setDirectorySearchResultCache(mProvidersList);
                    DirectoryList fullSupportedProviders = new DirectoryList();
                    DirectoryList nonSupportedProviders = new DirectoryList();
                    DirectoryList partialSupportedProviders = new DirectoryList();

                    for (Directory d : mProvidersList.getDirectories())
                    {
                        // We separate the directories into categories. Only enterprise and premium accelerator directories are listed
                        if (d.getType().equals("ENTERPRISE") || d.isAttrPremium(Directory.PremiumAttr.PREMIUM_ACCELERATOR_ENABLED))
                        {
                            // As for the service list, a null printableDataContext uses an empty
                            // printable list.
                            SupportedType situation = Util.getSupportSituation(printableDataContext != null ? printableDataContext.getPrintableDataList() : new ArrayList<PrintableData>(), d);
                            if (situation == SupportedType.FULLY_SUPPORTED)
                            {
                                fullSupportedProviders.add(d);
                            }
                            else if (situation == SupportedType.PARTIALLY_SUPPORTED)
                            {
                                partialSupportedProviders.add(d);
                            }
                            else if (situation == SupportedType.NOT_SUPPORTED)
                            {
                                nonSupportedProviders.add(d);
                            }
                            else
                            {
                                Log.e(LOG_TAG, "DirectorySearch::fillGrids SUPPORTED FAIL");
                            }
                        }
                    }
                    //We check if the lists are not empty
                    providerGridview_fsupported.setVisibility(View.GONE);
                    providerGridview_psupported.setVisibility(View.GONE);
                    providerGridview_nsupported.setVisibility(View.GONE);
                    nsupported_text.setVisibility(View.GONE);
                    psupported_text.setVisibility(View.GONE);

                    if (!fullSupportedProviders.isEmpty())
                    {
                        DirectorySearchProviderAdapter dspa = new DirectorySearchProviderAdapter(fullSupportedProviders, this);
                        providerGridview_fsupported.setAdapter(dspa);
                        providerGridview_fsupported.setVisibility(View.VISIBLE);
                    }

                    if (!partialSupportedProviders.isEmpty())
                    {
                        DirectorySearchProviderAdapter dspa = new DirectorySearchProviderAdapter(partialSupportedProviders, this);
                        providerGridview_psupported.setAdapter(dspa);
                        providerGridview_psupported.setVisibility(View.VISIBLE);
                        psupported_text.setVisibility(View.VISIBLE);
                    }

                    if (!nonSupportedProviders.isEmpty())
                    {
                        DirectorySearchProviderAdapter dspa = new DirectorySearchProviderAdapter(nonSupportedProviders, this);
                        providerGridview_nsupported.setAdapter(dspa);
                        providerGridview_nsupported.setVisibility(View.VISIBLE);
                        nsupported_text.setVisibility(View.VISIBLE);
                    }

                    // When every directory was filtered out, the no-results screen replaces the
                    // grids.
                    if (fullSupportedProviders.isEmpty() && partialSupportedProviders.isEmpty() && nonSupportedProviders.isEmpty())
                    {
                        setActiveScreen(SCREEN_NORESULTS_PROVIDERS, false);
                    }
                    else
                    {
                        setActiveScreen(SCREEN_PROVIDERS, false);
                    }
                }
                else
                {
                    setActiveScreen(SCREEN_NORESULTS_PROVIDERS, false);
                }
            }
            else
            {
                setActiveScreen(SCREEN_NORESULTS_PROVIDERS, false);
            }
        }
        else
        {
            setActiveScreen(SCREEN_NO_CONNECTION, false);
        }
    }

    //Called to update the listView in NEARBY and SEARCH
    public void updateSearchResults(ArrayList<Service> mServicesList)
    {
        Log.d(LOG_TAG, "DirectorySearch::updateSearchResults ");
        if (mServicesList != null && mServicesList.size() > 0)
        {
            ServiceList serviceList = new ServiceList();
            serviceList.setServices(mServicesList);
            ApplicationData.getInstance().setServiceSearchResultCache(serviceList);

            final List<PrintableData> pList;

            if (printableDataContext == null)
            {
                Log.e(LOG_TAG, "DirectorySearch::updateSearchResults error printableDataContext is NULL");
                pList = new ArrayList<>();
            }
            else
            {
                pList = printableDataContext.getPrintableDataList();
            }

            directorySearchListFullSupported.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The clicked item is taken from the adapter as a Service; any of the three
                    // known support situations opens its details, and an unknown one is only
                    // logged.
                    Service service = (Service)parent.getItemAtPosition(position);
                    if (service != null)
                    {
                        Directory directory = service.getDirectory();

                        SupportedType situation = Util.getSupportSituation(pList, directory);

                        if (situation == SupportedType.NOT_SUPPORTED)
                        {
                            createPrinterDetailsIntent(service.getDirectoryId(), service.getId());
                        }
                        else if (situation == SupportedType.PARTIALLY_SUPPORTED || situation == SupportedType.FULLY_SUPPORTED)
                        {
                            createPrinterDetailsIntent(service.getDirectoryId(), service.getId());
                        }
                        else
                        {
                            Log.e(LOG_TAG, "DirectorySearch.updateSearchResults(...).new OnItemClickListener() {...}::onItemClick situation not defined");
                        }
                    }
                    else
                    {
                        Log.e(LOG_TAG, "DirectorySearch.updateSearchResults(...).new Service is null");
                    }
                }
            });
            DirectorySearchListAdapter dsla = new DirectorySearchListAdapter(this, mServicesList, pList);
            directorySearchListFullSupported.setAdapter(dsla);
        }
        else
        {
            Log.d(LOG_TAG, "DirectorySearch:updateSearchResults null ");
            directorySearchListFullSupported.setVisibility(View.GONE);
        }
    }

    /**
     * Builds mProvidersList in the background: first the stored enterprise directory, unless its
     * HideDirectoryAccelerator capability reads "true" in any letter case, then, when PPL is
     * authenticated, the directories from a provider operation. mProvidersList is null when the
     * task starts, because only the initial state and a refresh create this task. The String
     * result is always null, and onPostExecute reads mProvidersList instead.
     */
    private final class TaskSearchProviders extends AsyncTask<String, String, String>
    {

        @Override
        protected String doInBackground(String... params)
        {
            ApplicationData applicationData = ApplicationData.getInstance();

            waitForSync();

            Directory enterprise = applicationData.getDirectoryList().getEnterpriseDirectory();

            Boolean hideEnterprise = false;

            if (enterprise != null)
            {
                if (enterprise.getCapabilityByType("HideDirectoryAccelerator") != null)
                {
                    if (enterprise.getCapabilityByType("HideDirectoryAccelerator").getContent() != null)
                    {
                        if (enterprise.getCapabilityByType("HideDirectoryAccelerator").getContent().equalsIgnoreCase("true"))
                        {
                            hideEnterprise = true;
                        }
                    }
                }
            }

            if (enterprise != null && hideEnterprise == false)
            {
                mProvidersList = new DirectoryList();
                mProvidersList.add(enterprise);
            }


            // When the enterprise directory is missing or hidden, returning here leaves
            // mProvidersList null, and fillProvidersGrids then shows the no-connection screen.
            if (!ApplicationData.getInstance().isAuthenticatedPPL())
            {
                return null;
            }

            //If PPL is not authenticated we cannot execute the operation so we just show the enterprise
            ServerInfo pplServer = applicationData.getServerInfoByType("PPL");
            ProviderOperation providerOperation = new ProviderOperation(pplServer);

            // The location goes along only with both permissions and an available location;
            // without it the provider request is still sent.
            if (ActivityCompat.checkSelfPermission(DirectorySearch.this, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(DirectorySearch.this, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)
            {
                // add location information in case it's available
                if (GeoLocationService.isLocationAvailable())
                {
                    Location location = GeoLocationService.getFreshLocation();
                    if (location != null)
                    {
                        providerOperation.setLatitude(String.valueOf(location.getLatitude()));
                        providerOperation.setLongitude(String.valueOf(location.getLongitude()));
                    }
                    else
                    {
                        Log.e(Constants.LOG_TAG, "DirectorySearch.TaskSearchProviders::doInBackground GPS IS OFF");
                    }
                }
            }

            // The result is read from the operation right after process returns.
            OperationProcessor.getInstance().process(providerOperation);
            OperationResult<ProviderEnvelope> result = providerOperation.getOperationResult();
            // A null at any step from result to directory list leaves mProvidersList as it was,
            // holding only the enterprise directory or still null.
            if (result != null && result.getEnvelope() != null && result.getEnvelope().getBody() != null && result.getEnvelope().getBody().getDirectoryList() != null)
            {
                DirectoryList directoryList = result.getEnvelope().getBody().getDirectoryList();

                if (mProvidersList == null)
                {
                    mProvidersList = new DirectoryList();
                }
                if (directoryList.size() > 0)
                {
                    boolean changed = false;
                    Directory existingDirectory;

                    // Each returned directory that is not hidden is appended. Hidden or not, a
                    // directory whose id is already stored has its service copied into the stored
                    // entry, and a single persist covers all such updates.
                    for (Directory d : directoryList.getDirectories())
                    {
                        // Hide the directory if its capability asks for it
                        boolean hidePipeDrive = false;

                        if (d != null)
                        {
                            if (d.getCapabilityByType("HideDirectoryAccelerator") != null)
                            {
                                if (d.getCapabilityByType("HideDirectoryAccelerator").getContent() != null)
                                {
                                    if (d.getCapabilityByType("HideDirectoryAccelerator").getContent().equalsIgnoreCase("true"))
                                    {
                                        hidePipeDrive = true;
                                    }
                                }
                            }
                        }

                        if (hidePipeDrive == false)
                        {
                            mProvidersList.add(d);
                        }
                        else
                        {
                            Log.d(Constants.LOG_TAG, "DirectorySearch.TaskSearchProviders::doInBackground HIDING directory");
                        }

                        if (d != null)
                        {
                            existingDirectory = applicationData.getDirectoryList().get(d.getId());
                        }
                        else
                        {
                            existingDirectory = null;
                        }

                        if (existingDirectory != null)
                        {
                            existingDirectory.setService(d.getService());
                            changed = true;
                        }
                    }
                    if (changed)
                    {
                        applicationData.persist(ApplicationData.PersistenceType.DIRECTORIES);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String response)
        {
            Log.d(Constants.LOG_TAG, "DirectorySearch.TaskSearchProviders:onPostExecute ");

            if (activeButton == BUTTON_PROVIDERS)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        fillProvidersGrids();
                    }
                });
            }
        }
    }

    /**
     * Runs one directory search per active server in parallel and merges the results into
     * mServicesList; the returned list is always null and onPostExecute reads the field. nearme
     * selects location search over text search, and isMap, false unless the two-argument
     * constructor sets it, sends the result to the map.
     */
    private final class TaskSearchServices extends AsyncTask<String, Integer, ArrayList<Service>>
    {
        private boolean nearme;
        private boolean isMap;

        public TaskSearchServices(boolean n)
        {
            nearme = n;
        }

        public TaskSearchServices(boolean n, boolean map)
        {
            nearme = n;
            isMap = map;
        }

        /**
         * retrieveServices checks this before reusing the stored task, so a running query task
         * never stands in for a near-me search.
         */
        public boolean isNearme()
        {
            return nearme;
        }

        @Override
        protected ArrayList<Service> doInBackground(String... params)
        {
            final String query = params[0];
            ApplicationData applicationData = ApplicationData.getInstance();

            waitForSync();

            ArrayList<DirectorySearchOperation> operations = new ArrayList<>();

            // A server counts as active only when its activation status equals 1; when there is no
            // PPL server the PARTNER server takes its place.
            boolean enterpriseActive = applicationData.getServerInfoByType("ENTERPRISE") != null && applicationData.getServerInfoByType("ENTERPRISE").getActivationStatus() == 1;

            ServerInfo server = applicationData.getServerInfoByType("PPL");
            if (server == null)
            {
                server = applicationData.getServerInfoByType("PARTNER");
            }

            // Enterprise-only mode drops the PPL side even when its server is active.
            boolean pplActive = server != null && server.getActivationStatus() == 1 && !searchOnlyEnterprise;

            Directory ppl = null;
            Directory enterprise = null;

            // The first stored directory of type PPL or PARTNER, in any letter case, is used for
            // every PPL-side operation.
            if (pplActive)
            {
                DirectoryList directories = ApplicationData.getInstance().getDirectoryList();
                for (Directory directory : directories.getDirectories())
                {
                    if (directory.getType().equalsIgnoreCase("PPL") || directory.getType().equalsIgnoreCase("PARTNER"))
                    {
                        ppl = directory;
                        break;
                    }
                }

                DirectorySearchOperation pplOperation = new DirectorySearchOperation();
                pplOperation.setDirectory(ppl);
                if (!nearme)
                {
                    pplOperation.setSearchQuery(query);
                    // A query longer than three characters also gets a copy with a space after its
                    // third character, so "abcdef" is searched as both "abcdef" and "abc def",
                    // with the spaced copy added first; "abc" gets no copy.
                    if (query != null && query.length() > 3)
                    {
                        String newQuery = query.substring(0, 3) + " " + query.substring(3, query.length());
                        DirectorySearchOperation operationDirectoryQueryAddedWhitespace = new DirectorySearchOperation();
                        operationDirectoryQueryAddedWhitespace.setDirectory(ppl);
                        operationDirectoryQueryAddedWhitespace.setSearchQuery(newQuery);
                        operations.add(operationDirectoryQueryAddedWhitespace);
                    }
                }
                operations.add(pplOperation);
            }

            if (enterpriseActive)
            {
                DirectoryList directories = applicationData.getDirectoryList();
                for (Directory directory : directories.getDirectories())
                {
                    if (directory.getType().equalsIgnoreCase("ENTERPRISE"))
                    {
                        enterprise = directory;
                        break;
                    }
                }
                // The enterprise operation is added only when an ENTERPRISE directory is stored;
                // without one only the PPL-side operations run.
                if (enterprise != null)
                {
                    DirectorySearchOperation ppgOperation = new DirectorySearchOperation();
                    ppgOperation.setDirectory(enterprise);
                    if (!nearme)
                    {
                        ppgOperation.setSearchQuery(query);
                    }
                    operations.add(ppgOperation);
                }
                else
                {
                    Log.e(Constants.LOG_TAG, "DirectorySearch::TaskSearchServices directories is null");
                }
            }

            // Near me searches always use the location; other searches only with permission and an available location
            if (nearme || (ActivityCompat.checkSelfPermission(DirectorySearch.this, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(DirectorySearch.this, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED && GeoLocationService.isLocationAvailable()))
            {
                // add location information in case it's available, or required
                Location location = GeoLocationService.getFreshLocation();
                if (location != null)
                {
                    Log.d(Constants.LOG_TAG, "DirectorySearch::TaskSearchServices got location");
                    // Every operation gets the same coordinates, and near-me operations are capped
                    // at 30 results each.
                    for (DirectorySearchOperation op : operations)
                    {
                        op.setLatitude(String.valueOf(location.getLatitude()));
                        op.setLongitude(String.valueOf(location.getLongitude()));
                        if (nearme)
                        {
                            op.setMaxresults(30);
                        }
                        usingLocationInformation = true;
                    }
                }
                else
                {
                    Log.d(Constants.LOG_TAG, "DirectorySearch::TaskSearchServices location NOT FOUND");
                    if (nearme)
                    {
                        // A near-me search without a location sets mServicesList to null, so
                        // fillServicesList(true) shows the GPS-off screen.
                        mServicesList = null;
                        return null;
                    }
                }
            }

            // ----------------- Multithreading operations approach begin -------------------

            final Queue<DirectorySearchOperation> operationQueue = new LinkedList<>();

            // Each thread keeps its operation's directory next to its result, so a failure can be
            // reported by directory name even though which operation a thread takes depends on
            // start order.
            class SearchThread extends Thread
            {
                public Directory                                directory = null;
                public OperationResult<DirectorySearchEnvelope> opResult = null;
                private DirectorySearchOperation                op = null;

                public SearchThread(String name)
                {
                    super(name);
                }

                @Override
                public void run()
                {
                    // Polling is guarded by the queue's lock because LinkedList is not
                    // thread-safe.
                    synchronized (operationQueue)
                    {
                        op = operationQueue.poll();
                    }
                    this.directory = op.getDirectory();
                    try
                    {
                        // An exception leaves opResult null, and the merge below counts that as a
                        // failed directory.
                        opResult = processOperation(op);
                    }
                    catch (Exception e)
                    {
                        Log.e(Constants.LOG_TAG, "DirectorySearch::SearchThread - Error while searching for services. " + e.getMessage());
                    }
                }
            }

            ArrayList<SearchThread> searchThreads = new ArrayList<>();
            int i = 0;
            for (DirectorySearchOperation op : operations)
            {
                operationQueue.add(op);
                searchThreads.add(new SearchThread("SearchThread #" + i));
                i++;
            }
            // All threads start before any join, so the searches run at the same time and the task
            // waits for the slowest. With no operations there are no threads and the result list
            // stays empty, which leads to the no-results screen.
            for (SearchThread thread : searchThreads)
            {
                thread.start();
            }
            try
            {
                for (SearchThread thread : searchThreads)
                {
                    thread.join();
                }
            }
            catch (InterruptedException e)
            {
                Log.e(Constants.LOG_TAG, "DirectorySearch::doInBackground - Error while waiting for the search operations. " + e.getMessage());
            }
            // ----------------- Multithreading operations approach end -------------------

            final ArrayList<Service> readyToShowServicesList = new ArrayList<>();

            // A cancelled task skips the merge and all error messages, so mServicesList becomes an
            // empty list.
            if (isCancelled())
            {
                Log.d(Constants.LOG_TAG, "DirectorySearch.performSearch(...).new AsyncTask() {...}::doInBackground search was canceled");
            }
            else
            {
                final ArrayList<Directory> wrongDirectories = new ArrayList<>();
                final ArrayList<Integer> httpCodes = new ArrayList<>();
                final StringBuilder errorString = new StringBuilder();

                for (SearchThread searchThread : searchThreads)
                {
                    OperationResult<DirectorySearchEnvelope> result = searchThread.opResult;
                    // Only HTTP 200 with an envelope and a body counts as success, and its
                    // services are appended in thread order. Any other outcome records the header
                    // status message when there is one, the HTTP code when there was a result, and
                    // the thread's directory.
                    if (result != null && result.getEnvelope() != null && result.getEnvelope().getBody() != null && result.getHttpCode() == 200)
                    {
                        Vector<Service> services = result.getEnvelope().getBody().getServices();
                        if (services != null)
                        {
                            Log.d(Constants.LOG_TAG, "DirectorySearch.TaskSearchServices:doInBackground found services:" + services.size());
                            readyToShowServicesList.addAll(services);
                        }
                        else
                        {
                            Log.d(Constants.LOG_TAG, "DirectorySearch::performSearch list is null");
                        }
                    }
                    else
                    {
                        if (result != null)
                        {
                            if (result.getEnvelope() != null && result.getEnvelope().getHeader() != null && result.getEnvelope().getHeader().getStatus() != null && result.getEnvelope().getHeader().getStatus().getMessage() != null)
                            {
                                errorString.append("\n\n");
                                errorString.append(result.getEnvelope().getHeader().getStatus().getMessage());
                            }

                            httpCodes.add(result.getHttpCode());
                        }
                        wrongDirectories.add(searchThread.directory);
                    }
                }

                if (wrongDirectories.size() > 0)
                {
                    Activity parent = DirectorySearch.this;
                    // When every search failed, the first recorded HTTP code picks the message:
                    // 401 or 403 asks for authentication and finishes on OK, and anything else
                    // reports a fetching problem. For example, a null result followed by a 500
                    // records only 500 and gives the fetching-problem message. When only some
                    // failed, each failed directory gets its own toast and the remaining results
                    // are still shown.
                    if (wrongDirectories.size() == searchThreads.size())
                    {
                        parent.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // Stays 0 when no code was recorded, as when every result was
                                // null, which gives the fetching-problem message.
                                int httpCode = 0;
                                if (httpCodes.size() > 0 && httpCodes.get(0) != null)
                                {
                                    httpCode = httpCodes.get(0);
                                }
                                if (httpCode == 401 || httpCode == 403)
                                {
                                    // The collected status messages, each after a blank line, are
                                    // appended to the message text.
                                    new UserMessage(DirectorySearch.this.getString(R.string.you_have_pending_authentication) + String.valueOf(errorString), DirectorySearch.this, UserMessage.MessageCodePriorityLevel.ERROR)
                                    {
                                        @Override
                                        public void onClickOK()
                                        {
                                            DirectorySearch.this.finish();
                                        }
                                    };
                                }
                                else
                                {
                                    new UserMessage(DirectorySearch.this.getString(R.string.directorysearch_fetching_problem) + String.valueOf(errorString), DirectorySearch.this, UserMessage.MessageCodePriorityLevel.ERROR)
                                    {

                                    };
                                }
                            }
                        });
                    }
                    else
                    {
                        for (Directory directory : wrongDirectories)
                        {
                            final String wDirectoryName = directory.getName();
                            parent.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    Context applicationContext = DirectorySearch.this.getApplicationContext();
                                    if (applicationContext != null)
                                    {
                                        Toast.makeText(applicationContext, DirectorySearch.this.getString(R.string.directorysearch_searching_problem_at) + " " + wDirectoryName + ".", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                }

                // Only near-me results are sorted; query results keep the order in which the
                // searches were merged.
                if (nearme)
                {
                    sortList(readyToShowServicesList);
                }
            }

            // The field is set even after cancellation, then to an empty list.
            mServicesList = readyToShowServicesList;

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Service> result)
        {

            if (activeButton == BUTTON_NEARBY || activeButton == BUTTON_SEARCH || activeButton == BUTTON_NONE)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        fillServicesList(nearme);

                    }
                });
            }
            else if (activeButton == BUTTON_MAP && isMap)
            {
                mLastServiceSearchNearby = mServicesList;
                updateServicesOnMap();
            }
        }
    }


}
