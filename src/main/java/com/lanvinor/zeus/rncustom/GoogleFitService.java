/*
 * Reads today's step count from Google Fit and manages live step-sensor subscriptions for the
 * signed-in Google account. authorize and getGoogleAccount fill the cached account, and each Fit
 * call first checks for it, returning silently when the context is null or permission is missing.
 * findFitnessDataSources looks up derived step sources and subscribes the caller's listener to
 * each one through registerFitnessDataListener, and unregisterFitnessDataListener removes that
 * listener. getDailyTotal reads the derived estimated steps for the current app-time-zone day on a
 * new thread, subtracts manually entered steps and steps from listed packages, and reports the
 * result through HistoryResponse.
 */
package com.lanvinor.zeus.rncustom;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GoogleFitService {
    private static final String TAG = "TPodGoogleFitService";

    /**
     * Used to build every Fitness client; when it is null, each public Fit call returns without
     * doing anything.
     */
    private Context context;
    /**
     * Cached account shared by all Fit calls; a null value makes each call try authorize again.
     */
    private GoogleSignInAccount mApiAccount = null;
    /**
     * Static, so every instance shares it, and getUserInputSteps matches point package names
     * against its keys. Only the constructor taking a Context adds entries, and adding a key again
     * just overwrites it.
     */
    private static Map<String, Boolean> bannedPackages = new HashMap<>();

    /**
     * Both methods are called on the worker thread that getDailyTotal starts, not on the caller's
     * thread.
     */
    public interface HistoryResponse {
        void onSuccess(String dateKey, int steps);

        void onFailure(Exception exception);
    }

    public GoogleFitService(Context ctx) {
        context = ctx;
        mApiAccount = null;
        bannedPackages.put("com.sampledev.fakesync", true);
        bannedPackages.put("com.sampledev.fakesyncpro", true);
        bannedPackages.put("com.fitness.debugger", true);
        bannedPackages.put("pl.sampleuser.stepme", true);
        bannedPackages.put("com.binarygraft.pokewalk", true);
    }

    public GoogleFitService(Activity ctx) {
        context = ctx;
        mApiAccount = null;
    }

    /**
     * Unlike authorize, this builds the account without checking whether the user has granted any
     * scope.
     */
    public GoogleSignInAccount getGoogleAccount() {
        if (mApiAccount == null) {
            Scope fitnessReadScope = new Scope(Scopes.FITNESS_ACTIVITY_READ);
            mApiAccount = GoogleSignIn.getAccountForScopes(context, fitnessReadScope);
        }
        return mApiAccount;
    }

    /**
     * Returns true when an account is already cached or when the last signed-in account holds both
     * the email and fitness-read scopes. On false the cache stays null, so the next call checks
     * again.
     */
    public boolean authorize() {
        if (mApiAccount == null) {
            Scope fitnessReadScope = new Scope(Scopes.FITNESS_ACTIVITY_READ);
            Scope emailScope = new Scope(Scopes.EMAIL);

            Scope[] allScopes = {
                    emailScope,
                    fitnessReadScope
            };
            GoogleSignInAccount googleAuth = GoogleSignIn.getLastSignedInAccount(context);
            if (GoogleSignIn.hasPermissions(googleAuth, allScopes)) {
                // Only the fitness-read scope is attached to the cached account.
                mApiAccount = GoogleSignIn.getAccountForScopes(context, fitnessReadScope);
            } else {
                return false;
            }
        }
        return true;
    }

    public void findFitnessDataSources(final OnDataPointListener dataPointListener) {
        try {
            if (context == null || (mApiAccount == null && !authorize())) return;
            DataSourcesRequest dataSourceRequest = new DataSourcesRequest.Builder()
                    .setDataTypes(DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_STEP_COUNT_CUMULATIVE)
                    .setDataSourceTypes(DataSource.TYPE_DERIVED)
                    .build();

            Fitness.getSensorsClient(context, mApiAccount)
                    .findDataSources(dataSourceRequest)
                    .addOnSuccessListener (new OnSuccessListener<List<DataSource>>() {
                        @Override
                        public void onSuccess(List<DataSource> dataSources) {
                            for (DataSource dataSource : dataSources) {
                                DataType dataType = dataSource.getDataType();
                                // Each matching source gets the same listener, so one listener can
                                // receive both delta and cumulative points.
                                if (DataType.TYPE_STEP_COUNT_DELTA.equals(dataType) || DataType.TYPE_STEP_COUNT_CUMULATIVE.equals(dataType)) {
                                    registerFitnessDataListener(dataSource, dataType, dataPointListener);
                                }
                            }
                        }
                    });
        } catch(Exception e) {
            Log.w(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    private void registerFitnessDataListener(DataSource dataSource, DataType dataType, OnDataPointListener dataPointListener) {
        try {
            if (context == null || (mApiAccount == null && !authorize())) return;

            // Asks for a point about every 3 seconds from this one source and type.
            SensorRequest request = new SensorRequest.Builder()
                    .setDataSource(dataSource)
                    .setDataType(dataType)
                    .setSamplingRate(3, TimeUnit.SECONDS)
                    .build();

            // Whether the registration succeeded is never reported back to the caller.
            Fitness.getSensorsClient(context, mApiAccount)
                    .add(request, dataPointListener)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            task.isSuccessful();
                        }
                    });
        } catch(Exception e) {
            Log.w(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    public void unregisterFitnessDataListener(OnDataPointListener dataPointListener) {
        try {
            if (context == null || (mApiAccount == null && !authorize())) return;

            Fitness.getSensorsClient(context, mApiAccount)
                    .remove(dataPointListener)
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            task.isSuccessful();
                        }
                    });
        } catch(Exception e) {
            Log.w(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    public void getDailyTotal(final HistoryResponse historyResponse, final AndroidPedometer pedometer) {
        // When this guard returns, neither callback is called, so callers must not wait on one.
        if (context == null || (mApiAccount == null && !authorize())) return;
        // Copied before the thread starts so the worker uses the context and account as they were
        // at call time.
        final Context finalContext = context;
        final GoogleSignInAccount finalAccount = mApiAccount;
        new Thread(() -> {
            try {
                // The key uses the pedometer's date format with the current time, so it names the
                // same day as the time range below.
                String dateKey  = pedometer.getSimpleDateFormat().format(new Date());
                long startTime = getStartOfDay(pedometer);
                long endTime = getEndOfDay(pedometer);

                // Set Google Fit Derived data source request
                @SuppressWarnings("deprecation")
                HistoryClient historyClient = Fitness.getHistoryClient(finalContext, finalAccount);
                // Targets the estimated_steps stream derived by Google Play services instead of
                // merging every raw source.
                DataSource derivedSource = new DataSource.Builder()
                        .setAppPackageName("com.google.android.gms")
                        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                        .setType(DataSource.TYPE_DERIVED)
                        .setStreamName("estimated_steps")
                        .build();
                Task<DataReadResponse> readDailyTotal = historyClient
                        .readData(new DataReadRequest.Builder().read(derivedSource)
                                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                                .build());
                // Tasks.await throws if the read fails or after one minute, and the catch below
                // turns that into onFailure.
                DataReadResponse dailyTotalResponse = Tasks.await(readDailyTotal, 1, TimeUnit.MINUTES);
                int googleFitTotal = 0;
                if ((readDailyTotal.isSuccessful() || dailyTotalResponse != null) && dailyTotalResponse.getDataSets().size() > 0) {
                    for (DataSet dataSet : dailyTotalResponse.getDataSets()) {
                        for (DataPoint point : dataSet.getDataPoints()) {
                            // Adds up every field value of every point across all returned data
                            // sets.
                            for (final Field field : point.getDataType().getFields()) {
                                googleFitTotal += point.getValue(field).asInt();
                            }
                        }
                    }
                }
                int userInputSteps = getUserInputSteps(historyClient, startTime, endTime);
                // For example, 8000 derived steps minus 500 entered by hand and 300 from a listed
                // app gives 7200. A result that would be negative, such as 200 minus 500, is
                // clamped to 0.
                googleFitTotal = googleFitTotal - userInputSteps;
                googleFitTotal = Math.max(googleFitTotal, 0);
                historyResponse.onSuccess(dateKey, googleFitTotal);
            }catch(Exception e){
                // Exceptions thrown from onSuccess itself also end up here, so onFailure can
                // follow onSuccess.
                historyResponse.onFailure(e);
            }
        }).start();
    }
    // Sums the steps entered by the user in Google Fit and the steps added
    // by banned apps, so they can be subtracted from the derived total
    private static int getUserInputSteps(HistoryClient historyClient, long startTime, long endTime) throws Exception {
        // A failure here is thrown on to getDailyTotal, so the total is reported through onFailure
        // instead of without subtraction.
        // Reads raw points from every source so each point's original source can be checked.
        Task<DataReadResponse> readUserInputSteps = historyClient
                .readData(new DataReadRequest.Builder()
                        .read(DataType.TYPE_STEP_COUNT_DELTA)
                        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                        .build());
        DataReadResponse userInputResponse = Tasks.await(readUserInputSteps, 1, TimeUnit.MINUTES);
        int userInputSteps = 0;
        // Only the step-delta data set of the response is scanned.
        for (DataPoint point : userInputResponse.getDataSet(DataType.TYPE_STEP_COUNT_DELTA).getDataPoints()) {
            for (final Field field : point.getDataType().getFields() ) {
                DataSource dataSource = point.getOriginalDataSource();
                String appPackageName = dataSource.getAppPackageName();
                // Because this is an else-if, a point that is both user input and from a listed
                // package is counted only once.
                if ("user_input".equalsIgnoreCase(dataSource.getStreamName())) {
                    userInputSteps += point.getValue(field).asInt();
                } else if (appPackageName != null && bannedPackages.containsKey(appPackageName)) {
                    userInputSteps += point.getValue(field).asInt();
                }
            }
        }
        return userInputSteps;
    }
    /**
     * Midnight today in the app time zone, with the milliseconds cleared.
     */
    private static long getStartOfDay(AndroidPedometer pedometer) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(pedometer.getAppTimezone());
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                0,
                0,
                0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
    /**
     * 23:59:59 today in the app time zone, with milliseconds kept from the current time.
     */
    private static long getEndOfDay(AndroidPedometer pedometer) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(pedometer.getAppTimezone());
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                23,
                59,
                59);
        return calendar.getTimeInMillis();
    }
}
