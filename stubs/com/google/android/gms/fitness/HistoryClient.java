// Stand-in for Google Fit's history client, reading the points recorded through Fitness.record.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class HistoryClient {
  /**
   * Every recorded point of the request's type in its time range. The derived step-delta stream
   * is the merged estimate, so it holds manual entries and other apps' points too.
   */
  public Task<DataReadResponse> readData(DataReadRequest request) {
    List<DataPoint> points = new ArrayList<>();
    for (DataPoint point : Fitness.history) {
      if (point.getDataType().equals(request.dataType)
          && point.getTimeMillis() >= request.startTimeMillis
          && point.getTimeMillis() <= request.endTimeMillis) {
        points.add(point);
      }
    }
    // The task has always already succeeded, unlike Google Fit's, which completes later and can
    // fail.
    return Tasks.forResult(new DataReadResponse(request.dataType, new DataSet(points)));
  }
}
