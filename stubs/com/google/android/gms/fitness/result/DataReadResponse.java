// Stand-in for Google Fit's DataReadResponse: one data set for the requested type.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.Collections;
import java.util.List;

public final class DataReadResponse {
  private final DataType dataType;
  private final DataSet dataSet;

  public DataReadResponse(DataType dataType, DataSet dataSet) {
    this.dataType = dataType;
    this.dataSet = dataSet;
  }

  public List<DataSet> getDataSets() {
    return Collections.singletonList(dataSet);
  }

  public DataSet getDataSet(DataType dataType) {
    return dataType.equals(this.dataType) ? dataSet : new DataSet(Collections.emptyList());
  }
}
