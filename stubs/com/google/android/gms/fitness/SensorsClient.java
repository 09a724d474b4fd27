// Stand-in for Google Fit's sensors client: live points as they are recorded through
// Fitness.record.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SensorsClient {
  static final List<Map.Entry<DataType, OnDataPointListener>> registrations = new CopyOnWriteArrayList<>();

  /** The merged, derived source of each requested type. */
  public Task<List<DataSource>> findDataSources(DataSourcesRequest request) {
    List<DataSource> sources = new ArrayList<>();
    for (DataType dataType : request.dataTypes) {
      // Each type gets one fixed derived source, whatever source types were requested; Google Fit
      // lists the sources the device actually has.
      sources.add(new DataSource.Builder()
          .setAppPackageName("com.google.android.gms")
          .setDataType(dataType)
          .setType(DataSource.TYPE_DERIVED)
          .setStreamName("estimated_steps")
          .build());
    }
    return Tasks.forResult(sources);
  }

  public Task<Void> add(SensorRequest request, OnDataPointListener listener) {
    // Points later reach the listener synchronously, on the thread that calls Fitness.record.
    registrations.add(new SimpleEntry<>(request.dataType, listener));
    return Tasks.forResult(null);
  }

  /** Drops every registration of the listener. */
  public Task<Boolean> remove(OnDataPointListener listener) {
    boolean removed = registrations.removeIf(registration -> registration.getValue() == listener);
    return Tasks.forResult(removed);
  }

  static void deliver(DataPoint point) {
    for (Map.Entry<DataType, OnDataPointListener> registration : registrations) {
      if (registration.getKey().equals(point.getDataType())) {
        registration.getValue().onDataPoint(point);
      }
    }
  }
}
