/*
 * Shows the downloaded editions of one publication in a grid and lets the user filter them by a
 * date picked in a dialog. Each resume resolves the publication id, asks the content manager for
 * that publication with the current filter date, and merges the editions it delivers into
 * mEditions. The grid adapter is then created once and laid out with a column count from config or
 * resources. Actions from the action manager can close the screen or open the date picker, and the
 * OK button in the picker reloads the archive with the new date. Tapping an edition can open the
 * reader in a fragment container on this screen.
 */
package com.sollario.psreadersdk.activity.archive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.psreadersdk.R;
import com.sollario.psreadersdk.adapter.archive.PSArchiveAdapter;
import com.sollario.psreadersdk.widget.ItemOffsetDecoration;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.CustomToolbarActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericView;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.util.PSUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as an action observer in setupComponents, enables that observer in onResume,
 * disables it in onPause and removes it in onDestroy. Nearly every method catches exceptions and
 * reports them as ContentException with reason EXCEPTION through ReaderManager instead of
 * rethrowing.
 */
public class PSArchiveActivity extends CustomToolbarActivity implements IActionListener {

    private static final String TAG = "PS_" + PSArchiveActivity.class.getSimpleName();

    //Demo variables
    protected RecyclerView mRecyclerView;
    /**
     * Holds the current edition list, kept in descending order after merges; it stays null until
     * the first delivery and is reused as the adapter's data on the first adapter build.
     */
    protected List<ReaderEdition> mEditions;
    protected PSArchiveAdapter mDemoAdapter;

    //Date picker variables
    protected Calendar mFilterCalendar = Calendar.getInstance();
    protected AlertDialog mDatePickerDialog;
    protected DatePicker mDatePicker;
    /**
     * Date filter sent as ContentOptions.date in dd/MM/yy form; when it is empty, loadArchive
     * rebuilds it from mFilterCalendar before each request.
     */
    protected String mFilterDate;
    /**
     * Publication being shown; when it is empty, the no-argument loadArchive resolves it from the
     * config manager.
     */
    protected String mPublicationGuid;

    /**
     * -1 means the picker has not changed that field since the last clear, so onPositiveBtnClicked
     * leaves the matching calendar field as it is.
     */
    protected int mUpdatedYear = -1;
    protected int mUpdatedMonth = -1;
    protected int mUpdatedDay = -1;

    @Override
    public void setupToolbar(){
        super.setupToolbar();

        try {
            // Header and footer bars both come from the archive section of the config; a missing
            // section throws here and is reported instead of stopping the toolbar setup.
            setupNavBar(getConfigNavBar(), false, true);
            setupFooterNavBar(getConfigFooterNavBar(), false, true);
        }catch(Exception e) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    protected void onResume() {
        super.onResume();
        try{
            // The observer is added once in setupComponents, so this only turns delivery back on
            // for the registration that already exists.
            mReaderManager.getActionManager().enableObserver(this);
            // Reloads on every resume, so edits to the filter or content made while paused are
            // picked up.
            loadArchive();
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    protected void onPause(){
        try{
            // Disabled before super.onPause so no action reaches this screen while it is paused.
            mReaderManager.getActionManager().disableObserver(this);
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
        super.onPause();
    }

    protected void onDestroy(){
        try{
            // Removes the registration made in setupComponents so the action manager no longer
            // holds this activity.
            mReaderManager.getActionManager().removeObserver(this);
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
        super.onDestroy();
    }

    @Override
    public void setupViews() {
        super.setupViews();
        try {

            //Setup recycler view and configuration
            mRecyclerView = findViewById(R.id.recyclerView);
            // Only Resources.NotFoundException is caught in this block, so any other exception
            // from these lines goes to the caller.
            mRecyclerView.setHasFixedSize(true);

            ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(getResources().getDimensionPixelSize(R.dimen.double_offset), getResources().getDimensionPixelSize(R.dimen.quad_offset), false);
            mRecyclerView.addItemDecoration(itemOffsetDecoration);

        } catch (Resources.NotFoundException e) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    public void setupComponents() {
        super.setupComponents();
        try{
            mReaderManager.getActionManager().addObserver(this);
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    public int getLayout(){
        return R.layout.demo_archive_activity;
    }

    public void loadContent(){
    }

    @Override
    public boolean handleAction(Action action){
        try{
            // Any non-null action returns true, including names the switch does not list. A null
            // action, or an exception while handling one, returns false.
            if(action != null) {
                Action.ActionName actionName = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                switch (actionName){
                    case CLOSE_VIEW:
                        onBackPressed();
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    case OPEN_CUSTOM_VIEW:
                        if(params != null && params.size() > 0){
                            Object viewName = params.get(Action.ActionParam.CUSTOM_VIEW);
                            // Only a CUSTOM_VIEW parameter equal to "datePicker", ignoring case,
                            // opens the picker; other views or params of another type are consumed
                            // without effect.
                            if(viewName instanceof String && "datePicker".equalsIgnoreCase((String) viewName)){
                                showDatePicker(mToolbar);
                            }
                        }
                        break;
                    case NOT_SUPPORTED:
                        // Unsupported actions are passed back to the action manager for its own
                        // handling.
                        mReaderManager.getActionManager().handleNotSupported(this, action);
                        return true;
                }

                return true;

            }
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }

        return false;
    }

    public void loadArchive(String publicationGuid){
        try{
            mPublicationGuid = publicationGuid;
            // The progress bar is hidden later by updateList on an invalid or empty result, or by
            // onContentLoaded and the failure path.
            showProgressBar();

            IContentManager.IContentListener<ReaderPublication> listener = new IContentManager.IContentListener<ReaderPublication>() {
                @Override
                public void deliverContent(ReaderPublication publication) {
                    // Runs on whatever thread the content manager delivers on; updateList posts
                    // adapter work to mHandler for this reason.
                    updateList(publication);
                }

                @Override
                public void failed(ContentException e) {
                    onContentException(e);
                }
            };


            if(TextUtils.isEmpty(mFilterDate)){
                // Makes sure a date is always sent: the first load uses mFilterCalendar, which
                // starts at the current time.
                updateSelectedMonth();
            }

            final ContentOptions options = new ContentOptions();
            options.uniqueId = publicationGuid;
            // Requests only editions marked as downloaded.
            options.downloaded = true;
            options.date = mFilterDate;
            //Get publication editions for the filter date
            mReaderManager.getContentManager().getPublication(options, listener);
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    public void loadArchive(){
        try {
            if(TextUtils.isEmpty(mPublicationGuid)){
                String uniqueId = mReaderManager.getConfigManager().getUniqueId();
                // In debug builds a fixed publication id is used when the config gives none; in
                // release builds an empty id is passed on as is.
                if(PSUtils.isDebug() && TextUtils.isEmpty(uniqueId)){
                    uniqueId = "2c60291d-c20c-4780-9829-b3d9a12687cf";
                }

                loadArchive(uniqueId);

            } else{
                loadArchive(mPublicationGuid);
            }
        } catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    public void updateList(ReaderPublication publication){
        try {
            // A publication with an empty id is treated as invalid: the list is left untouched and
            // a toast is shown.
            if (!TextUtils.isEmpty(publication.getId())) {
                updateList(publication.getEditions());
            } else {
                hideProgressBar();
                PSUtils.displayToast(this, "Invalid publication", Toast.LENGTH_LONG);
            }
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    public void updateList(List<ReaderEdition> newList){
        try {
            // On the first delivery, or when newList is null, the incoming list simply replaces
            // mEditions; otherwise the new list is merged into the existing one.
            if (this.mEditions != null && newList != null) {
                List<ReaderEdition> temp = new ArrayList<>();
                // The index-keyed map is only used to test membership with containsValue, which
                // compares editions with equals.
                ArrayMap<Integer, ReaderEdition> tempMap = new ArrayMap<>();
                boolean update = false;
                int newSize = newList.size();
                for(int i = 0; i < newSize; i++){
                    tempMap.put(i, newList.get(i));
                }

                int oldSize = mEditions.size();
                for (int i = 0; i < oldSize; i++){
                    ReaderEdition editionVO = mEditions.get(i);
                    // Editions found in both lists are removed from newList, so after this loop
                    // newList holds only additions and temp holds editions that disappeared.
                    // Example: old [A,B,C] and new [B,C,D] leave newList [D] and temp [A].
                    if(tempMap.containsValue(editionVO)){
                        newList.remove(editionVO);
                    } else{
                        temp.add(editionVO);
                    }
                }

                for (ReaderEdition vo : temp) {
                    mEditions.remove(vo);
                    update = true;
                }

                for (ReaderEdition vo : newList) {
                    // Additions are put at the front, so the example list becomes [D,B,C] before
                    // the sort.
                    mEditions.add(0, vo);
                    update = true;
                }

                if(update){
                    // Sorting by ReaderEdition's natural order and then reversing leaves the list
                    // in descending order; it is skipped when nothing was added or removed.
                    Collections.sort(mEditions);
                    Collections.reverse(mEditions);
                }

            } else {
                this.mEditions = newList;
            }

            if (mEditions != null && mEditions.size() > 0) {
                // Adapter creation touches views, so it is posted to mHandler instead of running
                // on the delivery thread.
                mHandler.post(this::loadAdapter);
            }else {
                // An existing adapter is refreshed so a grid left over from an earlier filter is
                // updated before the "No editions" toast.
                if (mDemoAdapter != null) mHandler.post(mDemoAdapter::notifyDataSetChanged);
                hideProgressBar();
                PSUtils.displayToast(this, "No editions", Toast.LENGTH_LONG);
            }
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Posted to the RecyclerView so the new column count is applied after the view has
            // processed the configuration change.
            mRecyclerView.post(this::applyLayoutManager);
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }



    protected void applyLayoutManager(){
        try {
            // Does nothing until loadAdapter has created the adapter.
            if(mDemoAdapter != null) {
                int horizontalCount = 0;
                PSConfig config = getConfig();
                if (config != null) {
                    PSConfigGenericView settings = config.archive;
                    if (settings != null) {
                        PSConfigGenericViewSettings browse = settings.settings;
                        if (browse != null){
                            // A configured column count of zero or less falls through to the
                            // resource value. Example: columns 3 gives a three-column grid;
                            // columns 0 uses archive_horizontal_count.
                            if(browse.columns > 0) {
                                horizontalCount = browse.columns;
                            }
                        }
                    }
                }

                if (horizontalCount <= 0) {
                    //Get archive horizontal count value
                    horizontalCount = getResources().getInteger(R.integer.archive_horizontal_count);
                }

                // A new GridLayoutManager is built on every call, since the column count can
                // differ after rotation.
                GridLayoutManager layoutManager = new GridLayoutManager(this, horizontalCount);
                mRecyclerView.setLayoutManager(layoutManager);
                mDemoAdapter.notifyDataSetChanged();
            }
        } catch (Resources.NotFoundException e) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    protected PSArchiveAdapter getAdapter(List<ReaderEdition> editions, View.OnClickListener listener){
        // Created and attached once; later calls ignore their arguments and return the existing
        // adapter.
        if(mDemoAdapter == null) {
            mDemoAdapter = new PSArchiveAdapter(editions, listener);
            mRecyclerView.setAdapter(mDemoAdapter);
        }
        return mDemoAdapter;
    }

    @Override
    public void setupNavBarToggle(PSConfigNavigationBar config) {
    }

    @Override
    protected PSConfigNavigationBar getConfigNavBar() {
        // Throws if the config or its archive section is null; setupToolbar calls this inside its
        // try block.
        return getConfig().getArchive().getHeader();
    }

    @Override
    protected PSConfigNavigationBar getConfigFooterNavBar() {
        return getConfig().getArchive().getFooter();
    }

    @Override
    protected PSConfigGenericViewSettings getConfigSettings() {
        return getConfig().getArchive().getSettings();
    }

    @Override
    public void onFirstLoad() {

    }

    @Override
    public void onContentUpdated() {
    }

    public void onContentLoaded(){
        try {
            // Hides the progress bar shown by loadArchive or by an item click.
            hideProgressBar();
        } catch (Exception e) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    @Override
    public void onNavBarLoaded(boolean toggle) {
    }

    protected void loadAdapter(){
        try {
            // Each item click goes to onAdapterItemClicked, which reads the position stored on the
            // view.
            View.OnClickListener onClickListener = view -> onAdapterItemClicked(view);

            mDemoAdapter = getAdapter(mEditions, onClickListener);
            applyLayoutManager();

            if(mContentLoadCallback != null){
                // The false argument is passed on unchanged to the registered load callback.
                mContentLoadCallback.loaded(false);
            }
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    protected void onAdapterItemClicked(View view){
        try {
            // Views without an Integer position tag are ignored.
            Object o = view.getTag(R.id.tag_metaPosition);
            if (o instanceof Integer) {
                int position = (int) o;
                // Indexes mEditions directly, so the tag must match the current list order; an
                // out-of-range position throws and is reported.
                ReaderEdition editionVO = mEditions.get(position);
                // The reader is opened only when this screen was started from the reader or the
                // manager uses a single reader instance; otherwise a tap does nothing.
                if (mWasLoadedFromReader || mReaderManager.getUseSingleReaderInstance()) {
                    //We're opening reader in a new fragment
                    showProgressBar();
                    ContentOptions contentOptions = new ContentOptions();
                    // The reader fragment is placed into the container returned by
                    // getTargetLayoutId, which subclasses can override.
                    contentOptions.layoutId = getTargetLayoutId();
                    mReaderManager.loadReader(PSArchiveActivity.this, PSArchiveActivity.this, editionVO, contentOptions, new ReaderLoadListener() {
                        @Override
                        public void failed(ContentException e) {
                            hideProgressBar();
                            onContentException(e);
                        }

                        @Override
                        public void loaded() {
                            hideProgressBar();
                        }
                    });
                }
            }
        } catch(Exception e){
            // The reporting call is wrapped again so that a failure while reporting is itself
            // reported once more.
            try {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(e);
                ReaderManager.getInstance().reportError(exception);
            }catch(Exception ex){
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(ex);
                ReaderManager.getInstance().reportError(exception);
            }
        }
    }

    protected int getTargetLayoutId(){
        return R.id.reader_fragment_target;
    }


    protected void showDatePicker(View view){
        try {
            // The dialog is built once and cached, so the initial date and the listeners are set
            // only on the first show; later shows keep the picker's last state.
            if (mDatePickerDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                if (mDatePicker == null) {
                    LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    mDatePicker = (DatePicker) inflater.inflate(R.layout.dialog_datepicker, null);
                }

                // The initial values come from mFilterCalendar, whose MONTH field is zero-based
                // like the picker's.
                mDatePicker.init(mFilterCalendar.get(Calendar.YEAR), mFilterCalendar.get(Calendar.MONTH), mFilterCalendar.get(Calendar.DAY_OF_MONTH), (datePicker, year, month, dayOfMonth) -> onSelectionDateChanged(datePicker, year, month, dayOfMonth));
                // Dates after now cannot be picked.
                mDatePicker.setMaxDate(System.currentTimeMillis());

                // Hide the day spinner so only month and year can be picked
                int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
                View day = mDatePicker.findViewById(dayId);
                if (day != null) {
                    day.setVisibility(View.GONE);
                }

                builder.setView(mDatePicker);
                // Cancel changes no fields, so date changes already made in the picker stay in the
                // mUpdated fields and are applied by a later OK.
                builder.setNegativeButton(getString(R.string.cancel), (dialog, button) -> {
                });
                // Clear resets the filter fields but does not reload the list.
                builder.setNeutralButton(getString(R.string.clear), (dialog, button) -> onDatePickerNeutralBtnSelected());
                builder.setPositiveButton(getString(R.string.ok), (dialog, button) -> onPositiveBtnClicked(dialog, button));

                mDatePickerDialog = builder.create();
            }

            mDatePickerDialog.show();
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    /**
     * Only records the picked values; the filter is applied only when OK is pressed.
     */
    protected void onSelectionDateChanged(DatePicker datePicker, int year, int month, int day){
        try {
            mUpdatedDay = day;
            mUpdatedMonth = month;
            mUpdatedYear = year;
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    protected void onPositiveBtnClicked(DialogInterface dialog, int button){
        try {
            // Each field is applied only if the picker changed it; -1 keeps the calendar's current
            // value.
            if (mUpdatedYear != -1) {
                mFilterCalendar.set(Calendar.YEAR, mUpdatedYear);
            }
            if (mUpdatedMonth != -1) {
                mFilterCalendar.set(Calendar.MONTH, mUpdatedMonth);
            }
            if (mUpdatedDay != -1) {
                mFilterCalendar.set(Calendar.DAY_OF_MONTH, mUpdatedDay);
            }

            // The date is recomputed before the reload so the request uses the new filter.
            updateSelectedMonth();
            loadArchive();
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    protected void onDatePickerNeutralBtnSelected(){
        try {
            // The next loadArchive sees an empty filter and rebuilds it from mFilterCalendar,
            // which this method does not reset, so the previously confirmed date is used again.
            mFilterDate = "";
            mUpdatedYear = -1;
            mUpdatedMonth = -1;
            mUpdatedDay = -1;
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }

    protected void updateSelectedMonth(){
        try {
            // Month in dd/MM/yy is one-based. Example: day 5 with Calendar.MONTH 2 gives "05/03/"
            // followed by the last two digits of the year.
            String formattedMonth = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH).format(mFilterCalendar.getTime());
            // Comparing ignoring case makes no difference for this all-digit format; the field is
            // only written when the text differs.
            if (!formattedMonth.equalsIgnoreCase(mFilterDate)) {
                mFilterDate = formattedMonth;
            }
        }catch(Exception e){
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.getInstance().reportError(exception);
        }
    }
}
